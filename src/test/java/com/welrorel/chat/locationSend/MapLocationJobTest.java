/*
 * This job test runs the location feature under Robolectric with a paused choreographer. It first
 * shows that closing either map screen before a fix shows no failure dialog, even after the
 * screens' timers would have fired. It then simulates a GPS fix and checks that the sender map
 * centres and zooms on it. It searches by keyword, picks a place near the result and sends it. It
 * checks the pushed JSON and the snapshot file, and finally opens a location Lily sends on the
 * received-map screen. Dialogs are counted rather than required to be absent because ShadowDialog
 * keeps every dialog shown so far.
 */
package com.welrorel.chat.locationSend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;

import com.welrorel.chat.ChatDriver;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.SendMsgReq;
import com.welrorel.ui.MyDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MapLocationJobTest {
    @Test
    public void sendAndOpenLocation() throws Exception {
        AccessHandler server = EventDriver.start();
        LoginAns lily = ChatDriver.friend(server, "13800000401", "Lily");
        Activity home = ChatDriver.signedInWithFriend(server, "13800000400", lily);
        String me = PlayerProxy.get().getUID();
        Activity chat = ChatDriver.openChat(home, "Lily");

        // frames come with the clock, as on a device: otherwise Robolectric runs the progress
        // spinner's frames at once and the screen's 6 s "no fix" timer fires before any fix
        ShadowChoreographer.setPaused(true);
        // both maps left with back before any fix: their "no fix" timers find them closing and show nothing
        long failures = failureDialogs();
        EventDriver.tap(chat.findViewById(R.id.chat_btn_location));
        Intent[] started = new Intent[1];
        // The launch intent is captured and the screen is built through an ActivityController.
        // This lets the test drive pause, stop and destroy itself after tapping back.
        AppDriver.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000);
        ActivityController<MapSenderActivity> left = Robolectric.buildActivity(MapSenderActivity.class, started[0]).setup();
        EventDriver.tap(left.get().findViewById(R.id.nav_back));
        left.pause().stop().destroy();
        // The received map gets a name and coordinates through its intent extras and is closed the
        // same way.
        ActivityController<MapReceivedActivity> leftReceived = Robolectric.buildActivity(MapReceivedActivity.class,
                new Intent(chat, MapReceivedActivity.class).putExtra(MapReceivedActivity.NAME, "豫园")
                        .putExtra(MapReceivedActivity.LATITUDE, 31.2272).putExtra(MapReceivedActivity.LONGITUDE, 121.4921)).setup();
        EventDriver.tap(leftReceived.get().findViewById(R.id.map_received_back));
        leftReceived.pause().stop().destroy();
        // Advancing the main looper 16 s moves well past the 6 s "no fix" timer of both screens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(failures, failureDialogs());

        // the device stands at Sanlitun: the map centres on it (AMap's location gives GCJ-02, a few
        // hundred metres off the GPS fix), zooms to 15 and lists the places around it
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9336);
        fix.setLongitude(116.4548);
        fix.setAccuracy(10);
        LocationManager lm = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
        EventDriver.tap(chat.findViewById(R.id.chat_btn_location));
        Activity map = AppDriver.follow(5000);
        assertTrue(map instanceof MapSenderActivity);
        AMap amap = ((MapView) map.findViewById(R.id.mapView)).getMap();
        // Each poll re-stamps the wall-clock and elapsed-realtime times so the fix reads as
        // current, feeds it again, and stops once the camera zoom is 15.
        AppDriver.idleUntil(() -> {
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            return amap.getCameraPosition().zoom == 15;
        }, 10000);
        LatLng centre = amap.getCameraPosition().target;
        // A 0.01° tolerance, about a kilometre, absorbs the GCJ-02 offset from the GPS fix.
        assertEquals(39.9336, centre.latitude, 0.01);
        assertEquals(116.4548, centre.longitude, 0.01);
        ListView nearby = map.findViewById(R.id.map_search_list_view);
        AppDriver.idleUntil(() -> ChatDriver.rowWith(nearby, "三里屯太古里") != null, 10000);
        assertEquals("我的位置", ((TextView) map.findViewById(R.id.map_target_label)).getText().toString());
        // keyword search around the map's centre (Beijing): pick the Shanghai Starbucks
        ((EditText) map.findViewById(R.id.map_search_edit)).setText("星巴克");
        ListView found = map.findViewById(R.id.map_key_search_list_view);
        // The wait needs at least two result rows, one of them the Nanjing West Road store.
        AppDriver.idleUntil(() -> found.getChildCount() >= 2 && ChatDriver.rowWith(found, "星巴克(南京西路店)") != null, 10000);
        // The first row is the Guomao store, so the Beijing result comes before the Shanghai one.
        assertTrue(AppDriver.visibleTexts(found.getChildAt(0)).contains("星巴克(国贸店)"));
        found.performItemClick(ChatDriver.rowWith(found, "星巴克(南京西路店)"), 1, 1);
        // the map moves there and lists the places around it, nearest first; pick the temple next door
        AppDriver.idleUntil(() -> nearby.getChildCount() > 1 && ChatDriver.rowWith(nearby, "静安寺") != null, 10000);
        // After the move, the first nearby row is the chosen Starbucks itself, which is what
        // nearest first means here.
        assertTrue(AppDriver.visibleTexts(nearby.getChildAt(0)).contains("星巴克(南京西路店)"));
        AppDriver.idle(300);
        View temple = ChatDriver.rowWith(nearby, "静安寺");
        // The adapter position is the row's index among the children plus the first visible
        // position. For example, child 2 with first visible position 3 is position 5.
        nearby.performItemClick(temple, nearby.indexOfChild(temple) + nearby.getFirstVisiblePosition(), 0);
        AppDriver.idle(300);

        EventDriver.tap(map.findViewById(R.id.nav_right));
        JSONObject sent = new JSONObject(ChatDriver.nextPush(lily.getUid(), MType.MSG_SEND_LOCATION, 15000).getPayload());
        // Location messages carry type 1000, and their content is a JSON string with title, desc
        // and coordinates.
        assertEquals(1000, sent.getInt("type"));
        JSONObject place = new JSONObject(sent.getString("content"));
        assertEquals("静安寺", place.getString("title"));
        assertEquals("上海市静安区南京西路1686号", place.getString("desc"));
        assertEquals(31.2235, place.getDouble("lat"), 1e-6);
        // The snapshot is saved under DOWNLOAD/MapSnapshot, named by latitude and longitude joined
        // with a comma.
        File shot = new File(new File(ImageDirectory.DOWNLOAD, "MapSnapshot"), "31.2235,121.4452.jpg");
        assertTrue(shot.length() > 0);

        // Lily's place shows in the chat and opens on a map
        String yuyuan = new JSONObject().put("lat", "31.2272").put("lng", "121.4921").put("title", "豫园")
                .put("desc", "上海市黄浦区安仁街218号").put("imageUrl", "").toString();
        server.SendMsg(new SendMsgReq(lily.getUid(), lily.getToken(), me,
                new JSONObject().put("type", 1000).put("content", yuyuan).toString(), "位置", MType.MSG_SEND_LOCATION, false));
        ListView list = chat.findViewById(R.id.chat_list_message);
        View[] row = new View[1];
        AppDriver.idleUntil(() -> (row[0] = ChatDriver.rowWith(list, "豫园")) != null, 10000);
        EventDriver.tap(row[0].findViewById(R.id.chat_remote_location_content));
        Activity received = AppDriver.follow(5000);
        assertTrue(received instanceof MapReceivedActivity);
        assertTrue(AppDriver.visibleTexts(received).containsAll(java.util.Arrays.asList("豫园", "上海市黄浦区安仁街218号")));
    }

    /**
     * This counts every MyDialog ShadowDialog has recorded so far, not only the ones still open.
     */
    private static long failureDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MyDialog).count();
    }
}
