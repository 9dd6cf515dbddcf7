/*
 * Part of the stand-in for the Baidu map/search SDK (not served by any registry): the places that GeoCoder,
 * PoiSearch and LocationClient answer from, read from places.tsv (classpath resource next to this class, or
 * the file stubs/sdk/com/baidu/mapapi/places.tsv). Columns: name, address, district, city, province, lat, lng.
 */
package com.baidu.mapapi;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class PlacesData {
    public static final class Place {
        public final String name, address, district, city, province;
        public final LatLng location;

        Place(String[] f) {
            name = f[0];
            address = f[1];
            district = f[2];
            city = f[3];
            province = f[4];
            location = new LatLng(Double.parseDouble(f[5]), Double.parseDouble(f[6]));
        }
    }

    private static List<Place> places;

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            try (InputStream in = open();
                 BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String[] f = line.split("\t");
                    if (!line.startsWith("#") && f.length == 7) list.add(new Place(f));
                }
            } catch (IOException e) {
                throw new IllegalStateException("places.tsv not readable", e);
            }
            places = list;
        }
        return places;
    }

    private static InputStream open() throws IOException {
        InputStream in = PlacesData.class.getResourceAsStream("places.tsv");
        return in != null ? in : new FileInputStream(new File("stubs/sdk/com/baidu/mapapi/places.tsv"));
    }

    /** The place nearest to the point, or null when none lies within maxMetres. */
    public static Place nearest(LatLng point, double maxMetres) {
        List<Place> sorted = byDistance(all(), point);
        return sorted.isEmpty() || DistanceUtil.getDistance(point, sorted.get(0).location) > maxMetres ? null : sorted.get(0);
    }

    /** Places whose name or address holds the keyword (case-insensitive), in the given city if one is given. */
    public static List<Place> matching(String keyword, String city) {
        String key = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);
        String c = city == null ? null : city.trim().replaceAll("市$", "");
        List<Place> out = new ArrayList<>();
        for (Place p : all()) {
            if (c != null && !p.city.replaceAll("市$", "").equals(c)) continue;
            if (p.name.toLowerCase(Locale.ROOT).contains(key) || p.address.toLowerCase(Locale.ROOT).contains(key)) out.add(p);
        }
        return out;
    }

    public static List<Place> byDistance(List<Place> list, final LatLng point) {
        List<Place> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<Place>() {
            @Override
            public int compare(Place a, Place b) {
                return Double.compare(DistanceUtil.getDistance(point, a.location), DistanceUtil.getDistance(point, b.location));
            }
        });
        return sorted;
    }
}
