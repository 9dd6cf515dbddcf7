/*
 * Replaces Robolectric's BitmapRegionDecoder shadow for the test classes that name it in their
 * config, so a region decode never receives null options.
 */
package com.welrorel.home.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

/** Robolectric's region decoder, taking null options as Android does (the legacy shadow dereferences them). */
@Implements(BitmapRegionDecoder.class)
public class RegionDecoderShadow extends ShadowBitmapRegionDecoder {
    @Implementation
    @Override
    protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        // A fresh default Options is passed when the caller gave null.
        return super.decodeRegion(rect, options != null ? options : new BitmapFactory.Options());
    }
}
