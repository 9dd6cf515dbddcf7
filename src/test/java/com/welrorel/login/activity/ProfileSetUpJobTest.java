/*
 * Signs up a new number and fills in the profile: an avatar picked from the album, face-checked
 * and clipped, plus a name and gender. The result is then read back from the server. Before
 * launch, the album is seeded with two pictures, one without a face and one with, and face
 * detection runs through FaceDetectorShadow. The first pick must be refused with the photo's
 * drawable unchanged. The second pick must replace that drawable before the profile is confirmed
 * through the sheet dialog.
 */
package com.welrorel.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welrorel.album.FaceDetectorShadow;
import com.welrorel.album.LocalAlbumActivity;
import com.welrorel.album.Pictures;
import com.welrorel.home.HomeActivity;
import com.welrorel.home.activities.PhotoClipActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.GetUserInfoReq;
import com.welrorel.thrift.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;
import standin.HttpStandIn;

/** Job: after sign-up, fill in the profile: avatar from the album (face checked, clipped), name, gender. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", shadows = FaceDetectorShadow.class)
public class ProfileSetUpJobTest {
    private static final String PHONE = "13800138071";

    @Test
    public void setAvatarNameAndGender() throws Exception {
        // Pictures.add returns each picture's path, and pickAvatar uses that path to find the item
        // in the album grid.
        String meadow = Pictures.add("meadow.jpg", Pictures.landscape(), 1000);
        String me = Pictures.add("me.jpg", Pictures.portrait(), 2000);
        // The permissions are granted up front so that no runtime request interrupts the album or
        // camera steps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AccessHandler server = AppDriver.standIns();
        AppDriver.launch(null);
        tap(AppDriver.follow(15000).findViewById(R.id.login_entry_btn));
        Activity input = AppDriver.follow(5000);
        ((EditText) input.findViewById(R.id.login_phone_input_edit)).setText(PHONE);
        AppDriver.idle(100);
        tap(input.findViewById(R.id.login_phone_input_confirm));
        AppDriver.idleUntil(() -> server.lastCode(PHONE) != null, 10000);
        ((EditText) input.findViewById(R.id.login_vc_input_edit)).setText(server.lastCode(PHONE));
        tap(input.findViewById(R.id.login_vc_input_confirm));
        Activity set = AppDriver.follow(10000);
        assertEquals(SetPlayerDataActivity.class, set.getClass());

        // A picture without a face is refused and the photo stays as it was.
        ImageView photo = set.findViewById(R.id.set_player_photo);
        // The drawable object itself is kept. assertSame can then prove the refused picture left
        // the photo untouched, and the later wait can detect any replacement by identity.
        Drawable before = photo.getDrawable();
        pickAvatar(set, meadow);
        TextView tips = set.findViewById(R.id.face_detect_tips);
        AppDriver.idleUntil(() -> tips.getText().toString().equals("没有检测到人脸，请换一张清晰的正脸照片"), 15000);
        assertSame(before, photo.getDrawable());
        pickAvatar(set, me);
        AppDriver.idleUntil(() -> photo.getDrawable() != before, 15000);

        ((EditText) set.findViewById(R.id.set_player_name)).setText("Mia");
        ((RadioButton) set.findViewById(R.id.set_player_female)).setChecked(true);
        tap(set.findViewById(R.id.set_player_top_done));
        // Tapping done opens a sheet dialog, and its first action item is tapped to confirm.
        ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_action_items_layout);
        tap(buttons.getChildAt(0));
        Activity home = AppDriver.follow(20000);
        assertEquals(HomeActivity.class, home.getClass());

        User user = server.GetUserInfo(new GetUserInfoReq(PlayerProxy.get().getUID())).getUserinfo();
        assertEquals("Mia", user.getNickname());
        assertEquals(Gender.FEMALE, user.getGender());
        // The test never enters a birthday, so this value comes from what the app sends on its
        // own.
        assertEquals(19900101, user.getBirthday());
        // The avatar key must be present in HttpStandIn.images, which shows that the clipped
        // picture was uploaded.
        assertNotNull(HttpStandIn.images.get(user.getAvatar()));
    }

    /** Taps the photo, picks the grid's item in the album, clips it, and hands the result back. */
    private static void pickAvatar(Activity set, String path) throws Exception {
        tap(set.findViewById(R.id.set_player_photo));
        Activity album = AppDriver.follow(5000);
        assertEquals(LocalAlbumActivity.class, album.getClass());
        GridView grid = album.findViewById(R.id.album_grid);
        Pictures.pick(grid, path);
        Activity clip = AppDriver.follow(5000);
        assertEquals(PhotoClipActivity.class, clip.getClass());
        tap(clip.findViewById(R.id.photo_clip_btn_done));
        // Results are handed back innermost first, from clip to album and then from album to the
        // profile screen, matching how the screens were stacked.
        Pictures.returnResult(clip, album);
        Pictures.returnResult(album, set);
    }

    /** A user's tap: xUtils drops a click within 300 ms of the one before. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        assertTrue(view.performClick());
    }
}
