/*
 * Chooses a camera picture or preview size from the sizes a camera reports, and logs a camera's
 * supported flash and focus modes. Callers reach it through a lazily created singleton. Both size
 * getters call one private selection routine, so picture and preview choices follow the same
 * rules. When rotated is true, each size's width and height are swapped before being compared with
 * the screen.
 */
package com.welrorel.camera;

import android.hardware.Camera;

import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * Picks camera picture and preview sizes for the screen, and logs supported modes.
 */
public class CamParaUtil {
    private static CamParaUtil instance;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized CamParaUtil getInstance() {
        if (instance == null) {
            instance = new CamParaUtil();
        }
        return instance;
    }

    private CamParaUtil() {
    }

    /**
     * previewRate only matters when no size falls inside the ratio band.
     */
    public Camera.Size getPropPictureSize(List<Camera.Size> list, float previewRate, int screenWidth,
                                          boolean rotated, float minRatio, float maxRatio) {
        return pick(list, previewRate, screenWidth, rotated, minRatio, maxRatio);
    }

    public Camera.Size getPropPreviewSize(List<Camera.Size> list, float previewRate, int screenWidth,
                                          boolean rotated, float minRatio, float maxRatio) {
        return pick(list, previewRate, screenWidth, rotated, minRatio, maxRatio);
    }

    /**
     * Among the sizes whose on-screen width/height ratio lies in [minRatio, maxRatio], the
     * smallest one at least as wide as the screen (else the widest). With none in range, the size
     * whose ratio is nearest previewRate, the larger on ties.
     */
    private Camera.Size pick(List<Camera.Size> list, float previewRate, int screenWidth,
                             boolean rotated, float minRatio, float maxRatio) {
        // A 0.01 tolerance widens the band, and min and max work in either order. For example,
        // 0.55 and 0.57 accept ratios from 0.54 to 0.58.
        float low = Math.min(minRatio, maxRatio) - 0.01f;
        float high = Math.max(minRatio, maxRatio) + 0.01f;
        Camera.Size best = null;
        for (Camera.Size s : list) {
            // Example: rotated 1920x1080 gives w 1080, h 1920 and ratio 0.5625.
            int w = rotated ? s.height : s.width;
            int h = rotated ? s.width : s.height;
            float ratio = (float) w / (float) h;
            if (ratio < low || ratio > high) continue;
            if (best == null) {
                best = s;
                continue;
            }
            int bw = rotated ? best.height : best.width;
            boolean fits = w >= screenWidth, bestFits = bw >= screenWidth;
            // Example with screenWidth 1080 and a best of w 1440, which fits: a 1080 candidate
            // fits and is narrower, so it replaces the best. A 720 candidate does not fit, so the
            // best is kept. When neither fits, the wider one wins.
            if ((fits && (!bestFits || w < bw)) || (!fits && !bestFits && w > bw)) {
                best = s;
            }
        }
        if (best != null) {
            return best;
        }
        // This fallback runs only when nothing is in range. Differences within 0.001 count as
        // ties, settled by pixel area, which rotation does not change. An empty list returns null.
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size s : list) {
            int w = rotated ? s.height : s.width;
            int h = rotated ? s.width : s.height;
            float diff = Math.abs((float) w / (float) h - previewRate);
            if (best == null || diff < bestDiff - 0.001f
                    || (Math.abs(diff - bestDiff) <= 0.001f && s.width * s.height > best.width * best.height)) {
                best = s;
                bestDiff = diff;
            }
        }
        return best;
    }

    public void printSupportFlashMode(Camera.Parameters params) {
        LogUtil.d("Camera flash modes: " + params.getSupportedFlashModes());
    }

    public void printSupportFocusMode(Camera.Parameters params) {
        LogUtil.d("Camera focus modes: " + params.getSupportedFocusModes());
    }
}
