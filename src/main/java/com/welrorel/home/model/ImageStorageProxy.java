/*
 * Maps image URLs and local paths to cache files named by an MD5 hash, and starts a download
 * through ImageDownloadHelper when the cached file is missing. Server image keys become full URLs
 * by prefixing the base from SettingProxy and adding a size suffix, and the File returned is where
 * the image will land, so it may not exist yet. Local album thumbnails are queued and built by one
 * background worker, with the queue and two sets guarded by the queue's lock. The proxy is one
 * shared instance in MyFacade, and get(...) sets the subdirectory that getFile uses for every
 * caller.
 */
package com.welrorel.home.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.melnedor.DeviceHelper;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class ImageStorageProxy extends Proxy {

    public static final String NAME = "ImageStorageProxy";

    /**
     * Subdirectory names under ImageDirectory.DOWNLOAD that can be passed to get(String) to choose
     * where getFile puts its files.
     */
    public static final String DIR_URL = "DIR_URL";
    public static final String DIR_LOCAL_ALBUM_THUMB = "DIR_LOCAL_ALBUM_THUMB";


    /**
     * Group tags passed to ImageDownloadHelper.downLoad along with each download.
     */
    public static final String GROUP_USER_PHOTO = "GROUP_USER_PHOTO";
    public static final String GROUP_FACE_BOOK = "GROUP_FACE_BOOK";
    public static final String GROUP_PREVIEW = "GROUP_PREVIEW";
    public static final String GROUP_MESSAGE_PHOTO = "GROUP_MESSAGE_PHOTO";
    public static final String GROUP_PHOTO_WALL = "GROUP_PHOTO_WALL";

    /**
     * Registers a new instance without checking for an existing one; get() checks hasProxy first.
     */
    public static void register() {
        MyFacade.get().registerProxy(new ImageStorageProxy());
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }
    /**
     * Subdirectory read by getFile; it is state of the shared instance, so a later get or
     * get(dirName) call changes it for anyone holding a reference.
     */
    private String DirName = DIR_URL;
    /**
     * Registers lazily and resets DirName to DIR_URL on every call, undoing any earlier
     * get(dirName).
     */
    public static ImageStorageProxy get() {
        if (!MyFacade.get().hasProxy(NAME)) {
            register();
        }
        ImageStorageProxy t = (ImageStorageProxy) MyFacade.get().retrieveProxy(NAME);
        t.DirName=DIR_URL;
        return t;
    }
    public static ImageStorageProxy get(String dirName) {
        if (!MyFacade.get().hasProxy(NAME)) {
            register();
        }
        ImageStorageProxy t = (ImageStorageProxy) MyFacade.get().retrieveProxy(NAME);
        t.DirName=dirName;
        return t;
    }

    public ImageStorageProxy() {
        super(NAME);

    }

    @Override
    public void onRegister() {
        // Registers SettingProxy so getImageUrlBase works once this proxy is in use.
        SettingProxy.register();
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }


    public enum ImageSize {
        SMALL, LARGE
    }

    /**
     * Builds base + key + size suffix, e.g. base "B" and key "k" give "Bk/small.jpg" for SMALL and
     * "Bk/large.jpg" for LARGE.
     */
    public String getUrlBySize(String url, ImageSize imageSize) {
        SettingProxy.register();
        SettingProxy setting =  SettingProxy.get();
        String urlBase = setting.getImageUrlBase();
        switch (imageSize) {
            case SMALL:
                url = urlBase + url + "/small.jpg";
                break;
            case LARGE:
                url = urlBase + url + "/large.jpg";
                break;
        }
        return url;
    }

    /**
     * Returns null for null or empty input; otherwise creates DOWNLOAD/DirName if needed and names
     * the file after the MD5 of the input, so the same input and DirName always give the same file
     * and its existence works as a cache hit.
     */
    public File getFile(String urlOrPath) {
        File obj = null;
        if (urlOrPath == null || urlOrPath.isEmpty()) {
            obj = null;
        } else {
            File dir = new File(ImageDirectory.DOWNLOAD, DirName);
            dir.mkdirs();
            obj = new File(dir, CommonUtils.generateMD5(urlOrPath) + ".jpg");
        }
        return obj;
    }

    /**
     * 获取用户头像，若没有则自动下载并通知更新
     */
    public File getUserPhotoAndAutoDownload(String urlOrPath, String notify, ImageSize imageSize) {
        return getUserPhotoAndAutoDownload(urlOrPath, notify, imageSize, null);
    }

    /**
     * 获取用户头像，若没有则自动下载并通知更新
     */
    public File getUserPhotoAndAutoDownload(String urlOrPath, ImageSize imageSize, ImageDownloadHelper.OnDownloadFinishListener listener) {
        return getUserPhotoAndAutoDownload(urlOrPath, null, imageSize, listener);
    }

    /**
     * 获取用户头像，若没有则自动下载并通知更新
     */
    public File getUserPhotoAndAutoDownload(String urlOrPath, String notify, ImageSize imageSize, ImageDownloadHelper.OnDownloadFinishListener listener) {
        // User photos ignore DirName: SMALL goes to PEOPLE_THUMB_DIR and LARGE to
        // PEOPLE_SOURCE_DIR, named by Encrypt.md5 of the sized URL. The download starts only when
        // the file is missing, and the File is returned at once, before the download finishes.
        File result = null;
        if (urlOrPath == null || urlOrPath.isEmpty()) {
            result = null;
        } else {
            String urlBySize = getUrlBySize(urlOrPath, imageSize);
            File dir;
            if (imageSize == ImageSize.SMALL) {
                dir = ImageDirectory.PEOPLE_THUMB_DIR;
            } else {
                dir = ImageDirectory.PEOPLE_SOURCE_DIR;
            }
            result = new File(dir, Encrypt.md5(urlBySize) + ".jpg");
            if (!result.exists()) {
                ImageDownloadHelper.getInstance().downLoad(urlBySize, result, notify, GROUP_USER_PHOTO, listener);
            }
        }
        return result;
    }

    /**
     * Same path rule as getUserPhotoAndAutoDownload but never downloads, so callers can check or
     * fetch the file themselves.
     */
    public File getUserPhotoFile(String urlOrPath, ImageSize imageSize) {
        File result = null;
        if (urlOrPath == null || urlOrPath.isEmpty()) {
            result = null;
        } else {
            String urlBySize = getUrlBySize(urlOrPath, imageSize);
            File dir;
            if (imageSize == ImageSize.SMALL) {
                dir = ImageDirectory.PEOPLE_THUMB_DIR;
            } else {
                dir = ImageDirectory.PEOPLE_SOURCE_DIR;
            }
            result = new File(dir, Encrypt.md5(urlBySize) + ".jpg");
        }
        return result;
    }

    /**
     * Hashes the raw URL with no size suffix through getFile, so the current DirName decides the
     * folder; downloads with no notification and no listener.
     */
    public File getFacebookUrlFile(String urlOrPath) {
        File result = null;

        if (urlOrPath == null || urlOrPath.isEmpty()) {
            result = null;
        } else {
            result = getFile(urlOrPath);
            if (result != null && !result.exists()) {
                ImageDownloadHelper.getInstance().downLoad(urlOrPath, result, null, GROUP_FACE_BOOK,null);
            }
        }

        return result;
    }

    /**
     * Same as getFacebookUrlFile but passes the caller's notification name to the download.
     */
    public File getFacebookUrlFileAndAutoDownload(String urlOrPath, String notify) {
        File result = null;

        if (urlOrPath == null || urlOrPath.isEmpty()) {
            result = null;
        } else {
            result = getFile(urlOrPath);
            if (result != null && !result.exists()) {
                ImageDownloadHelper.getInstance().downLoad(urlOrPath, result, notify, GROUP_FACE_BOOK,null);
            }
        }

        return result;
    }
    /**
     * Same file rule, reporting completion to the listener instead of a notification.
     */
    public File getFacebookUrlFileAndAutoDownload(String urlOrPath, ImageDownloadHelper.OnDownloadFinishListener listener) {
        File result = null;

        if (urlOrPath == null || urlOrPath.isEmpty()) {
            result = null;
        } else {
            result = getFile(urlOrPath);
            if (result != null && !result.exists()) {
                ImageDownloadHelper.getInstance().downLoad(urlOrPath, result, null, GROUP_FACE_BOOK,listener);
            }
        }

        return result;
    }
    /**
     * Sizes the key before hashing, so SMALL and LARGE of one key map to different files in the
     * DirName folder; the group is chosen by the caller.
     */
    public File getUrlFileAndAutoDownload(String urlOrPath, String notify, ImageSize size, String group) {
        File result = null;
        if (urlOrPath == null || urlOrPath.isEmpty()) {
            result = null;
        } else {
            String file_url = getUrlBySize(urlOrPath, size);
            result = getFile(file_url);
            if (result != null && !result.exists()) {
                ImageDownloadHelper.getInstance().downLoad(file_url, result, notify, group,null);
            }
        }

        return result;
    }


    /**
     * Gives the same file as getUrlFileAndAutoDownload for the same key and size, without starting
     * a download.
     */
    public File getFile(String urlOrPath, ImageSize imageSize) {

        File obj = null;
        if (urlOrPath == null || urlOrPath.isEmpty()) {
            obj = null;
        } else {

            urlOrPath = getUrlBySize(urlOrPath, imageSize);

            obj = getFile(urlOrPath);
        }
        return obj;

    }

    /**
     * Does nothing when the URL is empty, the file is null or the file already exists.
     */
    public void downloadAndSendNotification(String url, File file, String notification, String group) {

        if (url != null && !url.isEmpty() && file != null && !file.exists()) {
            ImageDownloadHelper.getInstance().downLoad(url, file, notification, group,null);
        }

    }


    /**
     * errorImages holds paths whose first decode failed; creatingPath holds paths being worked on;
     * the queue holds pending tasks and is also the lock for all three and for
     * thumbnailCreateThread.
     */
    private HashSet<String> errorImages = new HashSet<>();// 出现错误的path, 错误照片不会再显示缩略图
    private HashSet<String> creatingPath = new HashSet<>();
    private Queue<ThumbnailCase> creatingThumbnail = new LinkedList<>();

    /**
     * The cache key joins id, path, modify date and rotation degree, e.g. id 7, path "/a.jpg",
     * date "d", degree 90 give "7/a.jpgd90", so editing or rotating a photo yields a new thumbnail
     * file.
     */
    public File getThumbnailFileAndAutoCreate(String path, int id, String modifyDate) {
        File obj = null;

        if (path == null || path.isEmpty()) {
            obj = null;
        } else {
            String filename = id + path
                    + (modifyDate == null ? "" : modifyDate)
                    + AlbumProxy.get().getDegree(path);
            obj = getFile(filename);
            if (obj != null && !obj.exists()) {
                // 添加生成任务
                synchronized (creatingThumbnail) {
                // Only the path that starts a new worker is added to creatingPath; while a worker
                // is running, each call with a missing file queues another task, and the worker
                // skips tasks whose file exists by then.
                boolean b = creatingPath.contains(path);
                if (!b) {
                    creatingThumbnail.offer(new ThumbnailCase(path, obj));
                    // The queue, the sets and the thread field share the queue's lock, so the
                    // worker cannot exit unseen after this task is offered.
                    if (thumbnailCreateThread == null) {
                        creatingPath.add(path);
                        thumbnailCreateThread = new Thread(thumbnailCreateRunnable);// 新建的thread有可能create
                        // overlap的错误
                        thumbnailCreateThread.start();
                    }

                }
                }
            }
        }

        return obj;
    }

    /**
     * Reads under the queue's lock because the worker adds to errorImages from its own thread.
     */
    public boolean isErrorImage(String path) {
        boolean b;
        synchronized (creatingThumbnail) {
            b = errorImages.contains(path);
        }
        return b;
    }

    /**
     * Null whenever no worker is running; set and cleared only while holding the queue's lock.
     */
    private Thread thumbnailCreateThread;
    private Runnable thumbnailCreateRunnable = new Runnable() {

        @Override
        public void run() {
            // Polls and, on an empty queue, clears the thread field inside one lock, so a caller
            // offering a task either has it picked up here or sees null and starts a new worker.
            while (true) {
                ThumbnailCase case1;
                synchronized (creatingThumbnail) {
                    case1 = creatingThumbnail.poll();
                    if (case1 == null) {
                        thumbnailCreateThread = null;
                        break;
                    }
                }
                // A task whose file already exists is skipped, which handles repeated tasks for
                // the same thumbnail.
                if (!case1.file.exists()) {
                    ThumbnailCase tc = case1;
                    // Thumbnail bound is a quarter of the screen width, e.g. 1080 pixels gives 270
                    // by 270.
                    final int dest = DeviceHelper.SCREEN_WIDTH_PIXELS / 4;
                    Bitmap bm = CommonUtils.getBitmapByWidth(
                            tc.path, dest, dest);
                    boolean isErrorImage = false;
                    // When the first decode returns null, the path is marked as an error image and
                    // decoded again with the second mode.
                    if (bm == null) {

                        isErrorImage = true;
                        synchronized (creatingThumbnail) {
                            errorImages.add(tc.path);
                        }
                        bm = CommonUtils
                                .getBitmapByWidthMode2(tc.path, dest, dest);
                    }

                    if (bm != null) {

                        // Saved as JPEG at quality 75, then the bitmap is recycled to free its
                        // pixels at once.
                        CommonUtils.saveBitmapSDCard(bm, tc.file, 75);
                        bm.recycle();

                        // Only thumbnails from the fallback decode refresh the album, at most once
                        // per 1000 ms; fallbacks finishing at 0, 400 and 1200 ms notify at 0 and
                        // 1200.
                        if (isErrorImage) {
                            long timespan = System.currentTimeMillis()
                                    - lastRefreshTime;
                            if (timespan >= 1000) {
                                lastRefreshTime = System.currentTimeMillis();
                                MyFacade.get().sendUINotification(
                                        "ALBUM_SELECTED_REFRESH", true);// delay, 不要每个item每次click后都刷新
                            }
                        }
                    }

                }
                // The path leaves creatingPath whether or not a bitmap was produced.
                synchronized (creatingThumbnail) {
                    creatingPath.remove(case1.path);
                }

            }

        }
    };
    /**
     * Time of the last ALBUM_SELECTED_REFRESH; read and written only by the worker.
     */
    private long lastRefreshTime = 0;

    private class ThumbnailCase {
        String path;
        File file;

        public ThumbnailCase(String path, File file) {
            this.path = path;
            this.file = file;
        }
    }

    /**
     * Adds the image at path to MediaStore, titled with the MD5 of path plus the current time so
     * repeated saves get distinct titles, then asks for a media scan. Returns false for a null
     * path, a null insert result or FileNotFoundException; an IllegalArgumentException from
     * getFilePathByContentResolver reaches the caller.
     */
    public boolean saveFile(String path) {
        boolean result = false;
        if (path == null) {
            result = false;
        } else {
            try {
                String md5 = CommonUtils.generateMD5(path + System.currentTimeMillis());
                String url = MediaStore.Images.Media.insertImage(x.app().getContentResolver(), path, md5, null);
                if (url == null) {
                    return false;
                }
                String filePath = getFilePathByContentResolver(MyFacade.getContext(), Uri.parse(url));
                MediaScannerConnection.scanFile(MyFacade.getContext(), new String[]{md5},
                        new String[]{"image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

                x.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
                result = true;
            }catch(FileNotFoundException e){
                LogUtil.e(e.getMessage());
            }
        }

        return result;
    }

    /**
     * Returns null for a null Uri and throws when the query gives no cursor. The DATA column is
     * read only when exactly one row comes back, otherwise null, and the cursor is closed in every
     * case.
     */
    public static String getFilePathByContentResolver(Context context, Uri uri) {
        if (null == uri) {
            return null;
        }
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        String filePath = null;
        if (c == null) {
            throw new IllegalArgumentException(
                    "Query on " + uri + " returns null result.");
        }
        try {
            if ((c.getCount() != 1) || !c.moveToFirst()) {
            } else {
                filePath = c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } finally {
            c.close();
        }
        return filePath;
    }

}
