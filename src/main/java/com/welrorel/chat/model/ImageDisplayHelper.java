/*
 * Loads album pictures from files or drawable resources into ImageViews through Glide, scaling
 * them by center-crop or fit-center. For files, the rotation angle comes from AlbumProxy first
 * and, if that gives 0, from the file's EXIF orientation. A non-zero angle adds
 * RotateTransformation ahead of the scaling step. Each display call clears the view's earlier
 * Glide request before starting a new one. A static helper drops Glide's in-memory bitmap cache.
 */
package com.welrorel.chat.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.coredata.MyFacade;

import java.io.File;
import java.io.IOException;

import org.xutils.common.util.LogUtil;

public class ImageDisplayHelper {


    /**
     * Rotates the whole source bitmap by a fixed angle and ignores the target size; the scaling
     * transformation chained after it sizes the result.
     */
    private class RotateTransformation extends BitmapTransformation {

        private float rotateRotationAngle = 0f;

        public RotateTransformation(Context context, float rotateRotationAngle) {
            super(context);

            this.rotateRotationAngle = rotateRotationAngle;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform,
                                   int outWidth, int outHeight) {
            Matrix matrix = new Matrix();

            matrix.postRotate(rotateRotationAngle);

            // Passing true as the filter smooths the rotated pixels; for 90 or 270 degrees, width
            // and height swap, e.g. 4000x3000 becomes 3000x4000.
            return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(),
                    toTransform.getHeight(), matrix, true);
        }

        @Override
        public String getId() {
            // Glide builds its cache key from this id, so the angle is part of it, e.g.
            // "rotate90.0". Bitmaps rotated by 90 and by 180 are therefore cached apart.
            return "rotate" + rotateRotationAngle;
        }
    }


    //region call method

    public int readPictureDegree(String path) {
        // Maps the EXIF orientation tag to degrees: ROTATE_90 gives 90, ROTATE_180 gives 180,
        // ROTATE_270 gives 270. Normal, flipped or missing tags give 0.
        int degree = 0;
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(path);
        } catch (IOException e) {
            LogUtil.e(e.getMessage());
        }
        if (exifInterface != null) {
            int orientatio = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientatio) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;

                default:
                    break;
            }
        }
        return degree;
    }
    //endregion

    //region display image from album file or resource

    public void displayAlbumImageFromFile(String imagePath, ImageView imageView) {
        // Files default to CENTER_CROP, while the resource overload below defaults to FIT_CENTER.
        displayAlbumImageFromFile(imagePath, imageView, ScaleType.CENTER_CROP);
    }

    public void displayAlbumImageFromFile(String imagePath, ImageView imageView, ScaleType type) {
        // Cancels any earlier load bound to this view, so a reused view does not later show the
        // previous image.
        Glide.clear(imageView);
        int degree;
        // An angle already known to AlbumProxy wins; the EXIF tag is read from the file only when
        // AlbumProxy reports 0.
        if (AlbumProxy.get().getDegree(imagePath) != 0) {
            degree = AlbumProxy.get().getDegree(imagePath);
        } else {
            degree = readPictureDegree(imagePath);
        }
        BitmapRequestBuilder builder = Glide.with(MyFacade.getContext())
                .load(Uri.fromFile(new File(imagePath))).asBitmap();

        RotateTransformation rotate = null;
        if (degree != 0) {
            rotate = new RotateTransformation(MyFacade.getContext(), degree);
        }

        switch (type) {
            // transform(rotate, CenterCrop) runs the rotation first, so the crop works on the
            // turned dimensions. RESULT caching stores the transformed bitmap on disk, with the
            // transformation ids in its key.
            case CENTER_CROP:
                (rotate != null
                        ? builder.transform(rotate, new CenterCrop(MyFacade.getContext()))
                        : builder.centerCrop()).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView);
                break;
            case FIT_CENTER:
                (rotate != null
                        ? builder.transform(rotate, new FitCenter(MyFacade.getContext()))
                        : builder.fitCenter()).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView);
                break;
        }
    }

    public void displayAlbumImageFromResource(int resourceId, ImageView imageView) {
        displayAlbumImageFromResource(resourceId, imageView, ScaleType.FIT_CENTER);
    }

    public void displayAlbumImageFromResource(int resourceId, ImageView imageView, ScaleType type) {
        // Resources are never rotated and keep Glide's default disk caching.
        Glide.clear(imageView);
        BitmapRequestBuilder builder = Glide.with(MyFacade.getContext())
                .load(resourceId).asBitmap();

        switch (type) {
            case CENTER_CROP:
                builder.centerCrop().into(imageView);
                break;
            case FIT_CENTER:
                builder.fitCenter().into(imageView);
                break;
        }
    }
    //endregion

    /** 清除图片内存缓存 */
    public static void clearImageMemoryCache() {
        Glide.get(MyFacade.getContext()).clearMemory();
    }

    /**
     * Only these two values exist, and each switch above handles both.
     */
    public enum ScaleType {
        CENTER_CROP,
        FIT_CENTER
    }
}
