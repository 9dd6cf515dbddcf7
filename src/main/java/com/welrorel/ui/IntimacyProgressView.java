/*
 * Draws a filled pie for a progress value, red when at or below a danger threshold and yellow
 * above it, with the rest of the circle white. setProgress stores both values and invalidates, and
 * onDraw repaints from them.
 */
package com.welrorel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class IntimacyProgressView extends View {

    private Context mContext;
    private int progress = 0;
    private int dangerProgress;

    public IntimacyProgressView(Context context) {
        super(context);
        mContext = context;
    }

    public IntimacyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public IntimacyProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Values above 100 are capped at 100. dangerProgress is stored as given, and a progress equal
     * to it is drawn red.
     */
    public void setProgress(int progress, int dangerProgress) {
        this.progress = progress > 100 ? 100 : progress;
        this.dangerProgress = dangerProgress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        RectF rectF = new RectF(0, 0, this.getWidth(), this.getHeight());//画两个弧形

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL); //充满
        paint.setAntiAlias(true);    // 设置画笔的抗锯齿效果

        if (progress <= dangerProgress) {
            paint.setColor(0xFFFF0000);
        } else {
            paint.setColor(Color.parseColor("#ffe900"));
        }
        // Starts at -90 degrees, the top, and sweeps clockwise. Integer maths rounds down:
        // progress 33 gives 11880/100 = 118 degrees.
        canvas.drawArc(rectF, -90, progress*360/100, true, paint);
        if (progress < 100) {
            paint.setColor(Color.parseColor("#ffffff"));
            // The white slice covers the remaining angle. For 118 degrees of progress it starts at
            // 28 and sweeps 242.
            canvas.drawArc(rectF, progress*360/100 - 90, 360 - progress*360/100, true, paint);
        }
    }
}
