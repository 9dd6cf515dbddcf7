package com.welrorel.event;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.host.AppDriver;
import com.welrorel.host.MainActivity;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.CreateActivityReq;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.GetAlipayPayInfoReq;
import com.welrorel.thrift.Gift;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.UploadLocationReq;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AccessHandler;

/** Event jobs' test support: the device's location, other users' events, texts under a view. */
public final class EventDriver {
    /** 天安门广场 in places.tsv. */
    public static final double LAT = 39.9087, LNG = 116.3975;

    private EventDriver() {
    }

    /** Stand-ins up, location and storage granted, the device's fix at (LAT, LNG). */
    public static AccessHandler start() throws Exception {
        // The permissions are granted on the application itself, so every screen started later
        // already holds them.
        AccessHandler server = AppDriver.standIns();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        // A new Location has time zero, so the fix is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        // Location is switched on before the fix is simulated, so the fix is delivered to an
        // enabled provider.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).simulateLocation(fix);
        // the app's own task on top: the app is in the foreground (PlayerGPS locates only then)
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        // The top activity is MainActivity in this application, which is what makes the task read
        // as the app's own.
        info.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        shadowOf(task).setTaskInfo(info);
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        return server;
    }

    /** Another user at (lat, lng) who publishes an event there, as that user's app would. */
    public static Activity publish(AccessHandler server, LoginAns user, String title, String place, double lat, double lng, int roses)
            throws Exception {
        // The request takes longitude before latitude. Every publisher is uploaded as female here,
        // whatever gender it signed up with.
        server.UploadLocation(new UploadLocationReq(user.getUid(), user.getToken(), lng, lat, Gender.FEMALE));
        // The event lasts 86400 s (one day). Its place coordinates equal the publisher's own
        // position, and the gift asks for the given number of roses.
        return server.CreateActivity(new CreateActivityReq().setUid(user.getUid()).setToken(user.getToken()).setTitle(title)
                .setDesc("Come along").setCover("covers/coffee").setTarget_gender(Gender.UNSET).setPlace(place)
                .setLongitude(lng).setLatitude(lat).setDuration(86400).setPlace_longitude(lng).setPlace_latitude(lat)
                .setDetailed_place(place).setGift(new Gift(roses))).getCreated();
    }

    /** Gives a user roses as a paid recharge of the given item ("rose_298"). */
    public static void giveRoses(AccessHandler server, LoginAns user, String item) throws Exception {
        // The pay-info request opens the order that lastOrder then finds, so it must come before
        // markPaid.
        server.GetAlipayPayInfo(new GetAlipayPayInfoReq().setUid(user.getUid()).setToken(user.getToken()).setItem_id(item));
        server.markPaid(server.lastOrder(user.getUid()));
    }

    /** Clicks a view as a user does: not within 300 ms of the last click (xUtils drops such clicks). */
    public static void tap(View v) {
        // 350 ms clears the 300 ms window with 50 ms to spare.
        AppDriver.idle(350);
        AppDriver.click(v);
    }

    /** Clicks the visible TextView under root whose text is the given text, else the first that holds it. */
    public static void click(View root, String text) {
        // Exact matches are tried first, so a longer text that merely holds the same words earlier
        // in the tree does not win.
        View v = find(root, text, true);
        if (v == null) v = find(root, text, false);
        // The message lists every visible text under root, to show what was there instead.
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + texts(root));
        tap(v);
    }

    private static View find(View view, String text, boolean exact) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView) {
            String t = ((TextView) view).getText().toString();
            if (exact ? t.equals(text) : t.contains(text)) return view;
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        return null;
    }

    /** The rows of a list, without its header and footer views. */
    public static int rows(ListView list) {
        // For example, an adapter count of 3 with one header and one footer gives 1 row.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** The texts of the visible TextViews under a view, in tree order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so the list holds no blank entries.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
