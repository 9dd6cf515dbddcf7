package com.welrorel.album;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.welrorel.album.model.AlbumItem;
import com.welrorel.host.AppDriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;

/** The device's pictures (drawn photos in its media store) and the hand-back of a picked picture. */
public final class Pictures {
    private Pictures() {
    }

    /** A portrait: one face (skin-coloured oval with eyes and mouth) on a grey-blue wall. */
    public static Bitmap portrait() {
        // The face oval has semi-axes 55x75, so the detector (step 3) sees a region about 37x50
        // samples: height 1.36 times width, well over the 2% size floor.
        Bitmap b = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                // The wall's red of 90 fails the skin rule's red > 95, so only the oval counts as
                // skin.
                int c = 0xFF5A6E8C;
                if (sq(x - 120, 55) + sq(y - 160, 75) <= 1) c = 0xFFE0AC8C;
                // Eyes and mouth are dark holes inside the oval; they lower its fill but keep it
                // above 0.6.
                if (sq(x - 98, 8) + sq(y - 140, 6) <= 1 || sq(x - 142, 8) + sq(y - 140, 6) <= 1
                        || sq(x - 120, 20) + sq(y - 195, 5) <= 1) c = 0xFF301E1E;
                b.setPixel(x, y, c);
            }
        }
        return b;
    }

    /** A landscape without people: sky over a meadow. */
    public static Bitmap landscape() {
        Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++)
            for (int x = 0; x < 320; x++) b.setPixel(x, y, y < 140 ? 0xFF87B4E6 : 0xFF3C8C3C);
        return b;
    }

    /**
     * Square of d over r; a sum of two of these at most 1 means inside an ellipse with those
     * semi-axes.
     */
    private static double sq(double d, double r) {
        return d * d / (r * r);
    }

    /** Saves the picture as a JPEG into the media store, as the camera app does; returns its path. */
    public static String add(String name, Bitmap bitmap, long dateAdded) throws Exception {
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        row.put(MediaStore.Images.Media.DATE_ADDED, dateAdded);
        row.put(MediaStore.Images.Media.WIDTH, bitmap.getWidth());
        row.put(MediaStore.Images.Media.HEIGHT, bitmap.getHeight());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // As in the camera app, the path comes from the row's DATA column and the file is written
        // after the insert.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        String path;
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            path = c.getString(0);
        }
        // The directory may not exist yet; FileOutputStream does not create it.
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    /** Taps the album grid's tile of the picture at path, once the album has loaded it. */
    public static void pick(GridView grid, String path) {
        // An array so the lambda can write it; if the path appears twice, the last tile wins.
        int[] at = {-1};
        AppDriver.idleUntil(() -> {
            for (int i = 0; i < grid.getAdapter().getCount(); i++)
                if (path.equals(((AlbumItem) grid.getAdapter().getItem(i)).imagePath)) at[0] = i;
            return at[0] >= 0;
        }, 5000);
        grid.performItemClick(grid.getAdapter().getView(at[0], null, grid), at[0], at[0]);
    }

    /** Hands a finished screen's result to the screen that started it for a result. */
    public static void returnResult(Activity from, Activity to) {
        // from must already have finished, or it has no final result to hand back.
        if (!from.isFinishing()) throw new AssertionError(from + " did not finish");
        // Robolectric matches from's intent to the request `to` made, so from must be the screen
        // `to` started for a result.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
