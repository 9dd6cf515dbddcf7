/*
 * Opens each side screen of the chat with Screens.open, building intents from key/value extra
 * pairs and listing the view ids each screen must show. Location permissions are granted and a
 * user is signed in first. Then the phone-number link scheme is resolved through the manifest, and
 * its target screen is run once.
 */
package com.welrorel.chat;

import static com.welrorel.host.Screens.intent;
import static com.welrorel.host.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.welrorel.chat.emotion.EmotionManageDetailActivity;
import com.welrorel.chat.locationSend.MapReceivedActivity;
import com.welrorel.chat.locationSend.MapSenderActivity;
import com.welrorel.home.activities.PhoneNumberOperationActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/** The chat's side screens: location send and view, emotion detail, camera permission, phone links. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatScreensTest {
    @Test
    public void chatSideScreensShow() throws Exception {
        // Both location permissions are granted before the map screens open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AppDriver.signIn(AppDriver.standIns(), "13900001301", "Charlie", Gender.MALE);

        // The sender screen gets the signed-in player's own id as its UID extra.
        open(intent(MapSenderActivity.class, "UID", PlayerProxy.get().getUID()),
                R.id.map_layout_top, R.id.mapView, R.id.map_search_list_view);
        // The received-location screen gets a name, an address and coordinates as extras, and its
        // name must show among the visible texts.
        Activity received = open(intent(MapReceivedActivity.class, "NAME", "天安门", "ADDRESS", "北京市东城区",
                "LATITUDE", 39.9087, "LONGITUDE", 116.3975),
                R.id.map_received_mapView, R.id.map_received_name, R.id.map_received_address, R.id.map_received_findPath);
        assertTrue(AppDriver.visibleTexts(received).contains("天安门"));
        open(intent(EmotionManageDetailActivity.class));
        open(intent(CameraPermissionActivity.class), R.id.btnOpen);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("afscnpn:13800138000"));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
        assertEquals(PhoneNumberOperationActivity.class.getName(), target.activityInfo.name);
        // When launched with this link and no chat behind it, the operation screen is already
        // finishing after setup.
        assertTrue(Robolectric.buildActivity(PhoneNumberOperationActivity.class, link).setup().get().isFinishing());
    }
}
