/*
 * Draws its own background as a bubble shape behind its children. A white rounded outline fills
 * the full bounds. Over it lies an inner shape that ends textBarHeight above the bottom, filled
 * with a bitmap scaled to cover it, or with flat grey when no bitmap is set. isLocal, read from
 * is_local_bubble with true as default, puts the bubble's small tip at the top-right; otherwise it
 * is at the top-left. Each onDraw rebuilds the paints and both paths from the current size.
 */
package com.welrorel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import in.srain.cube.util.LocalDisplay;

public class MyMapView extends RelativeLayout {
    /**
     * All tip and corner sizes are fractions of arcWidth. For example, at 10 px the top corner
     * radius is 10 px and the body's edge on the tip side sits 8.75 px in from the view edge.
     */
    static final float arcWidth = LocalDisplay.dp2px(5);
    static final float strokeWidth = LocalDisplay.dp2px(1);

    BitmapShader brush;

    Paint paint;
    Paint strokePaint;

    Path path;
    Path strokePath;

    public boolean isLocal = false;

    int bitmapW = 0;
    int bitmapH = 0;

    private float textBarHeight;

    public MyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default, and clearing this flag lets the bubble shapes draw.
        setWillNotDraw(false);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyBubblePhotoView);
        isLocal = a.getBoolean(R.styleable.MyBubblePhotoView_is_local_bubble, true);
        // Below the inner shape, this 40 dp strip shows only the white outline.
        textBarHeight = LocalDisplay.dp2px(40);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint = new Paint();
        strokePaint = new Paint();
        path = new Path();
        strokePath = new Path();
        initPath();

        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.WHITE);
        canvas.drawPath(strokePath, strokePaint);

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);

        if (brush == null) {
            paint.setColor(Color.parseColor("#DFDFDF"));
        } else {
            // The larger of the width and height ratios makes the bitmap cover the image area, and
            // the path crops the overflow. Example: a 300x200 view with a 120 px bar has an 80 px
            // tall area. A 150x100 bitmap then gives sx 2 and sy 0.8, so scale 2 stretches it to
            // 300x200. The shader is anchored at the canvas origin.
            float sx = getWidth() * 1f / bitmapW;
            float sy = (getHeight() - LocalDisplay.dp2px(40)) * 1f/ bitmapH;
            float scale = Math.max(sx, sy);
            Matrix mMatrix = new Matrix();
            mMatrix.setScale(scale, scale);
            brush.setLocalMatrix(mMatrix);
            paint.setShader(brush);
        }

        canvas.drawPath(path, paint);
    }

    /**
     * postInvalidate lets this be called off the UI thread.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            brush = null;
            postInvalidate();
        } else {
            bitmapW = bitmap.getWidth();
            bitmapH = bitmap.getHeight();
            brush = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
            postInvalidate();
        }
    }

    private void initPath() {
        path.reset();
        strokePath.reset();
        int w = getWidth();
        int h = getHeight();

        // In local mode the inner shape is inset by strokeWidth only when a bitmap is set. An
        // image therefore gets a white border, while the grey fill runs to the outline's edge.
        if (isLocal) {
            float sw = brush == null
                    ? 0
                    : strokeWidth;
            // Path runs from the top-left corner along the top edge to a 180° arc of diameter
            // arcWidth/4 that forms the tip. A quarter arc then leads from the tip down to the
            // body's right edge at w - 7/8 arcWidth, reaching it at y = 9/4 arcWidth.
            path.moveTo(0 + sw, 0 + arcWidth + sw);
            path.arcTo(new RectF(0 + sw, 0 + sw, 0 + arcWidth * 2 + sw, 0 + arcWidth * 2 + sw),
                       180,
                       90);
            path.lineTo(w - 0 - arcWidth / 8 - sw, 0 + sw);
            path.arcTo(new RectF(w - 0 - arcWidth / 4 - arcWidth / 8 - sw, 0 + sw, w - 0 - arcWidth / 8 - sw, 0 + arcWidth / 4 + sw),
                       -90,
                       180);
            path.arcTo(new RectF(w - 0 - arcWidth * 7 / 8 - sw, 0 + arcWidth / 4 + sw, w + 0 + arcWidth * 5 / 8 - sw, 0 + arcWidth * 17 / 4 + sw),
                       -90,
                       -90);
            path.lineTo(w - 0 - arcWidth * 7 / 8 - sw, h - 0 - textBarHeight - sw);
            path.lineTo(0 + sw, h - 0 - textBarHeight - sw);
            path.close();

            // The outline is the same shape at full size, but it runs to the bottom with rounded
            // bottom corners of radius arcWidth.
            sw = 0;
            strokePath.moveTo(0 + sw, 0 + arcWidth + sw);
            strokePath.arcTo(new RectF(0 + sw, 0 + sw, 0 + arcWidth * 2 + sw, 0 + arcWidth * 2 + sw),
                             180,
                             90);
            strokePath.lineTo(w - 0 - arcWidth / 8 - sw, 0 + sw);
            strokePath.arcTo(new RectF(w - 0 - arcWidth / 4 - arcWidth / 8 - sw, 0 + sw, w - 0 - arcWidth / 8 - sw, 0 + arcWidth / 4 + sw),
                             -90,
                             180);
            strokePath.arcTo(new RectF(w - 0 - arcWidth * 7 / 8 - sw, 0 + arcWidth / 4 + sw, w + 0 + arcWidth * 5 / 8 - sw, 0 + arcWidth * 17 / 4 + sw),
                             -90,
                             -90);
            strokePath.lineTo(w - 0 - arcWidth * 7 / 8 - sw, h - 0 - arcWidth - sw);
            strokePath.arcTo(new RectF(w - 0 - arcWidth * 2 - arcWidth * 7 / 8 - sw, h - arcWidth * 2 - 0 - sw, w - 0 - arcWidth * 7 / 8 - sw, h - 0 - sw),
                             0,
                             90);
            strokePath.lineTo(0 + arcWidth + sw, h - 0 - sw);
            strokePath.arcTo(new RectF(0 + sw, h - arcWidth * 2 - 0 - sw, 0 + arcWidth * 2 + sw, h - 0 - sw),
                             90,
                             90);
            strokePath.close();
        } else {
            // This is the mirror image, with the tip at the top-left and the body's left edge 7/8
            // arcWidth in. Here the inner shape is always inset by strokeWidth, whether or not a
            // bitmap is set.
            float sw = strokeWidth;
            path.moveTo(0 + arcWidth * 7 / 8 + sw, 0 + arcWidth * 9 / 4 + sw);
            path.arcTo(new RectF(sw - arcWidth * 5 / 8, 0 + arcWidth / 4 + sw, 0 + arcWidth * 7 / 8 + sw, 0 + arcWidth * 17 / 4 + sw),
                       0,
                       -90);
            path.arcTo(new RectF(0 + sw, 0 + sw, 0 + arcWidth / 4 + sw, 0 + arcWidth / 4 + sw),
                       90,
                       180);
            path.lineTo(w - 0 - arcWidth - sw, 0 + sw);
            path.arcTo(new RectF(w - 0 - arcWidth * 2 - sw, 0 + sw, w - 0 - sw, 0 + arcWidth * 2 + sw),
                    -90,
                    90);
            path.lineTo(w - 0 - sw, h - 0 - textBarHeight - sw);
            path.lineTo(0 + arcWidth * 7 / 8 + sw, h - 0 - textBarHeight - sw);
            path.close();

            sw = 0;
            strokePath.moveTo(0 + arcWidth * 7 / 8 + sw, 0 + arcWidth * 9 / 4 + sw);
            strokePath.arcTo(new RectF(sw - arcWidth * 5 / 8, 0 + arcWidth / 4 + sw, 0 + arcWidth * 7 / 8 + sw, 0 + arcWidth * 17 / 4 + sw),
                    0,
                    -90);
            strokePath.arcTo(new RectF(0 + sw, 0 + sw, 0 + arcWidth / 4 + sw, 0 + arcWidth / 4 + sw),
                    90,
                    180);
            strokePath.lineTo(w - 0 - arcWidth - sw, 0 + sw);
            strokePath.arcTo(new RectF(w - 0 - arcWidth * 2 - sw, 0 + sw, w - 0 - sw, 0 + arcWidth * 2 + sw),
                    -90,
                    90);
            strokePath.lineTo(w - 0 - sw, h - 0 - arcWidth - sw);
            strokePath.arcTo(new RectF(w - 0 - arcWidth * 2 - sw, h - arcWidth * 2 - 0 - sw, w - 0 - sw, h - 0 - sw),
                    0,
                    90);
            // The bottom-left corner starts from the body's left edge, not from x = 0.
            strokePath.lineTo(0 + arcWidth * 15 / 8 + sw, h - 0 - sw);
            strokePath.arcTo(new RectF(0 + arcWidth * 7 / 8 + sw, h - arcWidth * 2 - 0 - sw, 0 + arcWidth * 23 / 8 + sw, h - 0 - sw),
                    90,
                    90);
            strokePath.close();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
