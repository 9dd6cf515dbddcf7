/*
 * Downloads image files through ImageDownloader one at a time per named group, merging duplicate
 * URLs while they are pending. downLoad queues a task under its group and calls start, which runs
 * the group's next task on a fresh HandlerThread. When a task finishes it frees its group and URL
 * and calls start again, so the group's queue drains in order. Results go to an optional listener
 * and, when a notification name is registered for the URL, to a UI notification with a success
 * flag. The shared maps and sets are guarded by this instance's monitor.
 */
package com.welrorel.home.model;

import android.os.Handler;
import android.os.HandlerThread;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.picture.ImageDownloader;
import com.melnedor.ThreadHelper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

public class ImageDownloadHelper {
    public interface OnDownloadFinishListener {
        void onDownLoadFinish(File file, boolean successful);
    }

    private class ImageDownloadCase implements Runnable {
        File file;
        String url;
        String groupName;
        Handler handler;
        OnDownloadFinishListener onDownloadFinishListener;

        public ImageDownloadCase(String groupName, String url, File file, OnDownloadFinishListener onDownloadFinishListener) {
            this.groupName = groupName;
            this.url = url;
            this.file = file;
            this.onDownloadFinishListener = onDownloadFinishListener;
        }

        @Override
        public void run() {
            // Success needs both a true return and the file present on disk; anything else counts
            // as a failure.
            boolean flag = ImageDownloader.get().download(url, file);
            if (flag && file.exists()) {
                synchronized (ImageDownloadHelper.this) {
                    // A success clears the URL's failure count, so any later failures count up
                    // again from 1.
                    if (failureMap.containsKey(url)) failureMap.remove(url);
                    if (notificationMap.containsKey(url)) {
                        // Each registered notification is sent once and then forgotten.
                        MyFacade.get().sendUINotification(notificationMap.get(url), true);
                        notificationMap.remove(url);
                    }
                }
                if (onDownloadFinishListener != null) onDownloadFinishListener.onDownLoadFinish(file, true);
            } else {
                int failures;
                synchronized (ImageDownloadHelper.this) {
                    // Example: the first failure stores 1 and the next stores 2; the count is read
                    // inside the lock so the check below sees this task's value.
                    if (failureMap.containsKey(url))
                        failureMap.put(url, failureMap.get(url) + 1);
                    else
                        failureMap.put(url, 1);
                    failures = failureMap.get(url);
                }

                // failures are only reported while the url has failed fewer than 10 times
                if (failures < 10) {
                    // The one-second pause runs while the group is still marked busy, so the
                    // group's next queued task waits for it.
                    ThreadHelper.sleep(1000);
                    synchronized (ImageDownloadHelper.this) {
                        if (notificationMap.containsKey(url)) {
                            MyFacade.get().sendUINotification(notificationMap.get(url), false);
                            notificationMap.remove(url);
                        }
                    }

                    if (onDownloadFinishListener != null) onDownloadFinishListener.onDownLoadFinish(file, false);
                }
            }

            synchronized (ImageDownloadHelper.this) {
                // Clearing the URL means a later downLoad of the same URL queues a fresh attempt
                // instead of being merged.
                downloadingName.remove(groupName);
                downloadingUrl.remove(url);
            }

            handler.removeCallbacks(this);
            // Quitting the looper ends this task's HandlerThread; start creates a new thread for
            // each task.
            handler.getLooper().quit();
            // Chains to the next queued task in the same group, if there is one.
            start(groupName);
        }
    }


    private static ImageDownloadHelper singleton = null;

    public static ImageDownloadHelper getInstance() {
        // ImageDownloader is registered each time this check finds no instance, before one is
        // created under the class lock.
        if (singleton == null) {
            ImageDownloader.register();
            synchronized (ImageDownloadHelper.class) {
                if (singleton == null) {
                    singleton = new ImageDownloadHelper();
                }
            }
        }
        return singleton;
    }


    /**
     * Holds URLs that are queued or running, in any group; a URL pending in group A is merged
     * rather than queued again in group B.
     */
    private HashSet<String> downloadingUrl;
    /**
     * Groups that currently have a task running; start skips these.
     */
    private HashSet<String> downloadingName;
    private HashMap<String, Queue<ImageDownloadCase>> downloadMap;
    /**
     * Maps a URL to the UI notification name sent once when that URL's download ends.
     */
    private HashMap<String, String> notificationMap;
    private HashMap<String, Integer> failureMap;

    public ImageDownloadHelper() {
        downloadingUrl = new HashSet<String>();
        downloadingName = new HashSet<String>();
        downloadMap = new HashMap<String, Queue<ImageDownloadCase>>();
        notificationMap = new HashMap<String, String>();
        failureMap = new HashMap<String, Integer>();
    }


    /**
     * Example: two calls with URL u in group g before u finishes queue one task. The second call
     * only adds its notification name if u has none yet, and its file and listener are not used.
     */
    public synchronized void downLoad(String url, File file, String notification, String name, OnDownloadFinishListener onDownloadFinishListener) {
        Queue<ImageDownloadCase> queue;
        if (downloadMap.containsKey(name)) {
            queue = downloadMap.get(name);
        } else {
            queue = new LinkedList<ImageDownloadCase>();
            downloadMap.put(name, queue);
        }
        if (!downloadingUrl.contains(url)) {
            downloadingUrl.add(url);
            if (notification != null) notificationMap.put(url, notification);
            queue.offer(new ImageDownloadCase(name, url, file, onDownloadFinishListener));
            start(name);
        } else {
            if (notification != null && !notificationMap.containsKey(url))
                notificationMap.put(url, notification);
        }
    }

    // runs at most one download per group at a time, each on its own handler thread
    private synchronized void start(String name) {
        if (downloadMap.containsKey(name) && !downloadingName.contains(name) && !downloadMap.get(name).isEmpty()) {
            downloadingName.add(name);
            ImageDownloadCase task = downloadMap.get(name).poll();
            HandlerThread handlerThread = new HandlerThread(name);
            handlerThread.start();
            // The handler is stored on the task so that run can remove its callbacks and quit this
            // looper when it is done.
            task.handler = new Handler(handlerThread.getLooper());
            task.handler.post(task);
        }
    }
}
