/*
 * Animated pull-to-refresh header built in code: a centred background image with a centred moon
 * image on top. The moon's size follows the pull distance, and it spins while a refresh runs. The
 * PtrFrameLayout drives the header through its PtrUIHandler callbacks, starting the rotation when
 * a refresh begins and ending it on reset. handleSuccess is called from outside to overlay a
 * completion GIF, which the next reset removes. The animator is built once in initView and reused
 * for every refresh.
 */
package com.welrorel.home.fragments;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrorel.host.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import pl.droidsonroids.gif.GifImageView;

public class AfsStyleHeader extends RelativeLayout implements PtrUIHandler {

    private ImageView _background;
    private ImageView _moon;
    private ObjectAnimator _ani;
    private GifImageView _successView;

    public AfsStyleHeader(Context context) {
        super(context);
        initView();
    }

    public AfsStyleHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AfsStyleHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        RelativeLayout.LayoutParams lpBackground = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpBackground.addRule(RelativeLayout.CENTER_IN_PARENT);
        this._background = new ImageView(getContext());
        this._background.setImageResource(R.drawable.ic_ptr_background);
        this._background.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(_background, lpBackground);

        RelativeLayout.LayoutParams lpMoon = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpMoon.addRule(RelativeLayout.CENTER_IN_PARENT);
        this._moon = new ImageView(getContext());
        this._moon.setImageResource(R.drawable.ic_ptr_moon);
        addView(_moon, lpMoon);

        // Rotates from 1 to 360 degrees in 1000 ms with a linear interpolator and infinite
        // repeats, so the moon turns once per second at a steady speed until onUIReset calls
        // end().
        this._ani = ObjectAnimator.ofFloat(_moon, "rotation", 1f, 360f);
        this._ani.setInterpolator(new LinearInterpolator());
        this._ani.setRepeatCount(ObjectAnimator.INFINITE);
        this._ani.setDuration(1000);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        // end() jumps the rotation to its final value of 360 degrees, which leaves the moon
        // upright. removeView gets whichever view handleSuccess last created.
        this._ani.end();
        removeView(_successView);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        this._ani.start();
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {

    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        // Clamps the pull percent to the range 0.5 to 1. A 30% pull draws the moon at half size,
        // 80% at 0.8, and anything past the refresh point at full size. Scaling happens only in
        // PREPARE, so the moon keeps its last scale while refreshing or closing.
        float percent = Math.max(0.5f, ptrIndicator.getCurrentPercent());
        percent = Math.min(1F, percent);

        if (status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            _moon.setScaleX(percent);
            _moon.setScaleY(percent);
        }

    }

    /**
     * Each call adds a new GifImageView aligned to the parent's end edge and overwrites
     * _successView. EventListFragment calls it when a pull-to-refresh finishes.
     */
    public void handleSuccess() {
        _successView = new GifImageView(getContext());
        _successView.setImageResource(R.drawable.gif_refresh_complete);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_END);
        addView(_successView, lp);
    }

}
