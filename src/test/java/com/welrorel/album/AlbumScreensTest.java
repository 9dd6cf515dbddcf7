/*
 * Seeds the media store with one drawn PNG and signs in. It then walks from the avatar screen into
 * the album grid, and from a chat-mode album into photo preview, checking that each screen shows
 * its views. The album must have scanned the picture before any screen opens.
 */
package com.welrorel.album;

import static com.welrorel.host.Screens.intent;
import static com.welrorel.host.Screens.open;
import static com.welrorel.host.Screens.tap;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.GridView;

import com.welrorel.album.model.AlbumProxy;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.Screens;
import com.welrorel.home.activities.ChangeAvatarActivity;
import com.welrorel.home.fragments.ImageFragment;
import com.welrorel.thrift.Gender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The album, camera, photo clip and photo preview screens, reached from the device's pictures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AlbumScreensTest {
    @Test
    public void albumCameraClipAndPreviewShow() throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "beach.png");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The store gives the inserted row a file path, read back through DATA below; the PNG is
        // then written there so the album finds a real file.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        String path;
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Granted up front so no screen stops on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppDriver.signIn(AppDriver.standIns(), "13900001201", "Albert", Gender.MALE);
        // Waits up to 5000 ms for the album to list its one album, built from the single seeded
        // picture.
        AppDriver.idleUntil(() -> AlbumProxy.get().getAlbumsCount() == 1, 5000);

        Activity avatar = open(intent(ChangeAvatarActivity.class), R.id.change_avatar_photo);
        Activity album = tap(avatar, R.id.change_avatar_btn_change, R.id.album_grid);
        GridView grid = album.findViewById(R.id.album_grid);
        // Tile 1 of the avatar album leads to the clip screen with its clip view and done button.
        Activity clip = pick(grid, 1);
        Screens.assertShown(clip.getWindow().getDecorView(), R.id.photo_clip_view, R.id.photo_clip_btn_done);
        // Tile 0 of the same grid must also start a screen that shows.
        pick(grid, 0);

        // MODE is passed as the enum's ordinal; in chat mode the grid comes with a send button,
        // and a tile opens preview, whose pager shows ImageFragment pages.
        Activity chatAlbum = open(intent(LocalAlbumActivity.class, "MODE", AlbumProxy.ALBUM_MODE.CHAT.ordinal()),
                R.id.album_grid, R.id.album_button_send);
        Activity preview = pick(chatAlbum.findViewById(R.id.album_grid), 0);
        Screens.assertShown(preview.getWindow().getDecorView(), R.id.photo_preview_viewpager);
        Screens.assertFragmentsShown(preview, ImageFragment.class);
    }

    /**
     * Empties the queue of started activities first, so AppDriver.follow returns only the one this
     * click starts; then clicks the tile at position, passing it also as the id, waits 200 ms more
     * and checks that the screen shows.
     */
    private static Activity pick(GridView grid, int position) throws Exception {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        Activity next = AppDriver.follow(5000);
        AppDriver.idle(200);
        Screens.assertShown(next.getWindow().getDecorView());
        return next;
    }
}
