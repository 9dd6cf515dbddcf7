/*
 * Makes small JPEG map thumbnails for coordinates by moving one shared map and taking screenshots,
 * one job at a time. getMapFile returns the file at once and queues a job unless the file exists
 * or is already queued. snapShot starts the chain when it is idle, next moves the camera and asks
 * for a screenshot after 500 ms, and the listener retries, saves the thumbnail and calls next
 * again. init must supply the map before any request, and UI_MAP_SNAPSHOT_SUCCESS is sent after
 * each saved job.
 */
package com.welrorel.chat.locationSend;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.LatLng;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.LocalDisplay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;

public class MapSnapshotHelper extends Proxy {
    private static final String NAME = "MapSnapshotHelper";
    public static final String UI_MAP_SNAPSHOT_SUCCESS = "UI_MAP_SNAPSHOT_SUCCESS";
    public static final String DirName = "MapSnapshot";
    private AMap aMap;

    /**
     * Pending jobs; runningLL holds the one the map currently shows.
     */
    private Queue<SnapshotCommon> queue = new LinkedList<>();

    private SnapshotCommon runningLL;
    /**
     * True from the first queued job until next finds the queue empty, so snapShot starts only one
     * chain.
     */
    private boolean threadRunning = false;
    /**
     * Absolute paths of files that are queued or in progress, used to skip duplicate requests.
     */
    private HashSet<String> runningSet = new HashSet<>();

    private int tryCount;

    public static void register() {
        MyFacade.get().registerProxy(new MapSnapshotHelper());
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Registers the proxy on first use, so callers never have to call register first.
     */
    public static MapSnapshotHelper get() {
        if (!MyFacade.get().hasProxy(NAME)) {
            register();
        }
        return (MapSnapshotHelper) MyFacade.get().retrieveProxy(NAME);
    }

    private AMap.OnMapScreenShotListener screenShotListener = new AMap.OnMapScreenShotListener() {
        @Override
        public void onMapScreenShot(Bitmap bitmap) {

        }

        @Override
        public void onMapScreenShot(Bitmap bitmap, int i) {
            // The first callback of each job counts as a failure because tryCount is still 0, so
            // each job's screenshot is taken again 1 s later. A retry also needs zoom 15. Failures
            // are retried while tryCount is 0 to 4, which makes five retries; on the sixth failure
            // the job goes back to the end of the queue and the next one starts.
            if ((i == 0 || bitmap == null ||
                    tryCount == 0 ||
                    aMap.getCameraPosition().zoom != 15)) { //fail, try it again
                if (tryCount++ < 5) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                LogUtil.e(e.getMessage(), e);
                            }
                            aMap.getMapScreenShot(screenShotListener);
                        }
                    }).start();
                } else {
                    queue.offer(runningLL);
                    next();
                }
            } else {
                // next() replaces runningLL, so keep the target file of this snapshot
                File targetFile = runningLL.file;
                runningSet.remove(targetFile.getAbsolutePath());
                next();
                // The screenshot is cropped and scaled to 180 by 90 dp, converted to pixels.
                int width = LocalDisplay.dp2px(180);
                int height = LocalDisplay.dp2px(90);

                Bitmap b = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                //bitmap should be recycled already
                bitmap.recycle();
                try {
                    FileOutputStream out = new FileOutputStream(targetFile);
                    // Writes JPEG at quality 60 over the target file; an IOException is only
                    // logged, and the notification is still sent.
                    b.compress(Bitmap.CompressFormat.JPEG, 60, out);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    LogUtil.e(e.getMessage());
                }
                b.recycle();
                MyFacade.get().sendUINotification(UI_MAP_SNAPSHOT_SUCCESS);
            }
        }
    };

    /**
     * Must run before getMapFile; it turns off the zoom controls and the location layer and zooms
     * to 15.
     */
    public void init(MapView mapView) {
        aMap = mapView.getMap();
        UiSettings settings = aMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        aMap.setMyLocationEnabled(false);
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
    }

    public MapSnapshotHelper() {
        super(NAME, null);
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        queue.clear();
        super.onRemove();
    }

    public File getMapFile(LatLng latLng) {
        // The file name is the coordinates' decimal text. For example, 31.2 and 121.5 give
        // 31.2,121.5.jpg in the MapSnapshot folder, and the file is returned while it is still
        // being made.
        String key = String.valueOf(latLng.latitude) + "," + String.valueOf(latLng.longitude);
        File dir = new File(ImageDirectory.DOWNLOAD, DirName);
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File file = new File(dir, key + ".jpg");
        if (!file.exists() && !runningSet.contains(file.getAbsolutePath())) {
            runningSet.add(file.getAbsolutePath());
            snapShot(new SnapshotCommon(latLng, file));
        }
        return file;
    }

    private void snapShot(SnapshotCommon snapshotCommon) {
        queue.offer(snapshotCommon);
        if (!threadRunning) {
            threadRunning = true;
            next();
        }
    }

    private void next() {
        if (!queue.isEmpty()) {
            runningLL = queue.poll();
            tryCount = 0;
            // Zoom 15 matches what the listener checks before it accepts a screenshot, and the 500
            // ms delay lets the moved map settle first.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(runningLL.latLng.latitude,
                            runningLL.latLng.longitude, false),
                    15));
            ThreadHelper.runDelay(500, new Runnable() {
                @Override
                public void run() {
                    aMap.getMapScreenShot(screenShotListener);
                }
            });
        } else {
            threadRunning = false;
        }
    }

    /**
     * One queued job: the point to show and the file to write.
     */
    private class SnapshotCommon {
        public SnapshotCommon(LatLng latLng, File file) {
            this.latLng = latLng;
            this.file = file;
        }

        LatLng latLng;
        File file;
    }
}
