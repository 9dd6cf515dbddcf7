/*
 * Checks that a friend's video call asks for camera and microphone only when needed, and that the
 * app reacts to both answers. The test signs in, befriends another user, opens that friend's
 * detail screen from the friend tab, then taps the video button twice. The first time both
 * permissions are denied, so the app's explanation dialog must show and no call state may start.
 * The second time both are granted, and the call state must follow. The helpers `tap` and `row`
 * are shared by every step that touches the friend list.
 */
package com.welrorel.permissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.SendCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class PermissionJobTest {
    /** A friend's video button asks for camera and microphone (3002, 3003): denied shows the app's message, granted goes on. */
    @Test
    public void cameraAndMicrophone() throws Exception {
        // The server handler is made before any permission changes, because every later user,
        // sign-in and friendship goes through it.
        AccessHandler server = AppDriver.standIns();
        // Only storage and location are granted here, so camera and microphone stay undecided
        // until the video step sets them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LoginAns lily = AppDriver.otherUser(server, "13800000261", "Lily", Gender.FEMALE);
        Activity home = AppDriver.signIn(server, "13800000260", "Tom", Gender.MALE);
        // The friendship is made on the server after sign-in, so the friend tab must load it from
        // there; that is why the next step polls for the row.
        server.befriend(PlayerProxy.get().getUID(), lily.getUid());
        tap(home.findViewById(R.id.home_tab_friend));
        // `row` returns null until the list has laid out a child whose name matches, so this waits
        // up to 10 s for the async load.
        AppDriver.idleUntil(() -> row(home, "Lily") != null, 10000);
        tap(row(home, "Lily").findViewById(R.id.friend_list_front_photo));
        Activity detail = AppDriver.follow(5000);

        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(both);
        tap(detail.findViewById(R.id.friend_detail_video));
        // Robolectric records a permission request without answering it, so the test waits for the
        // record and then answers it itself.
        AppDriver.idleUntil(() -> shadowOf(detail).getLastRequestedPermission() != null, 5000);
        // The order matters: the app must ask for camera first, then microphone, in one request.
        assertArrayEquals(both, shadowOf(detail).getLastRequestedPermission().requestedPermissions);
        // The result goes straight to the activity with the controller's own request code, with
        // both entries denied.
        detail.onRequestPermissionsResult(PermissionController.REQ_CODE, both,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = dialog.findViewById(R.id.dialog_content);
        // Only the template text before its first "%1$s" placeholder is compared, so the check
        // does not depend on what the app substitutes. For "abc %1$s def" the prefix is "abc ".
        // With no placeholder, the whole string is used.
        assertTrue(content.getText().toString(), content.getText().toString().startsWith(
                detail.getString(R.string.permission_about_camera_1).split("%1\\$s")[0]));
        AppDriver.click(dialog.findViewById(R.id.dialog_yellow_btn));
        // After the dialog's button is tapped, the controller must finish before the call state is
        // checked, or the check could run too early.
        AppDriver.idleUntil(() -> !PermissionController.get().isRunning(), 5000);
        assertFalse(StateHandler.get() instanceof SendCallState);

        // With both now granted, the same button must go straight on to SendCallState.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        tap(detail.findViewById(R.id.friend_detail_video));
        AppDriver.idleUntil(() -> StateHandler.get() instanceof SendCallState, 5000);
    }

    private static void tap(View view) {
        AppDriver.idle(350); // xUtils drops a click within 300 ms of the one before
        // `performClick` returns true only when a click listener handled the tap, so this also
        // fails if the button has no listener.
        assertTrue(view.performClick());
    }

    /**
     * Only rows the ListView has laid out as children are searched, so a friend scrolled out of
     * view is not found, and null comes back. Names must match exactly; `contentEquals` compares
     * the CharSequence without calling `toString`.
     */
    private static View row(Activity home, String name) {
        ListView list = home.findViewById(R.id.friend_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.friend_list_front_name);
            if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
