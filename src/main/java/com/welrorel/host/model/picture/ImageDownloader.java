/*
 * A PureMVC mediator offering blocking HTTP downloads of a URL into a target file through xUtils.
 * The overloads default to a 20000 ms connect timeout and no progress listener, and all of them
 * reach the four-argument download. Each attempt saves into a cache file; the DownloadCallback
 * copies it to the target on success while the calling thread polls the callback until a terminal
 * event. Up to two attempts are made.
 */
package com.welrorel.host.model.picture;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.melnedor.ThreadHelper;

import java.io.File;
import java.util.Locale;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.Callback;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ImageDownloader extends Mediator {
    public static final String NAME = "ImageDownloader";

    public static void register() {
        if (!MyFacade.get().hasMediator(NAME))
            MyFacade.get().registerMediator(new ImageDownloader());
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Unlike PlayerGPS.get, this does not register, so register() has to be called first.
     */
    public static ImageDownloader get() {
        return (ImageDownloader) MyFacade.get().retrieveMediator(NAME);
    }

    public ImageDownloader() {
        super(NAME, null);
    }

    @Override
    public void handleNotification(INotification notification) {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
        };
    }

    @Override
    public void onRegister() {
    }

    @Override
    public void onRemove() {
    }

    public boolean download(String picUrl, File file) {
        return download(picUrl, file, 20000);
    }

    public boolean download(String picUrl, File file, int timeout) {
        return download(picUrl, file, timeout, null);
    }

    public boolean download(String picUrl, File file, OnProgressChangeListener listener) {
        return download(picUrl, file, 20000, listener);
    }

    public boolean download(String picUrl, File file, int timeout, OnProgressChangeListener listener) {
        boolean bOk = false;
        // Deleting the old target first means a failed download leaves no file at that path.
        if (file.exists()) {
            file.delete();
        }
        // Named from the current milliseconds, and the same params are reused for both attempts,
        // so a retry writes to the same cache file.
        File cacheFile = new File(ImageDirectory.CACHE_DIR, String.valueOf(System.currentTimeMillis()));
        RequestParams params = new RequestParams(picUrl);
        params.setSaveFilePath(cacheFile.getAbsolutePath());
        params.setConnectTimeout(timeout);
        // No cached response, no renaming and no resume, so each attempt starts the download from
        // scratch.
        params.setCacheMaxAge(0);
        params.setAutoRename(false);
        params.setAutoResume(false);
        // Returns true as soon as one of the two attempts succeeds, and false after two failures.
        for (int count = 0; count < 2; count++) {
            // A fresh callback per attempt so the wait state of a failed attempt is not reused
            Callback.ProgressCallback<File> callback = new DownloadCallback(file, listener);
            x.http().get(params, callback);
            if (((DownloadCallback) callback).waitBySuccess()) {
                bOk = true;
                break;
            }
        }
        return bOk;
    }

    /**
     * _finished is set by onError, onCancelled or onFinished, and _success is set by onSuccess.
     * waitBySuccess reads both from the waiting thread.
     */
    private class DownloadCallback implements Callback.CommonCallback<File>, Callback.ProgressCallback<File> {
        private boolean _finished = false;
        private boolean _success = false;
        private File _path;
        private OnProgressChangeListener _progressListener;

        public DownloadCallback(File f) {
            _path = f;
        }

        public DownloadCallback(File f, OnProgressChangeListener l) {
            _path = f;
            _progressListener = l;
        }

        @Override
        public void onWaiting() {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onLoading(long total, long current, boolean isDownloading) {
            if(_progressListener != null) {
                // The percentage is computed in long before the cast. For example, 512 of 2048
                // bytes gives 25.
                _progressListener.onProgressChange((int)(current * 100 / total));
                LogUtil.v(String.format(Locale.getDefault(), "正在下载文件:(%d / 100)", (int)(current * 100 / total)));
            }
            else {
                LogUtil.v(String.format(Locale.getDefault(), "正在下载文件:(%d-%d)", total, current));
            }
        }

        @Override
        public void onSuccess(File result) {
            _success = true;
            // The file is copied rather than moved, so the cache file stays in CACHE_DIR.
            FileUtil.copy(result.getAbsolutePath(), _path.getAbsolutePath());
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            _success = false;
            _finished = true;
            LogUtil.e("onError...");
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            _success = false;
            _finished = true;
            LogUtil.e("onCancelled...");
        }

        @Override
        public void onFinished() {
            _finished = true;
        }

        /**
         * Sleeps in 100 ms steps until a terminal callback arrives, then reports whether onSuccess
         * ran.
         */
        public boolean waitBySuccess() {
            while (!_finished) {
                ThreadHelper.sleep(100);
            }
            return _success;
        }
    }

    public interface OnProgressChangeListener {
        void onProgressChange(int percent);
    }
}
