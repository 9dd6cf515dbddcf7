/*
 * Creates a fixed set of image and working directories under the app's private files directory and
 * publishes each one as a static File field that other code reads directly. Every field stays null
 * until init(Context) has run once. init calls buildDirectory, which makes each path with mkdirs()
 * and logs its absolute path. The cache directory is the one exception: it is taken from the
 * Context as is.
 */
package com.welrorel.coredata;

import android.content.Context;

import java.io.File;

import org.xutils.common.util.LogUtil;

public class ImageDirectory {

    /**
     * Static and reassigned on every buildDirectory call, so readers always see the paths from the
     * most recent Context passed to init.
     */
    public static File DOWNLOAD;
    public static File EVENT_DIR;
    public static File MY_EVENT_DIR;
    public static File MY_INTERESTED_DIR;
    public static File MY_ALBUM_CACHE_DIR;
    public static File MY_CAMERA_CACHE_DIR;
    public static File TEMP_PHOTO_CUT;
    public static File TEMP_PHOTO_DIR;
    public static File TEMP_COVER_DIR;
    public static File COVER_POOL_DIR;
    public static File PEOPLE_THUMB_DIR;
    public static File PEOPLE_SOURCE_DIR;
    public static File PHOTO_DIR;
    public static File SHARE_DIR;

    public static File CACHE_DIR;

    /**
     * Created eagerly at class load, so init normally reuses this object rather than building a
     * new one.
     */
    private static ImageDirectory _instance = new ImageDirectory();

    /**
     * Safe to call more than once: each call rebuilds the same paths, and mkdirs() on a directory
     * that already exists creates nothing.
     */
    public static ImageDirectory init(Context c) {
        if(_instance == null) {
            _instance = new ImageDirectory();
        }
        _instance.buildDirectory(c);
        return _instance;
    }
    private ImageDirectory() {
    }

    /**
     * Each path is the files directory plus a relative name. For example, "my/events" resolves to
     * getFilesDir()/my/events.
     */
    public void buildDirectory(Context c) {
        File f = c.getFilesDir();

        DOWNLOAD = new File(f, "download");
        DOWNLOAD.mkdirs();
        LogUtil.d(DOWNLOAD.getAbsolutePath());

        EVENT_DIR = new File(f, "events");
        EVENT_DIR.mkdirs();
        LogUtil.d(EVENT_DIR.getAbsolutePath());

        // mkdirs() also creates the intermediate "my" folder, so the my/... entries below need no
        // separate step for their parent.
        MY_EVENT_DIR = new File(f, "my/events");
        MY_EVENT_DIR.mkdirs();
        LogUtil.d(MY_EVENT_DIR.getAbsolutePath());

        MY_INTERESTED_DIR = new File(f, "my/interests");
        MY_INTERESTED_DIR.mkdirs();
        LogUtil.d(MY_INTERESTED_DIR.getAbsolutePath());

        MY_ALBUM_CACHE_DIR = new File(f, "my/album_cache");
        MY_ALBUM_CACHE_DIR.mkdirs();
        LogUtil.d(MY_ALBUM_CACHE_DIR.getAbsolutePath());

        MY_CAMERA_CACHE_DIR = new File(f, "my/camera_cache");
        MY_CAMERA_CACHE_DIR.mkdirs();
        LogUtil.d(MY_CAMERA_CACHE_DIR.getAbsolutePath());

        PEOPLE_THUMB_DIR = new File(f, "my/human/thumb");
        PEOPLE_THUMB_DIR.mkdirs();
        LogUtil.d(PEOPLE_THUMB_DIR.getAbsolutePath());

        PEOPLE_SOURCE_DIR = new File(f, "my/human/source");
        PEOPLE_SOURCE_DIR.mkdirs();
        LogUtil.d(PEOPLE_SOURCE_DIR.getAbsolutePath());

        // Made before its parent "player", which works because mkdirs() creates missing parents.
        // Reordering these two blocks changes nothing.
        TEMP_PHOTO_CUT = new File(f, "player/cut");
        TEMP_PHOTO_CUT.mkdirs();
        LogUtil.d(TEMP_PHOTO_CUT.getAbsolutePath());

        TEMP_PHOTO_DIR = new File(f, "player");
        TEMP_PHOTO_DIR.mkdirs();
        LogUtil.d(TEMP_PHOTO_DIR.getAbsolutePath());

        TEMP_COVER_DIR = new File(f, "cover");
        TEMP_COVER_DIR.mkdirs();
        LogUtil.d(TEMP_COVER_DIR.getAbsolutePath());

        COVER_POOL_DIR = new File(f, "all_cover");
        COVER_POOL_DIR.mkdirs();
        LogUtil.d(COVER_POOL_DIR.getAbsolutePath());

        PHOTO_DIR = new File(f, "photoWall");
        PHOTO_DIR.mkdirs();
        LogUtil.d(PHOTO_DIR.getAbsolutePath());

        SHARE_DIR = new File(f, "share");
        SHARE_DIR.mkdirs();
        LogUtil.d(SHARE_DIR.getAbsolutePath());

        // Not made with mkdirs() and not placed under the files directory; it points straight at
        // the Context's own cache directory.
        CACHE_DIR = c.getCacheDir();
        LogUtil.d(CACHE_DIR.getAbsolutePath());
    }
}
