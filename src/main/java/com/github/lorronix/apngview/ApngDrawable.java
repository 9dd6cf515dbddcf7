/*
 * Decodes an APNG file into full-size frames, stores them through MyApngHelper, and plays them one
 * step per run() call. decodeFrames walks the PNG chunks. Each frame's data goes through framePng,
 * which rebuilds a standalone PNG, and chunk, which writes length, type and CRC. compose then
 * draws that PNG onto one shared canvas by the frame's blend and dispose ops. startInit must
 * finish and set isPrepared before run() does anything. run() then reads frames back from
 * PngImageLoader's memory cache and keeps frameIndex, plays and current between calls.
 */
package com.github.lorronix.apngview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.github.lorronix.apngview.assist.MyApngHelper;
import com.github.lorronix.apngview.assist.PngImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

/**
 * An animated PNG. startInit() writes each composed frame as a PNG file (MyApngHelper's D files);
 * every run() shows the next frame, taken from the png loader's memory cache, where
 * MyApngHelper's workers put the frame files.
 */
public class ApngDrawable extends Drawable implements Runnable {

    /** True once the frame files exist. */
    public boolean isPrepared = false;
    /** Rewrites the frame files even when they exist. */
    public boolean forceInit = false;

    /**
     * Path of the APNG on disk; startInit reads it, and a missing file leaves the drawable
     * unprepared.
     */
    private final Uri uri;
    private final String key;
    private final String packageName;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Bitmap drawn by draw(); starts as the bitmap passed in and is replaced by each frame run()
     * shows.
     */
    private Bitmap current;
    /**
     * Starts at 1, so run() returns early until startInit has counted the frames.
     */
    private int frameCount = 1;
    /**
     * Index of the frame now shown; starting at 0 makes the first run() ask for frame 1.
     */
    private int frameIndex = 0;
    /**
     * Plays allowed; run() only checks it when it is above 0, so 0 or less loops forever.
     */
    private int numPlays = 0;
    /**
     * Number of times playback has wrapped back to frame 0.
     */
    private int plays = 0;

    public ApngDrawable(Context context, Bitmap bitmap, Uri uri, String key, String packageName) {
        this.current = bitmap;
        this.uri = uri;
        this.key = key;
        this.packageName = packageName;
    }

    /** The ApngDrawable an ImageView shows, or null. */
    public static ApngDrawable getFromView(View view) {
        if (view instanceof ImageView) {
            Drawable d = ((ImageView) view).getDrawable();
            if (d instanceof ApngDrawable) {
                return (ApngDrawable) d;
            }
        }
        return null;
    }

    public void setNumPlays(int numPlays) {
        this.numPlays = numPlays;
    }

    /** Prepares the frame files; blocking, so called off the main thread. */
    public void startInit() {
        // Returns without setting isPrepared, so run() stays a no-op for a missing file or a null
        // key or package.
        File file = new File(uri.getPath());
        if (!file.exists() || key == null || packageName == null) {
            return;
        }
        MyApngHelper helper = MyApngHelper.getInstance();
        try {
            // Clamped to at least 1 before it is passed to isSavedDone.
            frameCount = Math.max(1, helper.getPlayCount(file));
            // Frames are decoded and written only when forced or when the helper does not report
            // all frameCount files as saved.
            if (forceInit || !helper.isSavedDone(packageName, key, frameCount)) {
                List<Bitmap> frames = decodeFrames(file);
                // The decoded count replaces the helper's count, since run() wraps by this number.
                frameCount = Math.max(1, frames.size());
                for (int i = 0; i < frames.size(); i++) {
                    helper.saveBitmap(packageName, key, i, frames.get(i));
                }
            }
            // Reached only if nothing above threw, so a failed decode or save leaves the drawable
            // unprepared.
            isPrepared = true;
        } catch (Exception e) {
            Log.e(MyApngHelper.TAG, "APNG " + key + ": " + e.getMessage());
        }
    }

