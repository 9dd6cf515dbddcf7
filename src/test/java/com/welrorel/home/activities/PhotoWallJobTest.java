package com.welrorel.home.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welrorel.album.LocalAlbumActivity;
import com.welrorel.album.Pictures;
import com.welrorel.home.fragments.ImageFragment;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.Screens;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.GetUserInfoReq;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.AccessHandler;
import standin.HttpStandIn;

/** Job: add a photo to one's own photo wall from the setting tab (album, preview, select), then view it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class PhotoWallJobTest {

    @Test
    public void addPhotoToWall() throws Exception {
        String meadow = Pictures.add("meadow.jpg", Pictures.landscape(), 1000);
        // Camera, storage, audio and location are granted up front so that no permission prompt
        // interrupts the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AccessHandler server = AppDriver.standIns();
        Activity home = AppDriver.signIn(server, "13800138101", "Zoe", Gender.FEMALE);
        tap(home.findViewById(R.id.home_tab_setting));
        AppDriver.idle(300);

        View add = home.findViewById(R.id.photos_grid_add);
        // The add cell takes clicks on an inner view held in its _clickBoard field, so that field
        // is read by reflection and clicked.
        tap(ReflectionHelpers.getField(add, "_clickBoard"));
        Activity album = AppDriver.follow(5000);
        assertEquals(LocalAlbumActivity.class, album.getClass());
        Pictures.pick((GridView) album.findViewById(R.id.album_grid), meadow);
        Activity preview = AppDriver.follow(5000);
        assertEquals(PhotoPreviewActivity.class, preview.getClass());
        // The check mark reads raw touches, not clicks, so it gets a down and an up; the send
        // button must then count one selected picture.
        touch(preview.findViewById(R.id.photo_preview_check));
        assertEquals("确定(1)", ((TextView) preview.findViewById(R.id.photo_preview_send)).getText().toString());
        tap(preview.findViewById(R.id.photo_preview_send));
        // Results go back in stack order: from preview to album first, then from album to home.
        Pictures.returnResult(preview, album);
        Pictures.returnResult(album, home);

        String uid = PlayerProxy.get().getUID();
        AppDriver.idleUntil(() -> server.GetUserInfo(new GetUserInfoReq(uid)).getUserinfo().getPhotowall().size() == 1, 15000);
        List<String> wall = server.GetUserInfo(new GetUserInfoReq(uid)).getUserinfo().getPhotowall();
        assertNotNull(wall.toString(), HttpStandIn.images.get(wall.get(0)));

        GridView grid = home.findViewById(R.id.photos_grid_drag_able);
        AppDriver.idleUntil(() -> grid.getAdapter().getCount() == 1, 5000);
        // A cell view is built from the adapter instead of being taken from the grid's children,
        // and its own click field is clicked.
        View photo = grid.getAdapter().getView(0, null, grid).findViewById(R.id.photo_wall_item_img);
        tap(ReflectionHelpers.getField(photo, "_clickBoard"));
        Activity shown = AppDriver.follow(5000);
        assertEquals(PhotoPreviewActivity.class, shown.getClass());
        Screens.assertFragmentsShown(shown, ImageFragment.class);
        assertEquals("1/1", ((TextView) shown.findViewById(R.id.photo_preview_count)).getText().toString());
    }

    /** A finger's tap (down, up) on a view that reads touches itself. */
    private static void touch(View view) throws InterruptedException {
        // Real time passes here so that the touch clears the 300 ms window after the previous
        // click.
        Thread.sleep(350);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Down and up share one down time, 50 ms apart, at (5, 5) in the view's own coordinates,
        // which must fall inside the view.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        AppDriver.idle(100);
    }

    /** A user's tap: xUtils drops a click within 300 ms of the one before. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        assertTrue(view.performClick());
    }
}
