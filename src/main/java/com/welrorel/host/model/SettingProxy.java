/*
 * Keeps the app's configuration and small persisted state in a name/value table opened on the
 * facade's database when the proxy is registered. inputSettingFromString loads key=value text into
 * that table. The server getters read indexed keys from it, such as access.N.ip or ice.N.uri, with
 * a count key telling how many entries exist. The remaining getter/setter pairs store flags,
 * timestamps, counters and push tokens under fixed keys in the same table. register must run
 * before any other instance method, because the table helper is only created in onRegister.
 */
package com.welrorel.host.model;

import com.welrorel.branch.Branch;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.NameValueDBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.pelrilia.Pelrilia;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;

public class SettingProxy extends Proxy {
    public static final String NAME = "SettingDataProxy";
    /**
     * Key of the flag read by hadConfig and written by setConfig.
     */
    private static final String KEY_SETTING = "setting_had_config";
    private static final String KEY_SHORTCUT_NUMBER = "setting_shortcut_num";

    private NameValueDBHelper _nameValueHelper;

    private static final String KEY_MI_TOKEN = "setting_mi_token";
    private static final String KEY_FCM_TOKEN = "setting_fcm_token";
    private static final String KEY_SENT_GCM_TO_SERVER = "setting_sent_gcm_to_server";
    private static final String KEY_PULL_TIME = "setting_pull_time";
    private static final String KEY_SERVER_TIME = "setting_server_time";
    private static final String KEY_DATE_LIST_CP = "setting_date_list_cp";
    private static final String KEY_PASS_MAX_COUNT = "setting_pass_notify_max_count";
    private static final String KEY_FAVORITE_INTERVAL = "setting_favorite_interval";
    private static final String KEY_CREATE_EVENT_BUBBLE_COUNT = "setting_create_event_bubble_count"; // 創建活動泡泡的次數
    private static final String KEY_CREATE_EVENT_BUBBLE_TIME = "setting_create_event_bubble_time";
    private static final String KEY_UPLOAD_GPS = "setting_upload_gps"; // 是否上傳 GPS

