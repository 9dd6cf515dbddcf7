/*
 * A PureMVC proxy registered on MyFacade that reads and writes application settings through a
 * NameValueDBHelper, built on MyFacade's database when the proxy is registered. Configuration text
 * is stored line by line in inputSettingFromString. The getters then read those keys back,
 * including indexed groups such as access.N.ip that go with a count key. The setting_ constants
 * name local state that the app writes and reads itself.
 */
package com.welrorel.coredata.model;

import com.welrorel.coredata.MyFacade;
import com.melnedor.DeviceHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.pelrilia.Pelrilia;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class SettingProxy extends Proxy {

    private static final String KEY_SETTING = "setting_had_config";
    public static final String NAME = "SettingDataProxy";
    private static final String KEY_NEW_VERSION = "setting_new_version";
    private static final String KEY_UPLOAD_GPS = "setting_upload_gps";
    private static final String KEY_PASS_MAX_COUNT = "setting_pass_notify_max_count";
    private static final String KEY_PULL_TIME = "setting_pull_time";
    private static final String KEY_SERVER_TIME = "setting_server_time";
    private static final String KEY_DATE_LIST_CP = "setting_date_list_cp";
    private static final String KEY_FAVORITE_INTERVAL = "setting_favorite_interval";
    private static final String KEY_FCM_TOKEN = "setting_fcm_token";
    private static final String KEY_SENT_GCM_TO_SERVER = "setting_sent_gcm_to_server";
    private static final String KEY_MI_TOKEN = "setting_mi_token";
    private static final String KEY_SHORTCUT_NUMBER = "setting_shortcut_num";
    private static final String KEY_DEVICE_UUID = "setting_dev_uuid";
    private static final String KEY_CREATE_EVENT_BUBBLE_COUNT = "setting_create_event_bubble_count";
    private static final String KEY_CREATE_EVENT_BUBBLE_TIME = "setting_create_event_bubble_time";
    /**
     * Created in onRegister rather than in the constructor, so every setting method needs a
     * registered instance; on one that was never registered the helper is null.
     */
    private NameValueDBHelper _nameValueHelper;

    public static void register()
    {
        if (!MyFacade.get().hasProxy(NAME))
            MyFacade.get().registerProxy(new SettingProxy());
    }

    public static void remove()
    {
        MyFacade.get().removeProxy(NAME);
    }

    public static SettingProxy get()
    {
        return (SettingProxy) MyFacade.get().retrieveProxy(NAME);
    }

    public SettingProxy() {
        super(NAME);
    }
    @Override
    public void onRegister() {
        _nameValueHelper = new NameValueDBHelper(MyFacade.getDB());
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    /**
     * Returns the ip as the pair's name and the port as its value, or null when either stored text
     * is empty.
     */
    public BasicNameValuePair getAccessServer(int pos)
    {
        BasicNameValuePair ret = null;
        int nCount = _nameValueHelper.getInt("access.count");
        // Only positions greater than access.count are rejected here. With a count of 2, a pos of
        // 2 still goes on to read access.2.ip and access.2.port, and the result depends on whether
        // those keys exist.
        if (nCount < pos)
            return ret;

        String ip = _nameValueHelper.getString(String.format(Locale.getDefault(), "access.%d.ip", pos));
        String port = _nameValueHelper.getString(String.format(Locale.getDefault(), "access.%d.port", pos));
        if (!ip.isEmpty() && !port.isEmpty())
            ret = new BasicNameValuePair(ip, port);

        return ret;
    }

    public List<BasicNameValuePair> getAllPushServers()
    {
        String strCount = _nameValueHelper.getString("push.count");
        // A missing push.count becomes "0" and yields an empty list; with a push.count of 2 the
        // list holds the pairs from push.0 and push.1, in that order. Unlike getAccessServer, a
        // pair is added even when its ip or port text is empty.
        if (strCount.isEmpty())
            strCount = "0";
        int nCount = Integer.valueOf(strCount);

        List<BasicNameValuePair> ret = new ArrayList<>();
        for (int i = 0; i < nCount; ++i)
        {
            String ip = _nameValueHelper.getString(String.format(Locale.getDefault(), "push.%d.ip", i));
            String port = _nameValueHelper.getString(String.format(Locale.getDefault(), "push.%d.port", i));
            BasicNameValuePair pair = new BasicNameValuePair(ip, port);
            ret.add(pair);
        }

        return ret;
    }

    public int getAccessServerCount()
    {
        String strCount = _nameValueHelper.getString("access.count");
        if (strCount.isEmpty())
            strCount = "0";
        return Integer.valueOf(strCount);
    }

    public String getStatURL()
    {
        return _nameValueHelper.getString("stat");
    }

    public String getReportUrl()
    {
        return _nameValueHelper.getString("report");
    }

    public String getEmoticonBaseUrl()
    {
        return _nameValueHelper.getString("emoticon_url_base");
    }

    public int getWithdrawEntry()
    {
        return _nameValueHelper.getInt("show.withdraw.entry");
    }

    public int getImageServerCount()
    {
        return _nameValueHelper.getInt("image_upload.count");
    }

    /**
     * Uses the same bound as getAccessServer: a pos above image_upload.count returns "", and any
     * other pos returns the stored url, or "" when that key is missing.
     */
    public String getImageServerUrl(int pos)
    {
        int nCount =  _nameValueHelper.getInt("image_upload.count");
        if (nCount < pos)
            return "";

        String key = String.format(Locale.getDefault(), "image_upload.%d.url", pos);
        LogUtil.d("random Image Key:" + key);
        return _nameValueHelper.getString(key);
    }

    public Pelrilia.IceServer[] getAllICEServers()
    {
        Pelrilia.IceServer[] ret = null;

        String strCount = _nameValueHelper.getString("ice.count");
        // Returns null rather than an empty array when ice.count is missing or 0, so callers must
        // check for null.
        if (strCount.isEmpty())
            return ret;

        int nCount = Integer.valueOf(strCount);
        if (nCount == 0)
            return ret;

        List<Pelrilia.IceServer> vecServers = new ArrayList<>();

        Pelrilia.IceServer[] iceservers = new Pelrilia.IceServer[nCount];

        for (int i = 0; i < nCount; i++)
        {
            String uri = _nameValueHelper.getString(String.format(Locale.getDefault(), "ice.%d.uri", i));
            String userName = _nameValueHelper.getString(String.format(Locale.getDefault(), "ice.%d.username", i));
            String password = _nameValueHelper.getString(String.format(Locale.getDefault(), "ice.%d.password", i));
            vecServers.add(new Pelrilia.IceServer(uri, userName, password));
        }

        // The list holds exactly nCount entries, so toArray fills and returns this same array.
        // With an ice.count of 2 it holds ice.0 then ice.1, and a missing username or password
        // comes through as "".
        ret = vecServers.toArray(iceservers);

        return ret;
    }

    public String getImageUrlBase()
    {
        return _nameValueHelper.getString("image_url_base");
    }

    public String getShareUrlBase()
    {
        return  _nameValueHelper.getString("share_url_base");
    }

    public int getIntimacyEndangerLimit()
    {
        return _nameValueHelper.getInt("intimacy.endanger.limit");
    }

    /**
     * Returns false when the text splits into no lines, or when a line that is not empty and not a
     * # comment lacks an "=". Every well-formed line is still stored either way.
     */
    public boolean inputSettingFromString(String ret)
    {
        boolean success = true;

        String[] lines = ret.split("\n");
        // Only text made of line breaks alone, such as "\n\n", splits into zero lines. An empty
        // string splits into one empty line, which is skipped, so it returns true.
        if (lines.length == 0)
        {
            success = false;
        }
        else
        {
            for (String line : lines)
            {
                // Only exactly empty lines are skipped; a line of spaces has no "=" and so sets
                // success to false below.
                if (line.isEmpty())
                    continue;

                if (line.startsWith("#"))
                    continue;

                // The limit of 2 splits at the first "=" only, so "k = a=b" gives the name "k" and
                // the value "a=b" after trimming.
                String[] nameValuePair = line.split("=", 2);
                if (nameValuePair.length != 2)
                {
                    success = false;
                    continue;
                }

                String name = nameValuePair[0].trim();
                String val = nameValuePair[1].trim();
                // Each pair is written at once, so a later line with the same name overwrites an
                // earlier one, and settings stored before the call remain unless the text replaces
                // them.
                _nameValueHelper.config(name, val);
            }
        }

        return success;
    }

    public boolean hadConfig()
    {
        // Reads false, including when the key is absent, until setConfig(true) has stored "true".
        return _nameValueHelper.getBoolean(KEY_SETTING);
    }

    public void setConfig(boolean value)
    {
        _nameValueHelper.config(KEY_SETTING, value);
    }

    public long getPullTime()
    {
        return _nameValueHelper.getLong(KEY_PULL_TIME);
    }

    public void setPullTime(long time)
    {
        _nameValueHelper.config(KEY_PULL_TIME, time);
    }

    public long getServerTime()
    {
        return _nameValueHelper.getLong(KEY_SERVER_TIME);
    }

    public void setServerTime(long time)
    {
        _nameValueHelper.config(KEY_SERVER_TIME, time);
    }

    public long getDateListCp()
    {
        return _nameValueHelper.getLong(KEY_DATE_LIST_CP);
    }

    public void setDateListCp(long cp)
    {
        _nameValueHelper.config(KEY_DATE_LIST_CP, cp);
    }

    public void setPassCount(int nCurrent)
    {
        _nameValueHelper.config(KEY_PASS_MAX_COUNT, nCurrent);
    }

    public int getPassCount()
    {
        return _nameValueHelper.getInt(KEY_PASS_MAX_COUNT);
    }

    public String getUpdateVersion()
    {
        return _nameValueHelper.getString("client.version.android");
    }

    public String getUpdateMinVersion()
    {
        return _nameValueHelper.getString("client.min.version.android");
    }

    public boolean hasNewVersion()
    {
        return _nameValueHelper.getBoolean(KEY_NEW_VERSION);
    }

    public void setNewVersion(boolean b)
    {
        _nameValueHelper.config(KEY_NEW_VERSION, b);
    }

    public void setFollowInterval(long val)
    {
        _nameValueHelper.config(KEY_FAVORITE_INTERVAL, val);
    }

    public long getFollowInterval()
    {
        return _nameValueHelper.getLong(KEY_FAVORITE_INTERVAL);
    }

    public void incrementCreateEventBubbleCount()
    {
        // A missing count reads as 0, so the first call stores 1.
        int count = getCreateEventBubbleCount();
        _nameValueHelper.config(KEY_CREATE_EVENT_BUBBLE_COUNT, count+1);
    }

    public int getCreateEventBubbleCount()
    {
        return _nameValueHelper.getInt(KEY_CREATE_EVENT_BUBBLE_COUNT);
    }

    public void setCreateEventBubbleTime(long time)
    {
        _nameValueHelper.config(KEY_CREATE_EVENT_BUBBLE_TIME, time);
    }

    public long getCreateEventBubbleTime()
    {
        return _nameValueHelper.getLong(KEY_CREATE_EVENT_BUBBLE_TIME);
    }

    public boolean isUploadGPS()
    {
        return _nameValueHelper.getBoolean(KEY_UPLOAD_GPS);
    }

    public void setUploadGps(boolean b)
    {
        _nameValueHelper.config(KEY_UPLOAD_GPS, b);
    }

    public void setPermission(String p, boolean first)
    {
        // The permission text p is used directly as the key, so it shares one key space with every
        // other setting stored through this helper.
        _nameValueHelper.config(p, first);
    }

    public boolean isPermission(String p)
    {
        return _nameValueHelper.getBoolean(p);
    }

    public void setFCMToken(String token)
    {
        _nameValueHelper.config(KEY_FCM_TOKEN, token);
    }

    public String getFCMToken()
    {
        return _nameValueHelper.getString(KEY_FCM_TOKEN);
    }

    public void setSentGCMToServer(boolean val)
    {
        _nameValueHelper.config(KEY_SENT_GCM_TO_SERVER, val);
    }

    public boolean isSentGCMToServer()
    {
        return _nameValueHelper.getBoolean(KEY_SENT_GCM_TO_SERVER);
    }

    public void setMiToken(String token)
    {
        _nameValueHelper.config(KEY_MI_TOKEN, token);
    }

    public String getMiToken()
    {
        return _nameValueHelper.getString(KEY_MI_TOKEN);
    }

    public void setShortcutNumber(int num)
    {
        _nameValueHelper.config(KEY_SHORTCUT_NUMBER, num);
    }

    public int getShortcutNumber()
    {
        return _nameValueHelper.getInt(KEY_SHORTCUT_NUMBER);
    }

    /**
     * When no id is stored, asks DeviceHelper for one using the application context from x.app()
     * and stores it, so later calls return the stored text without asking again. If the returned
     * id is empty, "" is stored, which still counts as missing, so the next call asks again.
     */
    public String getDeviceUUID()
    {
        String strUUID = _nameValueHelper.getString(KEY_DEVICE_UUID);
        if (strUUID.isEmpty())
        {
            DeviceHelper deviceHelper = DeviceHelper.create(x.app());
            strUUID = deviceHelper.getUUID();
            _nameValueHelper.config(KEY_DEVICE_UUID, strUUID);
        }

        return strUUID;
    }

    public void print()
    {
        _nameValueHelper.print();
    }
}
