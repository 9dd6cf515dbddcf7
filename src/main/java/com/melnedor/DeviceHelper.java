/*
 * Reports device facts: manufacturer and model, app version, device id, a random id, and screen
 * size and density. create builds an instance, which overwrites the static screen fields from the
 * given context's display metrics. It also keeps an application context that getVersion needs.
 * Until create is called the screen sizes are 0, the density is 1 and getVersion returns "".
 */
package com.melnedor;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import org.xutils.common.util.LogUtil;

import java.util.UUID;

/** Device and screen facts; create() fills the screen statics from the given context. */
public class DeviceHelper {

    /**
     * Result of checkDevice.
     */
    public enum DeviceType {
        kHUAWEI,
        kMEIZU,
        kOTHER
    }

    /**
     * 0 until create has run; each create overwrites them.
     */
    public static int SCREEN_WIDTH_PIXELS;
    public static int SCREEN_HEIGHT_PIXELS;
    public static float SCREEN_DENSITY = 1f;

    /**
     * Set by create and read by getVersion.
     */
    private static Context _appContext;

    private final Context _context;

    private DeviceHelper(Context context) {
        _context = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        SCREEN_WIDTH_PIXELS = dm.widthPixels;
        SCREEN_HEIGHT_PIXELS = dm.heightPixels;
        SCREEN_DENSITY = dm.density;
    }

    public static DeviceHelper create(Context context) {
        // Uses the given context when getApplicationContext returns null.
        _appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new DeviceHelper(context);
    }

    /** Manufacturer and model, e.g. "Xiaomi MI 6". */
    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** The app's version name, "" before create() or when unknown. */
    public static String getVersion() {
        if (_appContext == null) {
            return "";
        }
        try {
            // versionName may be null, so it is mapped to "".
            String name = _appContext.getPackageManager().getPackageInfo(_appContext.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static DeviceType checkDevice(Context context) {
        // Compared in lower case as a substring, and a null manufacturer counts as empty. The
        // first of the two checks that matches wins, and anything else gives kOTHER.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        if (maker.contains("huawei")) {
            return DeviceType.kHUAWEI;
        }
        if (maker.contains("meizu")) {
            return DeviceType.kMEIZU;
        }
        return DeviceType.kOTHER;
    }

    /** A new random id; the caller keeps it. */
    public String getUUID() {
        // Each call returns a different id; nothing is stored.
        return UUID.randomUUID().toString();
    }

    /** The phone's IMEI, "" when it cannot be read (no permission or no phone). */
    public String getIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            // Runtime failures such as a missing permission are caught below and give "".
            String id = tm == null ? null : tm.getDeviceId();
            return id == null ? "" : id;
        } catch (RuntimeException e) {
            return "";
        }
    }

    public void print() {
        // Writes one info line through xUtils' LogUtil.
        LogUtil.i("device: " + getDeviceName() + ", Android " + Build.VERSION.RELEASE
                + ", screen " + SCREEN_WIDTH_PIXELS + "x" + SCREEN_HEIGHT_PIXELS + ", density " + SCREEN_DENSITY
                + ", version " + getVersion());
    }
}