    /** Shows the next frame, or queues its loading when it is not in memory yet. */
    @Override
    public void run() {
        if (!isPrepared || frameCount <= 1) {
            return;
        }
        // Stops on the frame 0 that ends the last play: with numPlays 2 and 3 frames it shows 1,
        // 2, 0, 1, 2, 0 and then halts.
        if (numPlays > 0 && plays >= numPlays) {
            return;
        }
        // Wraps around, e.g. frameIndex 2 of 3 frames gives next 0.
        int next = (frameIndex + 1) % frameCount;
        MyApngHelper helper = MyApngHelper.getInstance();
        // An uninitialised loader counts as a cache miss.
        Bitmap bitmap = PngImageLoader.getInstance().isInited()
                ? PngImageLoader.getInstance().getMemoryCache().get(helper.getCacheKey(key, next)) : null;
        // On a miss the frame is queued for loading and frameIndex is left alone, so the next
        // run() asks for the same frame again.
        if (bitmap == null) {
            helper.cache(packageName, key, next);
            return;
        }
        // A play is counted only when frame 0 is actually shown, not when it is merely requested.
        if (next == 0) {
            plays++;
        }
        frameIndex = next;
        current = bitmap;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so the frame is skipped instead. The bitmap is
        // stretched to the drawable's bounds.
        if (current != null && !current.isRecycled()) {
            canvas.drawBitmap(current, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells the view there is no intrinsic size.
        return current != null ? current.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return current != null ? current.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Frames may contain transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Splits the APNG into frames: each fcTL and its IDAT/fdAT data become a PNG of their own,
     * drawn onto the full canvas by the frame's blend and dispose ops.
     */
    private static List<Bitmap> decodeFrames(File file) throws IOException {
        // The whole file is held in memory while it is parsed.
        byte[] png = readAll(file);
        ByteBuffer buf = ByteBuffer.wrap(png);
        // Skips the 8-byte PNG signature without checking it.
        buf.position(8);
        byte[] ihdr = null;
        List<byte[]> shared = new ArrayList<>();
        List<Bitmap> frames = new ArrayList<>();
        Bitmap canvasBitmap = null;
        Canvas canvas = null;
        int[] fctl = null;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // 12 bytes is the smallest chunk: length, type and CRC with an empty body.
        while (buf.remaining() >= 12) {
            int len = buf.getInt();
            byte[] type = new byte[4];
            buf.get(type);
            byte[] body = new byte[len];
            buf.get(body);
            // The stored CRC is read past and not checked.
            buf.getInt();
            String id = new String(type, "US-ASCII");
            if (id.equals("IHDR")) {
                ihdr = body;
                ByteBuffer b = ByteBuffer.wrap(body);
                // The canvas takes the full image width and height from IHDR; every frame is
                // composed onto it.
                canvasBitmap = Bitmap.createBitmap(b.getInt(), b.getInt(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(canvasBitmap);
            } else if (id.equals("fcTL") || id.equals("IEND")) {
                // An fcTL or IEND closes the frame being collected, so each frame is composed once
                // its data is complete.
                if (fctl != null && data.size() > 0) {
                    frames.add(compose(canvas, canvasBitmap, fctl, framePng(ihdr, fctl, shared, data.toByteArray())));
                }
                data.reset();
                // After IEND fctl is null, so anything that follows is not collected.
                fctl = id.equals("fcTL") ? readFctl(body) : null;
            } else if (id.equals("IDAT")) {
                // IDAT data counts as a frame only when an fcTL came first; without one it is the
                // APNG default image and is left out of the animation.
                if (fctl != null) {
                    data.write(body);
                }
            } else if (id.equals("fdAT")) {
                // The first 4 bytes of fdAT are its sequence number; dropping them leaves plain
                // image data like IDAT.
                data.write(body, 4, body.length - 4);
            } else if (!id.equals("acTL") && fctl == null && frames.isEmpty()) {
                shared.add(chunk(id, body));
            }
        }
        return frames;
    }

    /** width, height, x, y, dispose op, blend op. */
    private static int[] readFctl(byte[] body) {
        // The fcTL layout is sequence number, width, height, x, y, delay numerator and delay
        // denominator. Those skipped fields are followed by the dispose and blend bytes.
        ByteBuffer b = ByteBuffer.wrap(body);
        b.getInt();
        int w = b.getInt();
        int h = b.getInt();
        int x = b.getInt();
        int y = b.getInt();
        b.getShort();
        b.getShort();
        return new int[]{w, h, x, y, b.get(), b.get()};
    }

    private static Bitmap compose(Canvas canvas, Bitmap canvasBitmap, int[] fctl, byte[] framePng) {
        // Region of the canvas this frame covers, e.g. x 10, y 20, width 30, height 40 gives
        // Rect(10, 20, 40, 60).
        Rect area = new Rect(fctl[2], fctl[3], fctl[2] + fctl[0], fctl[3] + fctl[1]);
        // Dispose op 2 needs the canvas as it was before this frame, so a copy is taken first.
        Bitmap previous = fctl[4] == 2 ? canvasBitmap.copy(Bitmap.Config.ARGB_8888, false) : null;
        // Blend op 0 clears the region first, so the frame replaces the pixels rather than
        // alpha-blending over them.
        if (fctl[5] == 0) {
            canvas.save();
            canvas.clipRect(area);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.restore();
        }
        // If the rebuilt PNG fails to decode, the canvas keeps whatever the clearing above left.
        Bitmap part = BitmapFactory.decodeByteArray(framePng, 0, framePng.length);
        if (part != null) {
            canvas.drawBitmap(part, fctl[2], fctl[3], null);
        }
        // The copy is the finished frame; only after it is taken is the canvas disposed, ready for
        // the next frame.
        Bitmap frame = canvasBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // Dispose op 1 clears the frame's region to transparent; op 2 restores the whole canvas
        // from the copy, and any other op leaves it as drawn.
        if (fctl[4] == 1) {
            canvas.save();
            canvas.clipRect(area);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.restore();
        } else if (previous != null) {
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            canvas.drawBitmap(previous, 0, 0, null);
        }
        return frame;
    }

    private static byte[] framePng(byte[] ihdr, int[] fctl, List<byte[]> shared, byte[] idat) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // The cloned IHDR gets the frame's width and height in its first 8 bytes while its other
        // fields are kept; the original stays intact for later frames.
        byte[] header = ihdr.clone();
        ByteBuffer.wrap(header).putInt(fctl[0]).putInt(fctl[1]);
        out.write(chunk("IHDR", header));
        // Shared chunks go between IHDR and IDAT, and all of the frame's data goes into one IDAT.
        for (byte[] c : shared) {
            out.write(c);
        }
        out.write(chunk("IDAT", idat));
        out.write(chunk("IEND", new byte[0]));
        return out.toByteArray();
    }

    private static byte[] chunk(String id, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The CRC covers the type and the body but not the length, as PNG requires.
        byte[] type = id.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(body);
        data.writeInt(body.length);
        data.write(type);
        data.write(body);
        // The cast keeps the low 32 bits of the CRC value.
        data.writeInt((int) crc.getValue());
        return out.toByteArray();
    }

    private static byte[] readAll(File file) throws IOException {
        // try-with-resources closes the stream even when a read throws.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
