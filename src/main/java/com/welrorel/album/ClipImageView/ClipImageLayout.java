/*
 * Lays an image under a fixed clip frame and clips out what lies inside it. A single matrix maps
 * bitmap pixels to view coordinates, and every part reads or changes it. resetMatrix centre-crops
 * the image into the frame, and pinch and drag gestures then change it. fitToFrame runs after each
 * gesture so the image always covers the frame. dispatchDraw shades the area outside the frame,
 * and clip() maps the frame back through the inverse matrix into bitmap pixels.
 */
package com.welrorel.album.ClipImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import in.srain.cube.util.LocalDisplay;

/**
 * Shows an image that can be moved and pinch-zoomed under a clip frame (square for an avatar,
 * 16:9 for a cover); clip() returns the part of the image inside the frame.
 */
public class ClipImageLayout extends RelativeLayout {

    private final ImageView _image;
    /**
     * Bitmap-to-view mapping that resetMatrix, the gestures, fitToFrame and clip all share.
     */
    private final Matrix _matrix = new Matrix();
    private final Paint _shade = new Paint();
    private final Paint _border = new Paint();
    private final ScaleGestureDetector _scaleDetector;
    private Bitmap _bitmap;
    private boolean _isCover = false;
    /**
     * Last pointer position; a drag moves the image by the change since this point.
     */
    private float _lastX, _lastY;

    public ClipImageLayout(Context context) {
        this(context, null);
    }

    public ClipImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.BLACK);
        _image = new ImageView(context);
        _image.setScaleType(ImageView.ScaleType.MATRIX);
        addView(_image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _shade.setColor(0xAA000000);
        _border.setColor(Color.WHITE);
        _border.setStyle(Paint.Style.STROKE);
        _border.setStrokeWidth(2);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the fingers' focus point; fitToFrame then undoes any zoom-out that
                // would uncover the frame.
                _matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(),
                        detector.getFocusX(), detector.getFocusY());
                fitToFrame();
                return true;
            }
        });
    }

    public void setIsCover(boolean isCover) {
        _isCover = isCover;
        // The frame shape changes between square and 16:9, so the image is fitted again.
        resetMatrix();
        invalidate();
    }

    public void setImagePath(String path) {
        _bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        _image.setImageBitmap(_bitmap);
        // Does nothing before layout, when the width is 0; onSizeChanged fits the image once a
        // size is known.
        resetMatrix();
    }

    /** The frame: full width less a margin, centred; square, or 16:9 for a cover. */
    private RectF frame() {
        // e.g. a 1080 px wide view at density 3 has a 60 px margin, so the frame is 960 wide: 960
        // high when square, 540 for a cover.
        float margin = LocalDisplay.dp2px(20);
        float width = getWidth() - 2 * margin;
        float height = _isCover ? width * 9 / 16 : width;
        float top = (getHeight() - height) / 2;
        return new RectF(margin, top, margin + width, top + height);
    }

    private RectF imageBounds() {
        RectF r = new RectF(0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        _matrix.mapRect(r);
        return r;
    }

    private void resetMatrix() {
        if (_bitmap == null || getWidth() == 0) return;
        RectF f = frame();
        // The larger ratio makes the image cover the frame, e.g. a 2000x1000 bitmap in a 960x960
        // frame gets max(0.48, 0.96) = 0.96 and becomes 1920x960, centred.
        float scale = Math.max(f.width() / _bitmap.getWidth(), f.height() / _bitmap.getHeight());
        _matrix.reset();
        _matrix.postScale(scale, scale);
        _matrix.postTranslate(f.centerX() - _bitmap.getWidth() * scale / 2, f.centerY() - _bitmap.getHeight() * scale / 2);
        _image.setImageMatrix(_matrix);
    }

    /** Keeps the image covering the whole frame. */
    private void fitToFrame() {
        RectF f = frame();
        RectF b = imageBounds();
        // A scale above 1 means the image has become smaller than the frame in some direction, so
        // it is enlarged about the frame's centre.
        float scale = Math.max(f.width() / b.width(), f.height() / b.height());
        if (scale > 1) {
            _matrix.postScale(scale, scale, f.centerX(), f.centerY());
            b = imageBounds();
        }
        // Pulls an edge that has moved inside the frame back to the frame's edge, e.g. image left
        // 100 and frame left 60 gives dx = -40.
        float dx = b.left > f.left ? f.left - b.left : (b.right < f.right ? f.right - b.right : 0);
        float dy = b.top > f.top ? f.top - b.top : (b.bottom < f.bottom ? f.bottom - b.bottom : 0);
        _matrix.postTranslate(dx, dy);
        _image.setImageMatrix(_matrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are still consumed when there is no image.
        if (_bitmap == null) return true;
        _scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _lastX = event.getX();
                _lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a one-finger move drags, but the position is updated below in every case so
                // the next drag does not jump.
                if (!_scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    _matrix.postTranslate(event.getX() - _lastX, event.getY() - _lastY);
                    fitToFrame();
                }
                _lastX = event.getX();
                _lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, tracking goes on from another finger: pointer 1 if pointer
                // 0 lifted, otherwise pointer 0.
                _lastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                _lastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The shade is drawn after the child, so it lies over the image.
        super.dispatchDraw(canvas);
        RectF f = frame();
        // Top band, bottom band, and the left and right strips beside the frame together shade
        // everything outside it.
        canvas.drawRect(0, 0, getWidth(), f.top, _shade);
        canvas.drawRect(0, f.bottom, getWidth(), getHeight(), _shade);
        canvas.drawRect(0, f.top, f.left, f.bottom, _shade);
        canvas.drawRect(f.right, f.top, getWidth(), f.bottom, _shade);
        canvas.drawRect(f, _border);
    }

    /** The image part under the frame, at the image's own resolution. */
    public Bitmap clip() {
        if (_bitmap == null) return null;
        RectF f = frame();
        Matrix inverse = new Matrix();
        // The inverse maps the frame from view coordinates back into bitmap pixels.
        _matrix.invert(inverse);
        inverse.mapRect(f);
        // Clamped to the bitmap so the rectangle never reaches past its edges.
        Rect src = new Rect(Math.max(0, Math.round(f.left)), Math.max(0, Math.round(f.top)),
                Math.min(_bitmap.getWidth(), Math.round(f.right)), Math.min(_bitmap.getHeight(), Math.round(f.bottom)));
        // At least 1 pixel each way, since createBitmap rejects a zero width or height.
        return Bitmap.createBitmap(_bitmap, src.left, src.top, Math.max(1, src.width()), Math.max(1, src.height()));
    }
}
