/*
 * Draws a horizontal dash-dot line in a colour from the line_color attribute. The pattern is
 * rendered once into a bitmap and kept in a map shared by every instance. Later draws reuse the
 * bitmap for that colour while its size matches the view; otherwise they rebuild it and replace
 * the cached one.
 */
package com.welrorel.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.melnedor.DeviceHelper;

import java.util.HashMap;

public class MyDottedLine extends View {

	private static HashMap<Integer, Bitmap> bitmapCache = new HashMap<>();
	private int color;
	private Context mContext;

	public MyDottedLine(Context context) {
		super(context);
		mContext = context;
	}

	public MyDottedLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initColor(attrs);
	}
	
	public MyDottedLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initColor(attrs);
	}
	
	private void initColor(AttributeSet attrs) {
		TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.myDottedLine);
		// Instances built with only a Context skip this, so color stays 0, which is fully
		// transparent.
		color = a.getColor(R.styleable.myDottedLine_line_color, Color.parseColor("#80a0a0a0"));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The cache key is only the colour, so a cached bitmap is reused only when its size matches
		// this view's bounds; otherwise it is redrawn and replaces the cached one.
		Bitmap cached = bitmapCache.get(color);
		if (cached != null && cached.getWidth() == getWidth() && cached.getHeight() == getHeight()) {
			Paint mBitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mBitPaint.setFilterBitmap(true);
			mBitPaint.setDither(true);
			Rect mSrcRect;
			Rect mDestRect;
			mSrcRect = new Rect(0, 0, getWidth(), getHeight());
			mDestRect = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(bitmapCache.get(color), mSrcRect, mDestRect, mBitPaint);
		} else {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			paint.setColor(color);

			// The unit is the screen density truncated to an int, so 1.5 becomes 1. A result of 0,
			// as from a density below 1, falls back to 3.
			int dotted = (int) DeviceHelper.SCREEN_DENSITY;
			if (dotted == 0) {
				dotted = 3;
			}
			int line = 4 * dotted;
			int blank = 3 * dotted;

			int startWidth = 0;
			int width = getWidth();
			Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvasB = new Canvas(bm);
			int i = 0;
			// Steps cycle through dash (4 units), gap (3), dot (1) and gap (3), so the pattern
			// repeats every 11 units. At unit 2 this gives dash 0-8, dot 14-16 and the next dash
			// from 22. The last shape is clipped, so a view 25 px wide ends with a 3 px dash at
			// 22-25.
			while (startWidth < width) {
				if (i % 4 == 0) {
					RectF rectF = new RectF(startWidth, 0, (startWidth + line) > width ? width : (startWidth + line), getHeight());
					startWidth += line;
					canvasB.drawRect(rectF, paint);
				} else if (i % 4 == 2) {
					RectF rectF = new RectF(startWidth, 0, (startWidth + dotted) > width ? width : (startWidth + dotted), getHeight());
					startWidth += dotted;
					canvasB.drawRect(rectF, paint);
				} else {
					startWidth += blank;
				}
				i++;
			}
			Paint mBitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			mBitPaint.setFilterBitmap(true);
			mBitPaint.setDither(true);
			Rect mSrcRect;
			Rect mDestRect;
			mSrcRect = new Rect(0, 0, getWidth(), getHeight());
			mDestRect = new Rect(0, 0, getWidth(), getHeight());

			canvas.drawBitmap(bm, mSrcRect, mDestRect, mBitPaint);
			
			bitmapCache.put(color, bm);
		}
	}

}
