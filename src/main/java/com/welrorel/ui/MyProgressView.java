/*
 * Draws a spinner inside a FrameLayout, configured from XML attributes. With network_theme it
 * shows one download icon; otherwise a dark or light bottom image lies under a top image. In both
 * cases the top image is rotated by an infinite linear animator that starts at construction.
 * stopProgress ends the animator, then either swaps the icon for a finished image (network theme)
 * or removes every child. Detach pauses a running animator and attach resumes a paused one.
 */
package com.welrorel.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MyProgressView extends FrameLayout{

    private ImageView   _top;
    private Context     mContext;
    /**
     * These defaults match the attribute defaults read in startProgress.
     */
    private boolean     blackTheme = true;
    private boolean     networkTheme = false;
    private ObjectAnimator _animator;

    /**
     * This constructor reads no attributes and creates no animator, so stopProgress only clears
     * the view.
     */
    public MyProgressView(Context context) {
        super(context);
        mContext = context;
    }

    public MyProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        startProgress(attrs);
    }

    public MyProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        startProgress(attrs);
    }

    private void startProgress(AttributeSet attrs) {
        final TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.progressView);
        // When the attributes are absent, black_theme defaults to true and network_theme to false,
        // so plain use gives the dark two-layer spinner.
        blackTheme = typedArray.getBoolean(R.styleable.progressView_black_theme, true);
        networkTheme = typedArray.getBoolean(R.styleable.progressView_network_theme, false);

        if (networkTheme) {
            _top = new ImageView(mContext);
            _top.setImageResource(R.drawable.ic_download);
            ViewGroup.LayoutParams layoutParamsTop = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            _top.setLayoutParams(layoutParamsTop);
            addView(_top);

            // 7200 degrees over 20000 ms is one turn per second; linear interpolation and RESTART
            // repeats keep that rate across every cycle.
            _animator = ObjectAnimator.ofFloat(
                    _top,
                    "rotation",
                    7200).setDuration(
                    20000);
            _animator.setInterpolator(new LinearInterpolator());
            _animator.setRepeatCount(ObjectAnimator.INFINITE);
            _animator.setRepeatMode(ValueAnimator.RESTART);
            _animator.start();
        } else {
            ImageView bottom = new ImageView(mContext);
            // blackTheme true picks the dark drawables and false the white ones, for both the
            // bottom and top layers.
            bottom.setImageResource(blackTheme ? R.drawable.ic_progress_dark_bottom : R.drawable.ic_progress_white_bottom);
            ViewGroup.LayoutParams layoutParamsBottom = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            bottom.setLayoutParams(layoutParamsBottom);
            addView(bottom);

            // The top image is added after the bottom one so it draws above it, and it is the only
            // child that rotates.
            _top = new ImageView(mContext);
            _top.setImageResource(blackTheme ? R.drawable.ic_progress_dark_top : R.drawable.ic_progress_white_top);
            ViewGroup.LayoutParams layoutParamsTop = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            _top.setLayoutParams(layoutParamsTop);
            addView(_top);

            _animator = ObjectAnimator.ofFloat(
                    _top,
                    "rotation",
                    7200).setDuration(
                    20000);
            _animator.setInterpolator(new LinearInterpolator());
            _animator.setRepeatCount(ObjectAnimator.INFINITE);
            _animator.setRepeatMode(ValueAnimator.RESTART);
            _animator.start();
        }
    }

    public void stopProgress() {
        if (_animator != null) {
            // end sets rotation to its final 7200 degrees, a whole multiple of 360, so the image
            // comes to rest upright.
            _animator.end();
        }

        if (networkTheme) {
            if (_top != null) {
                _top.setImageResource(R.drawable.ic_download_okay);
            }
        } else {
            // In the two-layer theme both images are removed, leaving an empty frame as the
            // finished state.
            removeAllViews();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a paused animator is resumed, so one already ended by stopProgress is not started
        // again.
        if (_animator != null && _animator.isPaused()) {
            _animator.resume();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pausing only a running animator keeps an ended one ended, and keeps the rotation angle
        // for the resume on reattach.
        if (_animator != null && _animator.isRunning()) {
            _animator.pause();
        }
        super.onDetachedFromWindow();
    }
}
