/*
 * Changes Ivy's avatar and cover through the setting tab, each time by way of the album and the
 * clip screen. With FaceDetectorShadow in place, the landscape meadow picture is refused as an
 * avatar with a tip and nothing is stored, while the portrait picture is accepted and the screen
 * closes. The same meadow picture is then accepted as the cover, which must differ from the
 * avatar.
 */
package com.welrorel.home.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welrorel.album.FaceDetectorShadow;
import com.welrorel.album.LocalAlbumActivity;
import com.welrorel.album.Pictures;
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

import standin.AccessHandler;
import standin.HttpStandIn;

/** Job: change one's own avatar (face checked) and cover from the setting tab, through the album. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", shadows = FaceDetectorShadow.class)
public class ProfilePhotosJobTest {
    /**
     * Album paths of the two pictures added at the start of the test.
     */
    private String meadow, me;

    @Test
    public void changeAvatarAndCover() throws Exception {
        meadow = Pictures.add("meadow.jpg", Pictures.landscape(), 1000);
        me = Pictures.add("me.jpg", Pictures.portrait(), 2000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AccessHandler server = AppDriver.standIns();
        Activity home = AppDriver.signIn(server, "13800138091", "Ivy", Gender.FEMALE);
        String uid = PlayerProxy.get().getUID();
        tap(home.findViewById(R.id.home_tab_setting));
        AppDriver.idle(300);

        tap(home.findViewById(R.id.setting_click));
        Activity avatar = AppDriver.follow(5000);
        assertEquals(ChangeAvatarActivity.class, avatar.getClass());
        pick(avatar, R.id.change_avatar_btn_change, meadow);
        TextView tips = avatar.findViewById(R.id.face_detect_tips);
        // The tip is the screen's text for a picture in which no face is found, and the avatar on
        // the server must still be empty.
        AppDriver.idleUntil(() -> tips.getText().toString().equals("没有检测到人脸，请换一张清晰的正脸照片"), 15000);
        assertEquals("", server.GetUserInfo(new GetUserInfoReq(uid)).getUserinfo().getAvatar());
        pick(avatar, R.id.change_avatar_btn_change, me);
        // A face is found in the portrait picture, so the upload runs and the screen closes
        // itself, which may take up to 20 s.
        AppDriver.idleUntil(avatar::isFinishing, 20000);
        User user = server.GetUserInfo(new GetUserInfoReq(uid)).getUserinfo();
        assertNotNull(HttpStandIn.images.get(user.getAvatar()));
        // The local player must carry the same avatar URL as the server.
        assertEquals(user.getAvatar(), PlayerProxy.get().getPhotoUrl());

        tap(home.findViewById(R.id.setting_cover));
        Activity cover = AppDriver.follow(5000);
        assertEquals(ChangeCoverActivity.class, cover.getClass());
        pick(cover, R.id.change_cover_change, meadow);
        AppDriver.idleUntil(cover::isFinishing, 20000);
        user = server.GetUserInfo(new GetUserInfoReq(uid)).getUserinfo();
        assertNotNull(HttpStandIn.images.get(user.getCover()));
        // The cover is stored as its own image, not the avatar's.
        assertNotEquals(user.getAvatar(), user.getCover());
    }

    /** Opens the album from the screen, picks the picture, clips it and hands it back. */
    private static void pick(Activity screen, int button, String path) throws Exception {
        tap(screen.findViewById(button));
        Activity album = AppDriver.follow(5000);
        assertEquals(LocalAlbumActivity.class, album.getClass());
        Pictures.pick((GridView) album.findViewById(R.id.album_grid), path);
        Activity clip = AppDriver.follow(5000);
        assertEquals(PhotoClipActivity.class, clip.getClass());
        tap(clip.findViewById(R.id.photo_clip_btn_done));
        // Results go back in stack order: from clip to album first, then from album to the screen
        // that opened it.
        Pictures.returnResult(clip, album);
        Pictures.returnResult(album, screen);
    }

    /** A user's tap: xUtils drops a click within 300 ms of the one before. */
    private static void tap(View view) throws InterruptedException {
        // Sleeping instead of idling moves real time past the 300 ms gap without processing queued
        // work.
        Thread.sleep(350);
        assertTrue(view.performClick());
    }
}
