package com.github.lorronix.apngview.assist;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The image loader that reads APNG frame files; a second UIL loader, apart from the app's shared
 * one, so its memory cache holds only frames.
 */
public class PngImageLoader extends ImageLoader {

    private static volatile PngImageLoader instance;

    /**
     * Protected, so getInstance() is the way in; this instance is apart from
     * ImageLoader.getInstance().
     */
    protected PngImageLoader() {
    }

    public static PngImageLoader getInstance() {
        if (instance == null) {
            synchronized (PngImageLoader.class) {
                if (instance == null) {
                    instance = new PngImageLoader();
                }
            }
        }
        return instance;
    }
}
