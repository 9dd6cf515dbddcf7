/*
 * Saves a Bitmap to a file, creating missing parent folders and choosing PNG or JPEG by the file
 * name.
 */
package com.melnedor;

import android.graphics.Bitmap;

import org.xutils.common.util.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {

    /** Writes bmp to file as JPEG (PNG when the name ends in .png); false on failure. */
    public static boolean write(Bitmap bmp, File file) {
        if (bmp == null || file == null) {
            return false;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // Compared in lower case, so "a.PNG" is saved as PNG and "a.webp" as JPEG.
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The result of compress is returned as is; quality 90 only affects JPEG, since PNG is
            // lossless.
            return bmp.compress(format, 90, out);
        } catch (IOException e) {
            LogUtil.e(e.getMessage(), e);
            return false;
        }
    }
}