    /**
     * Registers a single instance in the facade, and repeated calls keep the existing one.
     */
    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new SettingProxy());
        }
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    public static SettingProxy get() {
        return (SettingProxy) MyFacade.get().retrieveProxy(NAME);
    }

    public SettingProxy() {
        super(NAME);
    }

    @Override
    public void onRegister() {
        // An instance built with the constructor but never registered through the facade keeps a
        // null helper, and every accessor would fail on it.
        _nameValueHelper = new NameValueDBHelper(MyFacade.getDB());
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {
        super.onRemove();
        LogUtil.w("注销");
    }

    /**
     * Index is checked with count >= index, so index == count is accepted. Returns null when the
     * entry's ip or port is empty. A missing "access.count" returns null; a non-numeric one makes
     * Integer.valueOf throw.
     */
    public BasicNameValuePair getAccessServer(int index) {
        // Builds the pair with the ip as name and the port as value, the same layout the other
        // server getters use.
        BasicNameValuePair tmp = null;

        String countTmp = _nameValueHelper.getString("access.count");
        if (countTmp.isEmpty()) {
            return tmp;
        }
        int count = Integer.valueOf(countTmp);
        if (count >= index) {
            String ip = _nameValueHelper.getString(String.format(Locale.getDefault(),"access.%d.ip", index));
            String port = _nameValueHelper.getString(String.format(Locale.getDefault(),"access.%d.port", index));
            if (!ip.isEmpty() && !port.isEmpty()) {
                tmp = new BasicNameValuePair(ip, port);
            }
        }
        return tmp;
    }

    public List<BasicNameValuePair> getAllPushServers() {
        String tmp = _nameValueHelper.getString("push.count");
        // A missing count gives an empty list, while a non-numeric one makes Integer.valueOf
        // throw.
        if (tmp.isEmpty()) {
            tmp = "0";
        }
        int count = Integer.valueOf(tmp);

        List<BasicNameValuePair> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            String host = _nameValueHelper.getString(String.format(Locale.getDefault(),"push.%d.ip", i));
            String port = _nameValueHelper.getString(String.format(Locale.getDefault(),"push.%d.port", i));
            // Entries are added even when their host or port is empty, so the list length equals
            // any non-negative stored count.
            BasicNameValuePair pair = new BasicNameValuePair(host, port);
            list.add(pair);
        }
        return list;
    }

    /**
     * Treats an empty count as 0, as getAllPushServers does for push.count.
     */
    public int getAccessServerCount() {
        String tmp = _nameValueHelper.getString("access.count");
        if (tmp.isEmpty()) {
            tmp = "0";
        }
        return Integer.valueOf(tmp);
    }

    public String getReportUrl() {
        return _nameValueHelper.getString("report");
    }

    /**
     * Comes from the Branch settings and not from the stored table, so loaded config cannot change
     * it.
     */
    public String getConfigServerUrl(){
        return Branch.get().getConfigServerUrl();
    }

    public String getEmoticonBaseUrl() {
        return _nameValueHelper.getString("emoticon_url_base");
    }

    public int getImageServerCount() {
        // An empty stored count is treated as 0 here. getImageServerUrl reads the same
        // key through getInt instead.
        String tmp = _nameValueHelper.getString("image_upload.count");
        if (tmp.isEmpty()) {
            tmp = "0";
        }
        return Integer.valueOf(tmp);
    }

    public String getImageServerUrl(int index) {
        String ret;
        // Unlike getImageServerCount, this reads the count through getInt. Only an index above the
        // count returns an empty string, so with a count of 2 the indexes 0, 1 and 2 all read a
        // key, for example image_upload.2.url.
        int count = _nameValueHelper.getInt("image_upload.count");
        if (count < index) {
            ret = "";
        } else {
            String key;
            key = String.format(Locale.getDefault(),"image_upload.%d.url",index);
            LogUtil.d("random Image Key:" + key);
            ret = _nameValueHelper.getString(key);
        }
        return ret;
    }

    public Pelrilia.IceServer[] getAllICEServers() {
        String countTmp = _nameValueHelper.getString("ice.count");
        Pelrilia.IceServer[] servers = null;
        // Returns null, not an empty array, when ice.count is missing or 0, and a non-numeric
        // count throws.
        if (!countTmp.isEmpty()) {
            int count = Integer.valueOf(countTmp);
            if (count != 0) {
                List<Pelrilia.IceServer> list = new ArrayList<>();
                // Sized to count, which equals the list size after the loop, so toArray fills and
                // returns this same array.
                Pelrilia.IceServer[] tmp = new Pelrilia.IceServer[count];
                for (int i = 0; i < count;i++) {
                    String _key = String.format(Locale.getDefault(),"ice.%d.uri",i);
                    String uri = _nameValueHelper.getString(_key);
                    _key = String.format(Locale.getDefault(),"ice.%d.username", i);
                    String username = _nameValueHelper.getString(_key);
                    _key = String.format(Locale.getDefault(),"ice.%d.password", i);
                    String password = _nameValueHelper.getString(_key);

                    // Each server is built even when its uri, username or password key is absent.
                    list.add(new Pelrilia.IceServer(uri,username,password));
                }

                servers = list.toArray(tmp);
            }
        }
        return servers;
    }

    public String getImageUrlBase() {
        return _nameValueHelper.getString("image_url_base");
    }

    public String getShareUrlBase() {
        return _nameValueHelper.getString("share_url_base");
    }

    public int getIntimacyEndangerLimit() {
        return _nameValueHelper.getInt("intimacy.endanger.limit");
    }

    /**
     * Reads the same key as getEmoticonBaseUrl.
     */
    public String getEmotionUrlBase() {
        return _nameValueHelper.getString("emoticon_url_base");
    }

    /**
     * Stores every well-formed key=value line and returns false if any other non-comment line
     * lacked '=', while earlier and later good lines are still stored. For example, "a=1\nbad\nb =
     * 2" stores a=1 and b=2 and returns false. Text made only of line breaks splits into no
     * pieces, because String.split drops trailing empty strings, so it also returns false.
     */
    public boolean inputSettingFromString(String config) {
        boolean ret = false;
        String[] pairs;

        pairs = config.split("\n");
        if (pairs.length > 0) {
            ret = true;
            for (String line:pairs) {
                // Blank lines and lines starting with '#' neither store anything nor clear the
                // result.
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The limit of 2 splits at the first '=' only, so k=a=b stores key k with value
                // a=b.
                String[] valuePairs = line.split("=",2);
                if (valuePairs.length == 2) {
                    // Trimming removes spaces around '=' and also a carriage return left at the
                    // end of CRLF lines.
                    String key = valuePairs[0].trim();
                    String value = valuePairs[1].trim();
                    _nameValueHelper.config(key,value);
                } else {
                    ret = false;
                }
            }
        }
        return ret;
    }


    public boolean hadConfig() {
        return _nameValueHelper.getBoolean(KEY_SETTING);
    }

    public void setConfig(boolean setting) {
        _nameValueHelper.config(KEY_SETTING, setting);
    }

    public long getPullTime() {
        return _nameValueHelper.getLong(KEY_PULL_TIME);
    }

    public void setPullTime(long pullTime) {
        _nameValueHelper.config(KEY_PULL_TIME, pullTime);
    }

    public long getServerTime() {
        return _nameValueHelper.getLong(KEY_SERVER_TIME);
    }

    public void setServerTime(long serverTime) {
        _nameValueHelper.config(KEY_SERVER_TIME, serverTime);
    }

    public long getDateListCp() {
        return _nameValueHelper.getLong(KEY_DATE_LIST_CP);
    }

    public void setDateListCp(long cp) {
        _nameValueHelper.config(KEY_DATE_LIST_CP, cp);
    }

    public void setPassCount(int count) {
        _nameValueHelper.config(KEY_PASS_MAX_COUNT, count);
    }

    public int getPassCount() {
        return _nameValueHelper.getInt(KEY_PASS_MAX_COUNT);
    }

    public String getUpdateVersion() {
        return _nameValueHelper.getString("client.version.android");
    }

    public String getUpdateMinVersion() {
        return _nameValueHelper.getString("client.min.version.android");
    }

    public void setFavoriteInterval(long time) {
        _nameValueHelper.config(KEY_FAVORITE_INTERVAL, time);
    }

    public long getFavoriteInterval() {
        return _nameValueHelper.getLong(KEY_FAVORITE_INTERVAL);
    }

    /**
     * Reads the current count and writes it back plus one, so each call raises the stored count by
     * one.
     */
    public void incrementCreateEventBubbleCount() {
        _nameValueHelper.config(KEY_CREATE_EVENT_BUBBLE_COUNT, getCreateEventBubbleCount() + 1);
    }

    public int getCreateEventBubbleCount() {
        return _nameValueHelper.getInt(KEY_CREATE_EVENT_BUBBLE_COUNT);
    }

    public void setCreateEventBubbleTime(long time) {
        _nameValueHelper.config(KEY_CREATE_EVENT_BUBBLE_TIME, time);
    }

    public long getCreateEventBubbleTime() {
        return _nameValueHelper.getLong(KEY_CREATE_EVENT_BUBBLE_TIME);
    }

    public boolean isUploadGPS() {
        return _nameValueHelper.getBoolean(KEY_UPLOAD_GPS);
    }

    public void setUploadGps(boolean uploadGps) {
        _nameValueHelper.config(KEY_UPLOAD_GPS, uploadGps);
    }

    /**
     * The caller's name is used as the key itself, in the same table as the fixed setting keys
     * above.
     */
    public void setPermission(String name, boolean enable) {
        _nameValueHelper.config(name, enable);
    }

    public boolean isPermission(String name) {
        return _nameValueHelper.getBoolean(name);
    }

    public void setFCMToken(String token) {
        _nameValueHelper.config(KEY_FCM_TOKEN, token);
    }

    public String getFCMToken() {
        return _nameValueHelper.getString(KEY_FCM_TOKEN);
    }

    public void setSentGCMToServer(boolean sent) {
        _nameValueHelper.config(KEY_SENT_GCM_TO_SERVER, sent);
    }

    public boolean isSentGCMToServer() {
        return _nameValueHelper.getBoolean(KEY_SENT_GCM_TO_SERVER);
    }

    public void setMiToken(String miToken) {
        _nameValueHelper.config(KEY_MI_TOKEN, miToken);
    }

    public String getMiToken() {
        return _nameValueHelper.getString(KEY_MI_TOKEN);
    }

    public void setShortcutNumber(int shortcutNumber) {
        _nameValueHelper.config(KEY_SHORTCUT_NUMBER, shortcutNumber);
    }

    public int getShortcutNumber() {
        return _nameValueHelper.getInt(KEY_SHORTCUT_NUMBER);
    }

    public void print() {
        _nameValueHelper.print();
    }
}
