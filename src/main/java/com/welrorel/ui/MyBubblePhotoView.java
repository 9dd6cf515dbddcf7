/*
 * Draws a chat-bubble outline with its tail at the top right when isLocal is set, or at the top
 * left otherwise. The outline is filled with a solid color, or, after setBitmap, with the bitmap
 * scaled to cover the view. Every onDraw calls initPath, which rebuilds three paths from the
 * current size and progress: the fill shape, the full outline drawn white beneath it as a rim, and
 * a progress overlay covering the bubble from the left edge to progress percent of the width.
 * setProgress and setBitmap only change state and request a redraw.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import in.srain.cube.util.LocalDisplay;

public class MyBubblePhotoView extends RelativeLayout {
	/**
	 * Unit for all the outline geometry: corners have radius arcWidth, the tail takes 7/8 of it at
	 * the side, and the tip is a semicircle of radius arcWidth/8.
	 */
	static final float arcWidth = LocalDisplay.dp2px(5.0f);
	/**
	 * Inset applied to the fill path only when a bitmap is set, so the white outline underneath
	 * shows as a rim this wide.
	 */
	static final float strokeWidth = LocalDisplay.dp2px(1.0f);
	static final int blackColor = Color.parseColor("#071c32");
	
	Paint paint;
	Paint strokePaint;
	Path path;
	Path strokePath;
	BitmapShader brush;
	
    /**
     * Pixel size of the last bitmap given to setBitmap, read only when brush is non-null to
     * compute the cover scale.
     */
    int bitmapW = 0;
    int bitmapH = 0;

	/**
	 * Percent of the width covered by the overlay, expected 0 to 100; 0 draws no overlay.
	 * Assigning it directly does not redraw, unlike setProgress.
	 */
	public int progress = 0;
	public boolean isLocal = false;
	Paint progressPaint;
	Path progressPath;
	
	
	private ImageView background;

	
	public MyBubblePhotoView(Context context, AttributeSet atts) {
		super(context, atts);
		// ViewGroups skip onDraw by default; without this the bubble would never be painted.
		this.setWillNotDraw(false);
		paint = new Paint();
		strokePaint = new Paint();
		progressPaint = new Paint();
		path = new Path();
		strokePath = new Path();
		progressPath = new Path();
		TypedArray a = context.obtainStyledAttributes(atts, R.styleable.MyBubblePhotoView);
		// Side of the tail; defaults to true (tail on the right) when the attribute is absent.
		isLocal = a.getBoolean(R.styleable.MyBubblePhotoView_is_local_bubble, true);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		initPath();
		// The white outline is drawn only under a bitmap, because only then is path inset by
		// strokeWidth; with a solid fill both paths coincide.
		if(brush != null) {
			strokePaint.setStyle(Paint.Style.FILL);
			strokePaint.setAntiAlias(true);
			strokePaint.setColor(Color.WHITE);
			canvas.drawPath(strokePath, strokePaint);
		}
		
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		if(brush == null) {
			if(isLocal) {
				paint.setColor(blackColor);
			} else {
				paint.setColor(Color.WHITE);
			}
		} else {
			// Cover scaling: the larger ratio makes the bitmap fill both dimensions, and the path
			// clips the excess. For a 200x100 view and a 100x100 bitmap, scale = max(2, 1) = 2, so
			// the bitmap spans 200x200.
			float scale = Math.max(getWidth()*1.0f/bitmapW, getHeight()*1.0f/bitmapH);
			Matrix mMatrix = new Matrix();
			mMatrix.setScale(scale, scale);
			brush.setLocalMatrix(mMatrix);
			paint.setShader(brush);
		}
		canvas.drawPath(path, paint);
		
		// The overlay color depends only on the side, like the solid fill above.
		if(progress != 0) {
			int pColor;
			if(isLocal) {
				pColor = Color.parseColor("#39495b");
			} else {
				pColor = Color.parseColor("#b7b7b7");
			}
			progressPaint.setStyle(Paint.Style.FILL);
			progressPaint.setAntiAlias(true);
			progressPaint.setColor(pColor);
			canvas.drawPath(progressPath, progressPaint);
		}
	}
	
	public void setBitmap(Bitmap bitmap) {
		if(bitmap != null) {
			bitmapW = bitmap.getWidth();
			bitmapH = bitmap.getHeight();
			// MIRROR tiling fills any area outside the bitmap bounds with reflections instead of
			// repeated edge pixels.
			brush = new BitmapShader(bitmap, Shader.TileMode.MIRROR, Shader.TileMode.MIRROR);
			// The cast requires this view's layout params to be LinearLayout.LayoutParams; the
			// view is then sized to the bitmap's pixel dimensions.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) this.getLayoutParams();
			lp.width = bitmapW;
			lp.height = bitmapH;
			this.setLayoutParams(lp);
			postInvalidate();
		}
	}

	private void initPath() {
		path.reset();
		strokePath.reset();
		progressPath.reset();
		int w = getWidth();
		int h = getHeight();
		// Overlay right edge in pixels, truncated by integer division: progress 50 on a 301 px
		// view gives 150.
		int pw = progress * w / 100;
		// Local shape: a rounded body from x = 0 to w - 7/8 arcWidth, then a tail whose concave
		// curve comes from an oval starting at that edge, ending in a small tip semicircle at the
		// top right.
		if(isLocal) {
			float stroke;
			
			if(brush == null){
				stroke = 0f;
			} else {
				stroke = strokeWidth;
			}
			path.moveTo(stroke, arcWidth+stroke);
			path.arcTo(new RectF(stroke, stroke, arcWidth*2 + stroke, arcWidth*2 + stroke), 180f, 90f); // 左上角
			path.lineTo(w-stroke-arcWidth/8, stroke);
			path.arcTo(new RectF(w - arcWidth/4-arcWidth/8-stroke, stroke, w-arcWidth/8-stroke, arcWidth/4+stroke), -90, 180); // 尖端
			path.arcTo(new RectF(w - arcWidth*7/8-stroke, arcWidth/4+stroke, w + arcWidth*5/8 -stroke, arcWidth*17/4 +stroke), -90f, -90); // 右上角
			path.lineTo(w - arcWidth*7/8 - stroke, h - arcWidth - stroke);
			path.arcTo(new RectF(w - arcWidth*2 - arcWidth*7/8 - stroke, h - arcWidth*2 - stroke, w - arcWidth*7/8 - stroke, h - stroke), 0, 90); // 右下角
			path.lineTo(arcWidth+stroke, h-stroke);
			path.arcTo(new RectF(stroke, h-arcWidth*2-stroke, arcWidth*2+stroke, h-stroke), 90f, 90f); // 左下角
			path.close();
			
			// The same outline with no inset, so it fills the full view and forms the rim around
			// the inset fill.
			stroke = 0f;
			strokePath.moveTo(stroke, arcWidth+stroke);
			strokePath.arcTo(new RectF(stroke, stroke, arcWidth*2+stroke, arcWidth*2+stroke), 180f, 90f); // 左上角
			strokePath.lineTo(w-stroke-arcWidth/8, stroke);
			strokePath.arcTo(new RectF(w - arcWidth/4-arcWidth/8-stroke, stroke, w-arcWidth/8-stroke, arcWidth/4+stroke), -90, 180); // 尖端
			strokePath.arcTo(new RectF(w - arcWidth*7/8-stroke, arcWidth/4+stroke, w + arcWidth*5/8-stroke, arcWidth*17/4+stroke), -90f, -90); // 右上角
			strokePath.lineTo(w - arcWidth*7/8-stroke, h - arcWidth-stroke);
			strokePath.arcTo(new RectF(w - arcWidth*2 - arcWidth*7/8-stroke, h - arcWidth*2-stroke, w - arcWidth*7/8-stroke, h-stroke), 0, 90); // 右下角
			strokePath.lineTo(arcWidth+stroke, h-stroke);
			strokePath.arcTo(new RectF(stroke, h-arcWidth*2-stroke, arcWidth*2+stroke, h-stroke), 90f, 90f); // 左下角
			strokePath.close();
			
			// Each case picks which part of the outline the vertical line x = pw crosses: the left
			// corners, the straight body, the bottom-right corner, the tail, or past the tip.
			if(pw <= arcWidth) {
				// Angle on the left corner circles where x = pw. For pw = arcWidth/2, cosa = 0.5
				// and getArcCos gives 60, so the top arc runs from 240 back to 180 degrees and the
				// bottom arc from 180 to 120, both ending at x = arcWidth/2.
				float cosa = (arcWidth-pw)/arcWidth;
				progressPath.arcTo(new RectF(0, 0, arcWidth*2, arcWidth*2), 180+getArcCos(cosa), -getArcCos(cosa));
				progressPath.lineTo(0, h-arcWidth);
				progressPath.arcTo(new RectF(0,h-arcWidth*2, arcWidth*2, h), 180f, -getArcCos(cosa));
				progressPath.close();
			} else if(pw <= w - arcWidth*15/8){
				progressPath.moveTo(pw, 0);
				progressPath.lineTo(arcWidth, 0);
				progressPath.arcTo(new RectF(0, 0, arcWidth*2, arcWidth*2), -90f, -90f); // 左上角
				progressPath.lineTo(0, h - arcWidth);
				progressPath.arcTo(new RectF(0,h-arcWidth*2, arcWidth*2, h), 180f, -90f);
				progressPath.lineTo(pw, h);
				progressPath.close();
			} else if(pw <= w - arcWidth*7/8){
				// Angle on the bottom-right corner circle centred at x = w - 15/8 arcWidth, so the
				// arc ending at that angle lands at x = pw.
				float cosa = (pw-w+arcWidth*15/8)/arcWidth;
				progressPath.moveTo(pw, 0);
				progressPath.lineTo(arcWidth, 0);
				progressPath.arcTo(new RectF(0, 0, arcWidth*2, arcWidth*2), -90f, -90f); // 左上角
				progressPath.lineTo(0, h - arcWidth);
				progressPath.arcTo(new RectF(0,h-arcWidth*2, arcWidth*2, h), 180f, -90f);
				progressPath.lineTo(w-arcWidth*15/8, h);
				progressPath.arcTo(new RectF(w - arcWidth*2 - arcWidth*7/8, h - arcWidth*2, w - arcWidth*7/8, h), 90f, getArcCos(cosa)-90);
				progressPath.close();
			} else if(pw <= w - arcWidth/8){
				float cosa = (arcWidth*3/4f-pw+w-arcWidth*7/8)/arcWidth;
				progressPath.arcTo(new RectF(w - arcWidth*7/8, arcWidth/4, w + arcWidth*5/8, arcWidth*17/4), 180, getArcCos(cosa)); // 右上角
				progressPath.lineTo(pw, 0);
				progressPath.lineTo(arcWidth, 0);
				progressPath.arcTo(new RectF(0, 0, arcWidth*2, arcWidth*2), -90f, -90f); // 左上角
				progressPath.lineTo(0, h - arcWidth);
				progressPath.arcTo(new RectF(0,h-arcWidth*2, arcWidth*2, h), 180f, -90f);
				progressPath.lineTo(w-arcWidth*15/8, h);
				progressPath.arcTo(new RectF(w - arcWidth*2 - arcWidth*7/8, h - arcWidth*2, w - arcWidth*7/8, h), 90f, -90);
				progressPath.close();
			} else {
				progressPath.moveTo(0, arcWidth);
				progressPath.arcTo(new RectF(0, 0, arcWidth*2, arcWidth*2), 180, 90); // 左上角
				progressPath.lineTo(w - arcWidth/8, 0);
				progressPath.arcTo(new RectF(w - arcWidth/4 - arcWidth/8, 0, w - arcWidth/8, arcWidth/4), -90, 180);
				progressPath.arcTo(new RectF(w - arcWidth*7/8, arcWidth/4, w + arcWidth*5/8, arcWidth*17/4), -90f, -90);
				progressPath.lineTo(w - arcWidth*7/8, h - arcWidth);
				progressPath.arcTo(new RectF(w- arcWidth*2-arcWidth*7/8, h - arcWidth*2,w-arcWidth*7/8,  h), 0f, 90);
				progressPath.lineTo(arcWidth, h);
				progressPath.arcTo(new RectF(0, h - arcWidth*2, arcWidth*2, h), 90f, 90);
				progressPath.close();
			}
		} else {
			float stroke;
			if(brush == null){
				stroke = 0f;
			} else {
				stroke = strokeWidth;
			}
			
			path.moveTo(arcWidth*7/8 + stroke, arcWidth*9/4 + stroke);
			path.arcTo(new RectF(stroke-arcWidth*5/8, arcWidth/4+stroke, arcWidth*7/8+stroke, arcWidth*17/4+stroke), 0, -90); // 尖端
			path.arcTo(new RectF(stroke, stroke, arcWidth/4+stroke, arcWidth/4+stroke), 90, 180);
			path.lineTo(w-stroke-arcWidth, stroke);
			path.arcTo(new RectF(w-arcWidth*2-stroke, stroke, w-stroke, arcWidth*2+stroke), -90f, 90);
			path.lineTo(w-stroke, h - arcWidth-stroke);
			path.arcTo(new RectF(w-arcWidth*2-stroke, h-arcWidth*2-stroke, w-stroke, h-stroke), 0f, 90);
			path.lineTo(arcWidth*15/8+stroke, h-stroke);
			path.arcTo(new RectF(arcWidth*7/8+stroke, h-arcWidth*2-stroke, arcWidth*23/8+stroke, h-stroke), 90f, 90f);
			path.close();
			
			// Uninset copy for the white rim, as on the local side.
			stroke = 0f;
			strokePath.moveTo(arcWidth*7/8 + stroke, arcWidth*9/4 + stroke);
			strokePath.arcTo(new RectF(stroke-arcWidth*5/8, arcWidth/4+stroke, arcWidth*7/8+stroke, arcWidth*17/4+stroke), 0, -90); // 尖端
			strokePath.arcTo(new RectF(stroke, stroke, arcWidth/4+stroke, arcWidth/4+stroke), 90, 180);
			strokePath.lineTo(w-stroke-arcWidth, stroke);
			strokePath.arcTo(new RectF(w-arcWidth*2-stroke, stroke, w-stroke, arcWidth*2+stroke), -90f, 90);
			strokePath.lineTo(w-stroke, h - arcWidth-stroke);
			strokePath.arcTo(new RectF(w-arcWidth*2-stroke, h-arcWidth*2-stroke, w-stroke, h-stroke), 0f, 90);
			strokePath.lineTo(arcWidth*15/8+stroke, h-stroke);
			strokePath.arcTo(new RectF(arcWidth*7/8+stroke, h-arcWidth*2-stroke, arcWidth*23/8+stroke, h-stroke), 90f, 90f);
			strokePath.close();
			
			// Up to arcWidth/8 only the tip semicircle is covered.
			if(pw <= arcWidth/8) {
				progressPath.moveTo(arcWidth/8 + 0, arcWidth/4);
				progressPath.arcTo(new RectF(0, 0, arcWidth/4, arcWidth/4), 90, 180);
				progressPath.close();
			} else if(pw <= arcWidth*7/8) {
				// Angle on the tail oval centred at x = arcWidth/8 with horizontal radius 3/4
				// arcWidth. For pw = arcWidth/2, cosa = 0.5 and the angle is 60, so the arc ends
				// at -60 degrees, x = arcWidth/8 + 3/4 arcWidth * 0.5 = pw.
				float cosa = (pw-arcWidth/8)/(arcWidth*3/4f);
				progressPath.moveTo(arcWidth/8 + 0, arcWidth/4);
				progressPath.arcTo(new RectF(-arcWidth*5/8 + 0, arcWidth/4 + 0, arcWidth*7/8, arcWidth*17/4), -90f, 90-getArcCos(cosa));
				progressPath.lineTo(pw, 0);
				progressPath.lineTo(w + arcWidth/8, 0);
				progressPath.arcTo(new RectF(0, 0, arcWidth/4, arcWidth/4), -90f, -180);
				progressPath.close();
			} else if(pw <= arcWidth*15/8){
				// Angle on the bottom-left corner circle centred at x = 15/8 arcWidth; the arc
				// ends at 180 minus that angle, which lies at x = pw.
				float cosa = (arcWidth*15/8-pw)/arcWidth;
				progressPath.moveTo(arcWidth*7/8 + 0, h - arcWidth);
				progressPath.arcTo(new RectF(arcWidth*7/8 + 0, h - arcWidth*2, arcWidth*23/8, h), 180f, -getArcCos(cosa));
				progressPath.lineTo(pw, 0);
				progressPath.lineTo(w + arcWidth/8, 0);
				progressPath.arcTo(new RectF(0, 0, arcWidth/4, arcWidth/4), -90f, -180);
				progressPath.arcTo(new RectF(-arcWidth*5/8+0, arcWidth/4+0, arcWidth*7/8, arcWidth*17/4), -90f, 90);
				progressPath.close();
			} else if(pw <= w - arcWidth){
				progressPath.moveTo(arcWidth*7/8 + 0, h - arcWidth);
				progressPath.arcTo(new RectF(arcWidth*7/8 + 0, h - arcWidth*2, arcWidth*23/8, h), 180f, -90);
				progressPath.lineTo(pw, h);
				progressPath.lineTo(pw, 0);
				progressPath.lineTo(arcWidth/8 + 0, 0);
				progressPath.arcTo(new RectF(0, 0, arcWidth/4, arcWidth/4), -90f, -180);
				progressPath.arcTo(new RectF(-arcWidth*5/8+0, arcWidth/4+0, arcWidth*7/8, arcWidth*17/4), -90f, 90);
				progressPath.close();
			} else {
				// Angle on the right corner circles centred at x = w - arcWidth; both arcs meet x
				// = pw at that angle.
				float cosa = (pw - w + arcWidth)/arcWidth;
				progressPath.arcTo(new RectF(w-arcWidth*2, 0, w, arcWidth*2), -getArcCos(cosa), -(90-getArcCos(cosa)));
				progressPath.lineTo(arcWidth/8 + 0, 0);
				progressPath.arcTo(new RectF(0, 0, arcWidth/4, arcWidth/4), -90f, -180);
				progressPath.arcTo(new RectF(-arcWidth*5/8+0, arcWidth/4+0, arcWidth*7/8, arcWidth*17/4), -90f, 90);
				progressPath.lineTo(arcWidth*7/8 + 0, h - arcWidth);
				progressPath.arcTo(new RectF(arcWidth*7/8 + 0, h - arcWidth*2, arcWidth*23/8, h), 180f, -90);
				progressPath.lineTo(pw, h);
				progressPath.arcTo(new RectF(w-arcWidth*2, h-arcWidth*2, w, h), 90f, -(90-getArcCos(cosa)));
				progressPath.close();
			}
		}
	}

	/**
	 * Returns acos in whole degrees, truncated: 0.5 gives 60 and 1 gives 0. Input outside -1..1
	 * yields NaN, which the int cast turns into 0.
	 */
	private int getArcCos(float cosa) {
		return (int) (Math.acos(cosa) * 180 / Math.PI);
	}

	/**
	 * Redraws only when the value changes, unless force is set.
	 */
	public void setProgress(int progress, boolean force) {
		if(this.progress != progress || force) {
			this.progress = progress;
			invalidate();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
