/*
 * A view that strokes a circular arc showing progress out of a total. Size, stroke width, colour
 * and starting values come from XML attributes, with fallbacks. The Paint is built once from the
 * stroke width and colour. onDraw sweeps clockwise from the top in proportion to
 * progress/totalProgress, and the setters trigger a redraw.
 */
package com.welrorel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class RingProgressView extends View {
    private RectF oval;

    private float radius;
    private float strokeWidth = 10;
    private int strokeColor;
    private Paint paint;
    private int progress = 0;
    private int totalProgress = 100;

    public RingProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        oval = new RectF();

        int defaultColor = ContextCompat.getColor(context, R.color.colorAccent);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RingProgressView, 0, 0);
        // The fallbacks are in pixels (radius 80, stroke 10) with the theme accent colour;
        // progress defaults to 0 of 100.
        radius = a.getDimension(R.styleable.RingProgressView_rpv_radius, 80);
        strokeWidth = a.getDimension(R.styleable.RingProgressView_rpv_strokeWidth, 10);
        strokeColor = a.getColor(R.styleable.RingProgressView_rpv_strokeColor, defaultColor);

        progress = a.getInteger(R.styleable.RingProgressView_rpv_progress, 0);
        totalProgress = a.getInteger(R.styleable.RingProgressView_rpv_max_progress, 100);
        initPaint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The layout editor always gets a fixed 320° arc so the ring can be seen, whatever the
        // progress value.
        if (isInEditMode()) {
            // The oval is inset by strokeWidth on each side because the stroke is centred on the
            // path. For a 200×200 view with stroke 10, the oval spans 10..190.
            oval.left = strokeWidth;
            oval.top = strokeWidth;
            oval.right = getWidth() - strokeWidth;
            oval.bottom = getHeight() - strokeWidth;
            float angle = 320f;
            canvas.drawArc(oval, -90, angle, false, paint);
        } else {
            if (progress > 0) {
                oval.left = strokeWidth;
                oval.top = strokeWidth;
                oval.right = getWidth() - strokeWidth;
                oval.bottom = getHeight() - strokeWidth;

                // Starts at -90°, which is 12 o'clock. Progress 25 of 100 gives 0.25 × 360 = 90°,
                // ending at 3 o'clock. A sweep of 360° or more draws the full ring.
                float angle = ((float) progress / (float) totalProgress) * 360;
                canvas.drawArc(oval, -90, angle, false, paint);
            }
        }
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(strokeColor);
    }

    /**
     * No clamping: values above totalProgress give sweeps over 360°, and zero or negative values
     * draw nothing.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getProgress()
    {
        return this.progress;
    }

    public void setTotalProgress(int totalProgress)
    {
        this.totalProgress = totalProgress;
        invalidate();
    }

    /**
     * The Paint is only built in the constructor, so the colour must be pushed into it directly.
     * The stroke width has no matching setter.
     */
    public void setStrokeColor(int color) {
        this.strokeColor = color;
        paint.setColor(color);
        invalidate();
    }
}
