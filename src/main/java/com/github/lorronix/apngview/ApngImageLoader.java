/*
 * Displays APNG images. The first frame is loaded through PngImageLoader with memory-only caching.
 * The URI is then resolved to a file on disk and wrapped in an ApngDrawable set on the view. init
 * must run first: it stores the application context in MyApngHelper and configures the loader
 * once. displayApng reads MyApngHelper.imageUriPackageNameMap, so the URI must already be
 * registered there. With autoPlay, frame preparation runs on a new thread. Without it, startInit
 * is not called here.
 */
package com.github.lorronix.apngview;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.github.lorronix.apngview.assist.MyApngHelper;
import com.github.lorronix.apngview.assist.PngImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;

/**
 * Shows APNG images ("assets://..." or "file://..." URIs): the first frame is loaded by the png
 * loader, then the view gets an ApngDrawable whose frames are prepared in the background.
 */
public class ApngImageLoader {

    /** numPlays: how often to play, 0 or less forever; autoPlay: start at once. */
    public static class ApngConfig {
        public final int numPlays;
        public final boolean autoPlay;

        public ApngConfig(int numPlays, boolean autoPlay) {
            this.numPlays = numPlays;
            this.autoPlay = autoPlay;
        }
    }

    /**
     * URIs with this prefix are copied out of the assets before use; the text after it is the
     * asset path.
     */
    private static final String ASSETS = "assets://";
    private static final String FILE = "file://";

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile ApngImageLoader instance;

    /**
     * Frames are kept in memory only; no disk cache is used.
     */
    private final DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(false)
            .build();

    public static ApngImageLoader getInstance() {
        if (instance == null) {
            synchronized (ApngImageLoader.class) {
                if (instance == null) {
                    instance = new ApngImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Passes straight through to the image loader's debug log switch; setEnableVerboseLog does the
     * same for its general logs.
     */
    public void setEnableDebugLog(boolean enable) {
        L.writeDebugLogs(enable);
    }

    public void setEnableVerboseLog(boolean enable) {
        L.writeLogs(enable);
    }

    /** Sets up the png loader once; later calls do nothing. */
    public synchronized void init(Context context) {
        // The application context is stored, not the caller's, so no Activity is kept alive.
        if (MyApngHelper.getContext() == null) {
            MyApngHelper.setContext(context.getApplicationContext());
        }
        PngImageLoader loader = PngImageLoader.getInstance();
        // Only the first call configures the loader; later ones find it already initialised.
        if (!loader.isInited()) {
            loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext()).build());
        }
    }

    /**
     * Shows uri in the view. key names the APNG; its package comes from
     * MyApngHelper.imageUriPackageNameMap.
     */
    public void displayApng(final String uri, ImageView imageView, final ApngConfig config, final String key) {
        PngImageLoader.getInstance().displayImage(uri, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Looked up by the original uri. An unregistered uri gives null, and for an asset
                // URI that means no file and no animation.
                String packageName = MyApngHelper.imageUriPackageNameMap.get(uri);
                File file = toFile(uri, packageName, key);
                // When no file is found the view keeps the plain bitmap the loader set.
                if (file == null || !(view instanceof ImageView)) {
                    return;
                }
                final ApngDrawable drawable = new ApngDrawable(view.getContext(), loadedImage, Uri.fromFile(file), key, packageName);
                drawable.setNumPlays(config.numPlays);
                ((ImageView) view).setImageDrawable(drawable);
                // Without autoPlay, isPrepared stays false and the drawable's run() does nothing.
                if (config.autoPlay) {
                    // startInit blocks while it decodes and writes frames, so it runs on its own
                    // thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            drawable.startInit();
                        }
                    }).start();
                }
            }
        });
    }

    /** The APNG file on disk; an asset is copied out first. */
    private File toFile(String uri, String packageName, String key) {
        if (uri.startsWith(ASSETS)) {
            return packageName == null ? null
                    : MyApngHelper.getInstance().copyApngToDisk(packageName, uri.substring(ASSETS.length()), key);
        }
        if (uri.startsWith(FILE)) {
            return new File(Uri.parse(uri).getPath());
        }
        return new File(uri);
    }
}
