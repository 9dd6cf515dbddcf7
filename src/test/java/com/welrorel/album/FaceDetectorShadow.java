/*
 * Stands in for the native side of FaceDetector. fft_detect samples the bitmap onto a coarse grid,
 * marks skin-coloured cells, grows 4-connected regions and keeps those shaped like a face.
 * fft_get_face then copies the i-th kept face into a Face, so detect must run before get_face, as
 * both use the faces list.
 */
package com.welrorel.album;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.FaceDetector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's native face detector (Robolectric runs none, so every picture has no face): finds
 * faces as face-shaped regions of skin colour, an upright oval that fills most of its box. Shadows
 * only the native calls; FaceDetector's own Java code runs as on a device.
 */
@Implements(FaceDetector.class)
public class FaceDetectorShadow {
    /**
     * One entry per kept face: confidence, mid-point x and y in pixels, and eye distance.
     */
    private final List<float[]> faces = new ArrayList<>();

    @Implementation
    protected int fft_initialize(int width, int height, int maxFaces) {
        return 0;
    }

    @Implementation
    protected int fft_detect(Bitmap bitmap) {
        faces.clear();
        // Samples about 64 cells along the shorter side; a 240x320 bitmap gives step 3 and an
        // 80x106 grid.
        int step = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 64);
        int w = bitmap.getWidth() / step, h = bitmap.getHeight() / step;
        boolean[] skin = new boolean[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) skin[y * w + x] = isSkin(bitmap.getPixel(x * step, y * step));
        boolean[] seen = new boolean[w * h];
        for (int start = 0; start < w * h; start++) {
            if (!skin[start] || seen[start]) continue;
            // Breadth-first fill of one region, tracking its cell count and bounding box.
            int count = 0, minX = w, minY = h, maxX = 0, maxY = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(start);
            seen[start] = true;
            while (!queue.isEmpty()) {
                int i = queue.poll(), x = i % w, y = i / w;
                count++;
                minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
                for (int n : next) {
                    if (n >= 0 && skin[n] && !seen[n]) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            // Fill is region cells over box cells; a solid oval fills about 0.785 of its box, and
            // cells of other colours inside it lower that.
            float boxW = maxX - minX + 1, boxH = maxY - minY + 1, fill = count / (boxW * boxH);
            // A region is kept if it covers at least 2% of the grid (170 of 8480 cells on 80x106),
            // is one to two times as tall as it is wide, and fills 60 to 90% of its box.
            if (count * 50 >= w * h && boxH / boxW >= 1 && boxH / boxW <= 2 && fill >= 0.6f && fill <= 0.9f) {
                // Confidence is the fill; the mid-point is the box centre scaled back to pixels,
                // and eye distance is 0.4 of the box width in pixels.
                faces.add(new float[]{fill, (minX + maxX + 1) * step / 2f, (minY + maxY + 1) * step / 2f, boxW * step * 0.4f});
            }
        }
        return faces.size();
    }

    @Implementation
    protected void fft_get_face(FaceDetector.Face face, int i) {
        float[] f = faces.get(i);
        ReflectionHelpers.setField(face, "mConfidence", f[0]);
        ReflectionHelpers.setField(face, "mMidPointX", f[1]);
        ReflectionHelpers.setField(face, "mMidPointY", f[2]);
        ReflectionHelpers.setField(face, "mEyesDist", f[3]);
    }

    /** A common skin-colour rule on RGB. */
    private static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        return r > 95 && g > 40 && b > 20 && r > g && r > b && r - Math.min(g, b) > 15 && r - g > 15;
    }
}
