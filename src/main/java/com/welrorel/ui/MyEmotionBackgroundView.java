/*
 * Turns touches on this view into click, long-click and long-click-release callbacks on a
 * MyTouchListener by polling while the finger is down. A press starts a runnable that reposts
 * itself every 20 ms and adds to an elapsed counter. Release or cancel sets a flag that a
 * still-pending tick reads, which stops the timer and resets the scale of the view given to
 * setImageView. That view must be set before such a tick runs.
 */
package com.welrorel.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyEmotionBackgroundView extends View {
    private static final int LONG_CLICK_TIME = 500;
    private static final int REFRESH_INTERVAL = 20;

    private Context _context;
    private View imageView;
    private Handler _handler;
    private Runnable _runnable;
    private int _touchTime;
    private boolean _longClicked,
                    _canceled;
    private MyTouchListener _myTouchListener;

    public MyEmotionBackgroundView(Context context) {
        super(context);
        _context = context;
        init();
    }

    public MyEmotionBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        init();
    }

    public MyEmotionBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _context = context;
        init();
    }

    public void setImageView(View imageView) {
        this.imageView = imageView;
    }

    private void init() {
        _handler = new Handler();
        _runnable = new Runnable() {
            @Override
            public void run() {
                if (_canceled) {
                    imageView.setScaleX(1f);
                    imageView.setScaleY(1f);
                } else {
                    // Time is counted in ticks rather than by the clock. The 25th tick reaches
                    // 500, fires OnLongClick once and posts nothing more.
                    _touchTime += REFRESH_INTERVAL;
                    if (_touchTime >= LONG_CLICK_TIME) {
                        _longClicked = true;
                        if (_myTouchListener != null) {
                            _myTouchListener.OnLongClick();
                        }
                    } else {
                        _handler.postDelayed(this, REFRESH_INTERVAL);
                    }
                }
            }
        };
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        _touchTime = 0;
                        _longClicked = false;
                        _canceled = false;
                        // State is reset before the timer starts, so each press is timed from
                        // zero.
                        _handler.postDelayed(_runnable, REFRESH_INTERVAL);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Release picks the callback: OnLongClickCancel if the 500 ms mark was
                        // reached, OnClick otherwise.
                        _canceled = true;
                        if (_myTouchListener != null) {
                            if (_longClicked) {
                                _myTouchListener.OnLongClickCancel();
                            } else {
                                _myTouchListener.OnClick();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // A cancelled gesture stops the timer but fires no callback.
                        _canceled = true;
                        break;
                }
                // Returning true from ACTION_DOWN is what keeps the later up and cancel events
                // coming to this listener.
                return true;
            }
        });
    }

    public void setMyTouchListener(MyTouchListener myTouchListener) {
        _myTouchListener = myTouchListener;
    }

    public interface MyTouchListener {
        void OnLongClick();
        void OnLongClickCancel();
        void OnClick();
    }
}
