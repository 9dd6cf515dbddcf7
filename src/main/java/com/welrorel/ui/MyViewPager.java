/*
 * A ViewPager whose touch paging can be switched off: while the flag is false it neither
 * intercepts nor handles touches, so swipes go to its children and only code changes pages.
 */
package com.welrorel.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging by swipe can be switched off (setCanFlipping(false)).
 */
public class MyViewPager extends ViewPager {

    private boolean _canFlipping = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanFlipping(boolean canFlipping) {
        _canFlipping = canFlipping;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With the flag off, super never sees the event, so no drag can begin.
        return _canFlipping && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return _canFlipping && super.onTouchEvent(ev);
    }
}
