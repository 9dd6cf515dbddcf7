package standin;

import com.baidu.mapapi.PlacesData;
import com.baidu.mapapi.model.LatLng;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the app's HTTP servers on loopback (JDK HttpServer): the config server of Branch
 * (/config/setting, /config/emoticons: the files of src/main/res/raw), image upload (/upload/...,
 * multipart uid, token, image; answers {"image_path"}) and download (/image/PATH/small.jpg|large.jpg; the
 * access server's preset covers/NAME drawn from the name),
 * stat posts (/stat, checked HMAC-SHA1 signature; answers {"code"}), emoticon files (/emoticon/PKG/FILE:
 * the app's asset file, or for a package of emoticons.json a small PNG/APNG drawn from its name), and,
 * as the HTTP proxy of the run, Baidu's reverse geocoder (nearest place of places.tsv) and translator
 * (answers the text itself). Files are read relative to user.dir.
 */
public final class HttpStandIn {
    /** Uploaded images by image_path. */
    public static final Map<String, byte[]> images = new ConcurrentHashMap<>();
    /** Every stat post's fields, in arrival order. */
    public static final List<Map<String, String>> statPosts = Collections.synchronizedList(new ArrayList<>());
    /** While true, /stat answers HTTP 503 and keeps nothing (a failing stat server). */
    public static volatile boolean failStat;
    /** The settings text served at /config/setting; null serves src/main/res/raw/default_setting.txt. */
    public static volatile String settings;

    private static final AtomicLong ids = new AtomicLong();
    private static HttpServer server;

    private HttpStandIn() {
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", HttpStandIn::handle);
        server.start();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : "";
            String path = uri.getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (host.equals("api.map.baidu.com") && path.startsWith("/geocoder/")) {
                json(ex, geocode(form(uri.getRawQuery(), body)));
            } else if (host.equals("api.fanyi.baidu.com") && path.startsWith("/api/trans/")) {
                json(ex, translate(form(uri.getRawQuery(), body)));
            } else if (path.equals("/config/setting")) {
                String text = settings;
                reply(ex, 200, "text/plain; charset=utf-8",
                        text != null ? text.getBytes(StandardCharsets.UTF_8) : file("src/main/res/raw/default_setting.txt"));
            } else if (path.equals("/config/emoticons")) {
                reply(ex, 200, "application/json; charset=utf-8", file("src/main/res/raw/emoticons.json"));
            } else if (path.startsWith("/upload/") && ex.getRequestMethod().equals("POST")) {
                upload(ex, path, body);
            } else if (path.startsWith("/image/") && (path.endsWith("/small.jpg") || path.endsWith("/large.jpg"))) {
                String key = path.substring("/image/".length(), path.lastIndexOf('/'));
                byte[] image = images.get(key);
                reply(ex, 200, "image/jpeg", image == null && key.startsWith("covers/") ? png(key.hashCode(), null) : image);
            } else if (path.equals("/stat") && ex.getRequestMethod().equals("POST")) {
                stat(ex, body);
            } else if (path.startsWith("/emoticon/")) {
                reply(ex, 200, "image/png", emoticon(path.substring("/emoticon/".length())));
            } else {
                reply(ex, 404, "text/plain", null);
            }
        } catch (Exception e) {
            StandIns.log("http: " + ex.getRequestURI() + ": " + e);
            reply(ex, 500, "text/plain", null);
        } finally {
            ex.close();
        }
    }

    private static void upload(HttpExchange ex, String path, byte[] body) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        Map<String, byte[]> parts = m.find() ? multipart(body, m.group(1)) : new LinkedHashMap<>();
        String uid = text(parts.get("uid")), token = text(parts.get("token"));
        byte[] image = parts.get("image");
        AccessHandler access = StandIns.access();
        if (access == null || access.authed(uid, token) == null) {
            reply(ex, 403, "text/plain", null);
        } else if (image == null || image.length == 0) {
            reply(ex, 400, "text/plain", null);
        } else {
            String key = path.substring(path.lastIndexOf('/') + 1) + "/" + uid + "_" + ids.incrementAndGet();
            images.put(key, image);
            StandIns.log("http: image " + key + " (" + image.length + " bytes) from " + uid);
            json(ex, new JSONObject().put("image_path", key));
        }
    }

    private static void stat(HttpExchange ex, byte[] body) throws Exception {
        if (failStat) {
            reply(ex, 503, "text/plain", null);
            return;
        }
        String raw = new String(body, StandardCharsets.UTF_8);
        Map<String, String> fields = form(null, body);
        statPosts.add(fields);
        int cut = raw.lastIndexOf("&signature=");
        String secret = resourceString("stat_secret");
        boolean ok = cut > 0 && secret != null
                && hmacSha1(raw.substring(0, cut), secret).equalsIgnoreCase(fields.get("signature"));
        if (!ok) StandIns.log("http: stat post with a bad signature: " + fields);
        json(ex, new JSONObject().put("code", ok ? 0 : 1));
    }

    /** Baidu geocoder v2 reverse answer for "location=lat,lng": the nearest place of places.tsv. */
    private static JSONObject geocode(Map<String, String> q) throws JSONException {
        // Every field but location is ignored here, including the ak key that Baidu's geocoder
        // checks, so a request with no valid key still gets status 0 and a result, where the real
        // service answers a nonzero status.
        String[] ll = q.getOrDefault("location", "").split(",");
        List<PlacesData.Place> places = PlacesData.all();
        if (ll.length != 2 || places.isEmpty()) return new JSONObject().put("status", 2);
        LatLng point = new LatLng(Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()));
        PlacesData.Place p = PlacesData.byDistance(places, point).get(0);
        // places.tsv holds places in China only (its provinces are Chinese ones).
        JSONObject address = new JSONObject().put("country", "中国").put("province", p.province)
                .put("city", p.city).put("district", p.district).put("street", "");
        JSONObject result = new JSONObject().put("formatted_address", p.address).put("addressComponent", address)
                .put("location", new JSONObject().put("lat", point.latitude).put("lng", point.longitude));
        return new JSONObject().put("status", 0).put("result", result);
    }

    /** Baidu translate answer with the text as its own translation (no translation service here). */
    private static JSONObject translate(Map<String, String> q) throws JSONException {
        // The appid, salt and sign fields are ignored here, while Baidu's translate API checks
        // them and answers an error_code instead of trans_result when they are missing or wrong.
        String text = q.getOrDefault("q", "");
        JSONObject item = new JSONObject().put("src", text).put("dst", text);
        return new JSONObject().put("from", q.getOrDefault("from", "auto")).put("to", q.getOrDefault("to", "zh"))
                .put("trans_result", new JSONArray().put(item));
    }

    /** PKG/FILE: the asset file, or for an image named in emoticons.json a drawn one. */
    private static byte[] emoticon(String name) throws IOException, JSONException {
        String[] f = name.split("/");
        if (f.length != 2 || f[0].startsWith(".") || f[1].startsWith(".")) return null;
        byte[] asset = file("src/main/assets/" + name);
        byte[] details = file("src/main/res/raw/emoticons.json");
        if (asset != null || details == null) return asset;
        JSONArray packages = new JSONArray(new String(details, StandardCharsets.UTF_8));
        for (int i = 0; i < packages.length(); i++) {
            JSONObject pkg = packages.getJSONObject(i);
            if (!pkg.getString("id").equals(f[0])) continue;
            if (f[1].equals("preview.png")) return png(name.hashCode(), null);
            JSONArray items = pkg.getJSONArray("images");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                String key = item.getString("key");
                if (f[1].equals(key + "_preview.png")) return png(name.hashCode(), null);
                if (f[1].equals(key + "." + item.getString("type")))
                    return png(key.hashCode(), item.getString("type").equals("apng") ? ~key.hashCode() : null);
            }
        }
        return null;
    }

    /** A 16x16 PNG of one colour, or a two-frame APNG when second is given. */
    private static byte[] png(int first, Integer second) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ints(16, 16), new byte[]{8, 2, 0, 0, 0});
        if (second != null) chunk(out, "acTL", ints(2, 0));
        if (second != null) chunk(out, "fcTL", frame(0));
        chunk(out, "IDAT", pixels(first));
        if (second != null) {
            chunk(out, "fcTL", frame(1));
            chunk(out, "fdAT", ints(2), pixels(second));
        }
        chunk(out, "IEND");
        return out.toByteArray();
    }

    private static byte[] frame(int seq) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(ints(seq, 16, 16, 0, 0));
        b.writeBytes(new byte[]{0, 1, 0, 2, 0, 0});
        return b.toByteArray();
    }

    private static byte[] pixels(int rgb) {
        byte[] raw = new byte[16 * (1 + 16 * 3)];
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) {
                int at = y * 49 + 1 + x * 3;
                raw[at] = (byte) (rgb >> 16);
                raw[at + 1] = (byte) (rgb >> 8);
                raw[at + 2] = (byte) rgb;
            }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[1024];
        int n = deflater.deflate(buf);
        deflater.end();
        return java.util.Arrays.copyOf(buf, n);
    }

    private static byte[] ints(int... values) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int v : values) b.writeBytes(new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v});
        return b.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[]... data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(type.getBytes(StandardCharsets.US_ASCII));
        for (byte[] d : data) body.write(d);
        CRC32 crc = new CRC32();
        crc.update(body.toByteArray());
        DataOutputStream o = new DataOutputStream(out);
        o.writeInt(body.size() - 4);
        body.writeTo(o);
        o.writeInt((int) crc.getValue());
    }

    /** Parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head < 0 ? "" : part.substring(0, head));
            if (!name.find() || !part.endsWith("\r\n")) continue;
            parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** Fields of a query string and a url-encoded body. */
    private static Map<String, String> form(String query, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String s : new String[]{query, new String(body, StandardCharsets.UTF_8)}) {
            if (s == null || s.isEmpty()) continue;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String text(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    private static byte[] file(String relative) throws IOException {
        File f = new File(System.getProperty("user.dir"), relative);
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** A string of src/main/res/values/strings.xml (the app's stat secret). */
    private static String resourceString(String name) throws IOException {
        byte[] xml = file("src/main/res/values/strings.xml");
        Matcher m = Pattern.compile("name=\"" + name + "\">([^<]*)<").matcher(xml == null ? "" : text(xml));
        return m.find() ? m.group(1) : null;
    }

    private static String hmacSha1(String text, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Sends body, or a 404 when it is null. */
    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (body == null && code == 200) code = 404;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
