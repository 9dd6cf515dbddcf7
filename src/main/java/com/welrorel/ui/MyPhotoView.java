/*
 * Stacks three full-size children in a FrameLayout: a spinning progress icon, a center-cropped
 * photo, and a clickable overlay that receives this view's click and long-click listeners. The
 * icon is rotated by an infinite linear animator. startProgress shows it and starts the animator
 * when needed. Setting an image through setImageResource or setImageBitmap calls finishProgress,
 * which hides the icon and cancels the animator. The attach and detach callbacks restart or cancel
 * the animator, so it does not run while the view is off the window. Padding set on this view goes
 * to the photo, and setProgressPadding pads the icon.
 */
package com.welrorel.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MyPhotoView extends FrameLayout{

    private Context      _context;
    private ImageView    _photoView;
    private ObjectAnimator _animator;
    private ImageView    _progress;
    private View         _clickBoard;

    public MyPhotoView(Context context) {
        super(context);
        this._context = context;
    }

    public MyPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this._context = context;
        init(attrs);
    }

    public MyPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this._context = context;
        init(attrs);
    }

    /**
     * The call order fixes the stacking: the icon is added first (bottom), then the photo, then
     * the overlay on top, so the overlay covers the whole area for touches.
     */
    private void init(AttributeSet attrs) {
        initProgress();
        initPhotoView();
        initClickBoard();
    }

    private void initPhotoView() {
        _photoView = new ImageView(_context);
        LayoutParams layoutParamsTop = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _photoView.setLayoutParams(layoutParamsTop);
        _photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(_photoView);
    }

    private void initProgress() {
        _progress = new ImageView(_context);
        _progress.setImageResource(R.drawable.ic_download);
        LayoutParams layoutParamsTop = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _progress.setLayoutParams(layoutParamsTop);
        addView(_progress);
        // Rotates to 7200 degrees, which is 20 full turns, over 20000 ms, so one turn per second;
        // linear interpolation and RESTART repeats keep the speed constant across each repeat.
        _animator = ObjectAnimator.ofFloat(
                _progress,
                "rotation",
                7200).setDuration(
                        20000);
        _animator.setInterpolator(new LinearInterpolator());
        _animator.setRepeatCount(ObjectAnimator.INFINITE);
        _animator.setRepeatMode(ValueAnimator.RESTART);
        // The spinner runs from construction onward even while hidden. It stops when the progress
        // finishes or the view is detached, and startProgress or a reattach while shown restarts it.
        _animator.start();
        _progress.setVisibility(INVISIBLE);
    }

    public void startProgress() {
        _progress.setVisibility(VISIBLE);
        if (!_animator.isStarted()) {
            _animator.start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check covers a view built without init, where neither the animator nor the icon
        // exists; the visibility test keeps a hidden icon from spinning after reattach.
        if (null != _animator && _progress.getVisibility() == VISIBLE && !_animator.isStarted()) {
            _animator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (null != _animator) {
            // Only the animator is cancelled; the icon's visibility is left as it was, so
            // onAttachedToWindow can tell whether to restart it.
            _animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    private void initClickBoard() {
        _clickBoard = new View(_context);
        LayoutParams layoutParamsTop = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _clickBoard.setLayoutParams(layoutParamsTop);
        _clickBoard.setBackgroundResource(R.drawable.my_photo_view_click_board);
        _clickBoard.setClickable(true);
        addView(_clickBoard);
    }

    public void finishProgress() {
        // Guards against a view built without init, where the icon and animator are both null.
        if (null != _progress) {
            _progress.setVisibility(INVISIBLE);
            _animator.cancel();
        }
    }

    public void setImageResource(int resid) {
        _photoView.setImageResource(resid);
        // Any image set through this view ends the progress display at once, whether or not
        // startProgress was called.
        finishProgress();
    }

    public void setImageBitmap(Bitmap bitmap) {
        _photoView.setImageBitmap(bitmap);
        finishProgress();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Listeners go to the topmost overlay instead of the frame, since the clickable overlay
        // receives the touches.
        _clickBoard.setOnClickListener(l);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        _clickBoard.setOnLongClickListener(l);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The frame itself gets no padding; only the photo is inset, while the icon and overlay
        // still fill the frame.
        _photoView.setPadding(left, top, right, bottom);
    }

    public void setProgressPadding(int left, int top, int right, int bottom) {
        _progress.setPadding(left, top, right, bottom);
    }

    public ImageView getPhotoView() {
        return _photoView;
    }
}
