/*
 * Manages an on-disk store of APNG frames and a background pool that loads finished frames into
 * the image loader's memory cache. Files sit under the app's private "apng" directory, one folder
 * per package name and key, holding the copied .apng file, preview images and numbered frame files
 * with P, S and D prefixes. Frames are written as S files and renamed to D once complete. cache()
 * queues frame indices, and the first call starts ten worker threads that poll the queue forever,
 * decode each D file and store it under getCacheKey. setContext must be called before any path
 * method runs.
 */
package com.github.lorronix.apngview.assist;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import ar.com.hjg.pngj.PngReaderApng;
import ar.com.hjg.pngj.chunks.PngChunk;
import ar.com.hjg.pngj.chunks.PngChunkACTL;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class MyApngHelper {

    public static String TAG = "AFS";
    public static HashMap<String, String> imageUriKeyMap = new HashMap<String, String>();
    public static HashMap<String, String> imageUriPackageNameMap = new HashMap<String, String>();

    private static Context context;
    private static MyApngHelper singleton;
    private static DisplayImageOptions displayImageOptions;
    private PngImageLoader imageLoader;
    private Queue<ApngCase> queue;
    private boolean threadRunning;
    /**
     * Absolute paths being decoded right now by loadImageSync; worker threads skip a D file whose
     * path is in this set.
     */
    private HashSet<String> loadingFile;
    /**
     * Entries have the form key_index, the same string that cache() looks up and getApngCase
     * removes.
     */
    private HashSet<String> apngCaseSet;
    /**
     * Nesting counter: each pauseInitApngs needs a matching continueInitApngs before isInitPausing
     * returns false again.
     */
    private int initPauseCount;

    public static Context getContext() {
        return MyApngHelper.context;
    }

    public static void setContext(Context context) {
        MyApngHelper.context = context;
    }

    static {
        // The loader's own memory caching is off and disk caching is on; workers put decoded
        // frames into the memory cache themselves under getCacheKey, so lookups must use that key
        // rather than the file URI.
        MyApngHelper.displayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();
    }

    public MyApngHelper() {
        this.imageLoader = PngImageLoader.getInstance();
        this.queue = new LinkedList<ApngCase>();
        this.threadRunning = false;
        this.loadingFile = new HashSet<String>();
        this.apngCaseSet = new HashSet<String>();
        this.initPauseCount = 0;
    }

    /**
     * Double-checked creation takes the class lock only while no instance exists yet.
     */
    public static MyApngHelper getInstance() {
        if (MyApngHelper.singleton == null) {
            synchronized (MyApngHelper.class) {
                if (MyApngHelper.singleton == null) {
                    MyApngHelper.singleton = new MyApngHelper();
                }
            }
        }
        return MyApngHelper.singleton;
    }

    public File getDir(final String packageName, final String key) {
        // Mode 0 is the private mode, and getDir creates the "apng" directory if needed. mkdirs
        // then builds packageName/key beneath it, so the file helpers below get no folder only
        // when creation failed.
        final File root = MyApngHelper.context.getDir("apng", 0);
        final File file = new File(root, packageName + "/" + key);
        file.mkdirs();
        return file;
    }

    public File getDir(final String packageName) {
        final File root = MyApngHelper.context.getDir("apng", 0);
        final File file = new File(root, packageName);
        file.mkdirs();
        return file;
    }

    public boolean isPreparedDone(final String packageName, final String key, final int count) {
        // Returns true only when P0 through P(count-1) all exist; a count of 0 or less skips the
        // loop and gives true.
        for (int i = 0; i < count; ++i) {
            final File file = this.getPrepareFile(packageName, key, i);
            if (file == null || !file.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same check as isPreparedDone, but over the D files that saveBitmap completes.
     */
    public boolean isSavedDone(final String packageName, final String key, final int count) {
        for (int i = 0; i < count; ++i) {
            final File file = this.getDoneFile(packageName, key, i);
            if (file == null || !file.exists()) {
                return false;
            }
        }
        return true;
    }

    public File getPrepareFile(final String packageName, final String key, final int index) {
        final File root = this.getDir(packageName, key);
        if (root == null || !root.exists()) {
            return null;
        }
        // Index 3 maps to P3 in the package/key folder; getDoneFile and getSavingFile use D and S
        // in the same way.
        final File file = new File(root, "P" + String.valueOf(index));
        return file;
    }

    public File getDoneFile(final String packageName, final String key, final int index) {
        final File root = this.getDir(packageName, key);
        if (root == null || !root.exists()) {
            return null;
        }
        final File file = new File(root, "D" + String.valueOf(index));
        return file;
    }

    public File getSavingFile(final String packageName, final String key, final int index) {
        final File root = this.getDir(packageName, key);
        if (root == null || !root.exists()) {
            return null;
        }
        final File file = new File(root, "S" + String.valueOf(index));
        return file;
    }

    public void saveBitmap(final String packageName, final String key, final int index, final Bitmap bitmap) {
        final File savingFile = this.getSavingFile(packageName, key, index);
        final File doneFile = this.getDoneFile(packageName, key, index);
        // A frame that already has its D file is never rewritten. A null file means the frame
        // folder could not be made.
        if (savingFile == null || doneFile == null || doneFile.exists()) {
            return;
        }
        try {
            final FileOutputStream fos = new FileOutputStream(savingFile);
            // The quality argument is ignored for PNG, which is lossless.
            final boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, (OutputStream)fos);
            fos.flush();
            fos.close();
            // A frame gets its D name only by renaming from the S name after a complete write, so
            // isSavedDone and the doneFile.exists() check above test D files alone.
            if (written) {
                savingFile.renameTo(doneFile);
            }
        }
        catch (Exception e) {
            // Any failure is only logged; the D file is then absent and isSavedDone stays false.
            Log.e("saveBitmapERROR", e.getMessage());
        }
    }

    public String getCacheKey(final String key, final int index) {
        // For key "star" and index 3 this gives "star-3", the memory cache key the workers store
        // under.
        return String.format("%s-%s", key, index);
    }

    private synchronized ApngCase getApngCase() {
        // poll returns null when the queue is empty, which sends the calling worker to sleep.
        ApngCase c = this.queue.poll();
        if (c != null) {
            this.apngCaseSet.remove(c.key + "_" + c.index);
        }
        return c;
    }

    private void startCacheThreads() {
        // This is set inside synchronized cache() before any thread starts, so only the first
        // queued frame spawns the pool.
        this.threadRunning = true;
        // Ten threads are started, and none of them ever leaves its loop.
        for (int i = 0; i < 10; ++i) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        ApngCase c = getApngCase();
                        if (c != null) {
                            final PngImageLoader imageLoader = PngImageLoader.getInstance();
                            final File file = getDoneFile(c.packageName, c.key, c.index);
                            // Frames that are not done yet, or are being decoded by loadImageSync,
                            // are dropped rather than requeued; a later cache() call must queue
                            // them again.
                            if (file == null || loadingFile.contains(file.getAbsolutePath()) || !file.exists()) {
                                continue;
                            }
                            // Decodes synchronously on this worker thread, using disk caching and
                            // no loader memory caching.
                            final Bitmap thumb = imageLoader.loadImageSync(Uri.fromFile(file).toString(), MyApngHelper.displayImageOptions);
                            final MemoryCache mc = imageLoader.getMemoryCache();
                            if (mc == null || thumb == null) {
                                // A frame is discarded with a log line when either the bitmap or
                                // the memory cache is null.
                                Log.d(MyApngHelper.TAG, " bitmap \u6216 memoryCache \u4e3a NULL !  " + c.key + " - " + c.index);
                            }
                            else {
                                mc.put(getCacheKey(c.key, c.index), thumb);
                            }
                        }
                        else {
                            try {
                                // With nothing queued, each worker sleeps 40 ms before polling
                                // again; an interrupt is only logged and the loop goes on.
                                Thread.sleep(40L);
                            }
                            catch (InterruptedException e) {
                                Log.e(MyApngHelper.TAG, "Cache Thread is crash");
                            }
                        }
                    }
                }
            }).start();
        }
    }

    public PngImageLoader getImageLoader() {
        return this.imageLoader;
    }

    public synchronized Bitmap loadImageSync(final File file) {
        final String key = file.getAbsolutePath();
        // Keeping the path in loadingFile for the whole call makes worker threads skip the same
        // file. Because the method is synchronized, only one such load runs at a time on this
        // helper.
        this.loadingFile.add(key);
        final Bitmap bitmap = this.imageLoader.loadImageSync(Uri.fromFile(file).toString(), MyApngHelper.displayImageOptions);
        this.loadingFile.remove(key);
        return bitmap;
    }

    public synchronized void cache(final String packageName, final String key, final int index) {
        final String caseName = key + "_" + index;
        // A new request is queued unless key_index is already in apngCaseSet.
        if (!this.apngCaseSet.contains(caseName)) {
            this.queue.offer(new ApngCase(packageName, key, index));
            if (!this.threadRunning) {
                this.startCacheThreads();
            }
        }
    }

    public File getApngFile(final String packageName, final String key) {
        // A null key gives null; otherwise the result is key.apng in the key's folder, and the
        // file may not exist.
        return (key == null) ? null : new File(this.getDir(packageName, key), key + ".apng");
    }

    public File getApngPreviewFile(final String packageName, final String key) {
        return (key == null) ? null : new File(this.getDir(packageName, key), key + "_preview.png");
    }

    public File getApngPackagePreviewFile(final String packageName) {
        return (packageName == null) ? null : new File(this.getDir(packageName), "preview.png");
    }

    public File copyApngToDisk(final String packageName, final String url, final String key) {
        final File dstFile = new File(this.getDir(packageName, key), key + ".apng");
        // An existing .apng is reused without reading the asset again.
        if (!dstFile.exists()) {
            // The copy goes to a .afs file first and is renamed only after it is complete, so a
            // partly written copy never has the .apng name.
            final File newFile = new File(this.getDir(packageName, key), key + ".afs");
            try {
                final OutputStream myOutput = (OutputStream)new FileOutputStream(newFile);
                final InputStream myInput = getContext().getAssets().open(url);
                final byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at the end of the stream, which ends the loop.
                for (length = myInput.read(buffer); length > 0; length = myInput.read(buffer)) {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
                myInput.close();
                myOutput.close();
                newFile.renameTo(dstFile);
            }
            catch (Exception e) {
                // Failures are only logged, and dstFile is still returned even though it may not
                // exist.
                Log.e(MyApngHelper.TAG, e.getMessage());
            }
        }
        return dstFile;
    }

    public int getPlayCount(final File baseFile) {
        // end() reads the whole file, so every chunk, including acTL, is in the chunk list.
        final PngReaderApng pngr = new PngReaderApng(baseFile);
        pngr.end();
        int numFrames = 0;
        final List<PngChunk> pngChunks = pngr.getChunksList().getChunks();
        for (final PngChunk pngChunk : pngChunks) {
            if (pngChunk instanceof PngChunkACTL) {
                // Returns the acTL frame count. If there are several acTL chunks the last one
                // wins, and a file with none gives 0.
                numFrames = ((PngChunkACTL)pngChunk).getNumFrames();
            }
        }
        return numFrames;
    }

    public boolean isInitPausing() {
        return this.initPauseCount > 0;
    }

    public void pauseInitApngs() {
        ++this.initPauseCount;
    }

    public void continueInitApngs() {
        --this.initPauseCount;
    }

    /**
     * One queued request to load frame index for the given package and key.
     */
    private static class ApngCase
    {
        String packageName;
        String key;
        int index;

        public ApngCase(final String packageName, final String key, final int index) {
            this.packageName = packageName;
            this.key = key;
            this.index = index;
        }
    }
}
