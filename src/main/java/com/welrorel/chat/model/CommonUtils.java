package com.welrorel.chat.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.melnedor.DeviceHelper;
import com.melnedor.Encrypt;
import com.melnedor.FileHelper;
import com.welrorel.album.model.AlbumItem;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.host.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * Static helpers shared by the screens: resources, preferences, text, dates, view positions and
 * bitmaps.
 */
public class CommonUtils {

    /**
     * The preference file behind getString(String) and saveString.
     */
    private static final String PREFS = "common";

    public static String getString(int resId) {
        return x.app().getString(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(x.app(), resId);
    }

    /** A value saved with saveString, "" when none. */
    public static String getString(String key) {
        return x.app().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void saveString(String key, String value) {
        x.app().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static SharedPreferences getEmotionSharedPreferences(String packageID) {
        // Each emotion package keeps its own preference file, named after its id.
        return x.app().getSharedPreferences("emotion_" + packageID, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getEventViewCountPreferences(String eventID) {
        return x.app().getSharedPreferences("event_view_" + eventID, Context.MODE_PRIVATE);
    }

    public static boolean isZh() {
        // Only the language is checked, so every Chinese region counts as zh.
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    /** Lowercase hex MD5 of the text. */
    public static String generateMD5(String text) {
        return Encrypt.md5(text);
    }

    /**
     * Length as the input limits count it: a character outside Latin-1 counts one, any other
     * half, rounded up; "ab中" counts 2.
     */
    public static int calculateChar(String text) {
        int halves = 0;
        for (int i = 0; i < text.length(); i++) {
            // Characters above 0xFF count two halves. An emoji is two surrogate chars, so it
            // counts 4 halves, that is 2.
            halves += text.charAt(i) > 0xFF ? 2 : 1;
        }
        // Adding one before halving rounds up: "abc" is 3 halves and counts as 2.
        return (halves + 1) / 2;
    }

    /** Left edge of the view on the screen. */
    public static float getRealX(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[0];
    }

    /** Top edge of the view on the screen. */
    public static float getRealY(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /** "HH:mm" today, yesterday's word and time, "MM-dd HH:mm" this year, else "yyyy-MM-dd HH:mm". */
    public static String getDayString(Date date) {
        // A date in the future gives a negative count and falls through to the date patterns.
        int days = getDaysBetween(date, new Date());
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
        if (days == 0) {
            return time;
        }
        if (days == 1) {
            return getString(R.string.common_yesterday) + " " + time;
        }
        String pattern = isSameYear(date) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** "MM-dd" this year, else "yyyy-MM-dd". */
    public static String getDayStringOfCreatedOn(Date date) {
        String pattern = isSameYear(date) ? "MM-dd" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** A duration in ms as "mm:ss", or "H:mm:ss" from one hour on. */
    public static String getStringFromSystemMillis(long millis) {
        // Whole seconds only: 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05".
        long seconds = millis / 1000;
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }

    /** Calendar days from from to to: 1 when to is tomorrow, negative when to is earlier. */
    public static int getDaysBetween(Date from, Date to) {
        Calendar a = startOfDay(from);
        Calendar b = startOfDay(to);
        long diff = b.getTimeInMillis() - a.getTimeInMillis();
        // Rounding absorbs the 23 or 25 hour days around daylight-saving changes, which plain
        // division would truncate.
        return (int) Math.round(diff / (24 * 3600 * 1000.0));
    }

    /** Keeps a picked birthday between 100 and 13 years before today. */
    public static Date fixBirthday(Date date) {
        Calendar latest = Calendar.getInstance();
        latest.add(Calendar.YEAR, -13);
        Calendar earliest = Calendar.getInstance();
        earliest.add(Calendar.YEAR, -100);
        // A date after the latest limit is moved back to it. "Now" becomes the day 13 years ago.
        if (date.after(latest.getTime())) {
            return latest.getTime();
        }
        if (date.before(earliest.getTime())) {
            return earliest.getTime();
        }
        return date;
    }

    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName can be null; "" is returned instead.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The raw resource as UTF-8 text, null when it cannot be read. */
    public static String readFileFromRaw(int resId) {
        try (InputStream in = x.app().getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
            return null;
        }
    }

    /** Writes the bitmap as JPEG at the given quality, creating the folder. */
    public static void saveBitmapSDCard(Bitmap bitmap, File file, int quality) {
        if (bitmap == null) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null) {
            // The result of mkdirs is not checked. If the folder is missing, opening the stream
            // fails and that is logged.
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /** A width x height thumbnail of the image file, centre-cropped; null when it cannot be decoded. */
    public static Bitmap getBitmapByWidth(String path, int width, int height) {
        Bitmap source = decodeSampled(path, width, height, Bitmap.Config.ARGB_8888);
        // OPTIONS_RECYCLE_INPUT recycles the decoded source; only the thumbnail may be used
        // afterwards.
        return source == null ? null : ThumbnailUtils.extractThumbnail(source, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** Like getBitmapByWidth, decoding at half the memory (RGB_565) for files the first mode fails on. */
    public static Bitmap getBitmapByWidthMode2(String path, int width, int height) {
        Bitmap source = decodeSampled(path, width, height, Bitmap.Config.RGB_565);
        return source == null ? null : ThumbnailUtils.extractThumbnail(source, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    /** The picture for a chat bubble: its longer side a third of the screen width. */
    public static Bitmap getBubbleBitmap(String path) {
        // At least 1, so an unset screen width of 0 cannot make a zero-sized target.
        int side = Math.max(1, DeviceHelper.SCREEN_WIDTH_PIXELS / 3);
        Bitmap source = decodeSampled(path, side, side, Bitmap.Config.ARGB_8888);
        if (source == null) {
            return null;
        }
        // The bitmap is scaled up or down to the side length. A 400x300 source with a side of 360
        // gives a scale of 0.9 and a 360x270 result.
        float scale = side * 1.0f / Math.max(source.getWidth(), source.getHeight());
        int w = Math.max(1, Math.round(source.getWidth() * scale));
        int h = Math.max(1, Math.round(source.getHeight() * scale));
        return Bitmap.createScaledBitmap(source, w, h, true);
    }

    /**
     * The file to upload for a photo-wall picture: the original when it is marked nondestructive
     * or already fits 1280 px, else a scaled JPEG copy in the album cache.
     */
    public static File getPhotoWallFile(AlbumItem item) {
        File source = new File(item.imagePath);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(item.imagePath, bounds);
        // If the file cannot be read, the bounds stay non-positive, so longer is at most 1280 and
        // the original is returned.
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        if (item.nondestructive || longer <= 1280) {
            return source;
        }
        // The cache name is derived from the MD5 of the path, so the same picture always maps to
        // the same cache file.
        File target = new File(ImageDirectory.MY_ALBUM_CACHE_DIR, Encrypt.md5(item.imagePath) + ".jpg");
        Bitmap bitmap = decodeSampled(item.imagePath, 1280, 1280, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return source;
        }
        // Sampling can leave the bitmap above 1280 px. A 1500x1000 bitmap gives a scale of 0.853
        // and becomes 1280x853.
        float scale = 1280f / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        }
        // If writing the copy fails, the original is uploaded instead.
        return FileHelper.write(bitmap, target) ? target : source;
    }

    private static Bitmap decodeSampled(String path, int width, int height, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // If the file has no decodable bounds, nothing is decoded.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // The sample doubles while the halved image still covers the target on both sides. For
        // 4000x3000 and a 360 px target, the sample ends at 8 (500x375), because 16 would give 250
        // px.
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Compares with the current year in the default time zone.
     */
    private static boolean isSameYear(Date date) {
        Calendar a = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        b.setTime(date);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }

    /**
     * Midnight in the default time zone, the base for counting calendar days.
     */
    private static Calendar startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }
}
