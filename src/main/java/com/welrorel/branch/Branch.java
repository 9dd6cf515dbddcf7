package com.welrorel.branch;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.host.BuildConfig;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.activity.PhoneInputActivity;
import com.welrorel.login.model.player.PlayerKey;
import com.welrorel.thrift.RechargeItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xutils.common.util.LogUtil;

/**
 * Settings of this build: where the config comes from, defaults, and the upgrade and login paths.
 * The config server is the local HTTP stand-in.
 */
public class Branch {

    /**
     * Ends in "/" so paths are appended directly.
     */
    protected static final String SERVER = "http://127.0.0.1:18080/";

    private static Branch _instance;

    /**
     * The debug build's settings when BuildConfig.DEBUG, else the release ones.
     */
    public static synchronized Branch get() {
        if (_instance == null) {
            // Chosen once; later calls get the same object.
            _instance = BuildConfig.DEBUG ? new BranchDebug() : new Branch();
        }
        return _instance;
    }

    public String getConfigServerUrl() {
        return SERVER + "config/setting";
    }

    public String getEmotionsUrl() {
        return SERVER + "config/emoticons";
    }

    /**
     * Value of the Authorization header for the config server; empty sends none.
     */
    public String getCloudConfigAuth() {
        return "";
    }

    /**
     * The settings used when the config server cannot be reached.
     */
    public int getDefaultSettingRawID() {
        return R.raw.default_setting;
    }

    /**
     * Delay, in seconds, before the server deletes an account: seven days.
     */
    public int getDelAccountTime() {
        // 604,800 seconds.
        return 7 * 24 * 3600;
    }

    /**
     * Minimum time between two config pulls for the version check, ms.
     */
    public long getAutoUpgradeElapse() {
        // 3,600,000 ms, one hour; the L keeps the math in long.
        return 3600 * 1000L;
    }

    /**
     * Recharge items shown until the server's list arrives; prices in cents.
     */
    public List<RechargeItem> getRechargeItem() {
        List<RechargeItem> items = new ArrayList<>();
        items.add(new RechargeItem("rose_6", 6, 600));
        items.add(new RechargeItem("rose_30", 30, 3000));
        items.add(new RechargeItem("rose_98", 98, 9800));
        return items;
    }

    /**
     * Opens the app's page in the store.
     */
    public void gotoUpgrade(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed because context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Without a store app the intent fails and is only logged.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Opens the phone login over the guest's screen (PhoneInputActivity's "login now" mode).
     */
    public void loginNow(Activity activity) {
        PlayerKey.register(activity);
        Intent intent = new Intent(activity, PhoneInputActivity.class);
        intent.putExtra(PhoneInputActivity.LOGIN_NOW, true);
        activity.startActivity(intent);
    }

    /**
     * Distance from the player to the event, e.g. "800m" or "2.5km"; empty when either position
     * is unknown.
     */
    public String distanceToString(GhostEventEntity entity) {
        PlayerProxy player = PlayerProxy.get();
        if (player == null || entity == null) {
            return "";
        }
        double lat = player.getLatitude();
        double lng = player.getLongitude();
        // 0,0 counts as unknown, so a real position at exactly 0,0 also shows "".
        if ((lat == 0 && lng == 0) || (entity.getLatitude() == 0 && entity.getLongitude() == 0)) {
            return "";
        }
        float[] results = new float[1];
        Location.distanceBetween(lat, lng, entity.getLatitude(), entity.getLongitude(), results);
        float meters = results[0];
        // e.g. 800.7 m gives "800m" (truncated); 2500 m gives "2.5km". The default locale may give
        // "2,5km".
        if (meters < 1000) {
            return String.format(Locale.getDefault(), "%dm", (int) meters);
        }
        return String.format(Locale.getDefault(), "%.1fkm", meters / 1000);
    }
}
