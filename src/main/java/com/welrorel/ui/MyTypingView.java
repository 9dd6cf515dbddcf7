/*
 * Highlights three child dots of a LinearLayout one at a time, in rotation. initViews must run
 * once the child views exist, to fill the dot array. startProgress then posts a Handler loop that
 * redraws the dots and re-posts itself every 300 ms. Detaching removes the loop and marks it so
 * the next attach starts it again.
 */
package com.welrorel.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MyTypingView extends LinearLayout {

    private Context mContext;
    private boolean _running = false;
    /**
     * Set only when a running loop is stopped by detach, so reattach restarts just the loops that
     * were running.
     */
    private boolean _resumeOnAttach = false;
    private Handler _handler;
    private Runnable _runnable;
    private int     _activeIndex;
    private View[] views = new View[3];

    public MyTypingView(Context context) {
        super(context);
        mContext = context;
    }

    public MyTypingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public MyTypingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public void startProgress() {
        if (!_running) {
            _running = true;
            // The no-argument Handler binds to the calling thread's Looper, so startProgress must
            // be called on a thread that has one, such as the UI thread.
            final Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    for (int i = 0; i < views.length; ++i) {
                        // Null entries are skipped, so starting before initViews draws nothing but
                        // still advances the index.
                        if (views[i] != null) {
                            views[i].setBackgroundResource(_activeIndex == i ? R.drawable.typing_active : R.drawable.typing);
                        }
                    }
                    // The index cycles 0, 1, 2, 0, and a new step comes every 300 ms. The loop
                    // keeps re-posting itself until the view is detached from its window.
                    _activeIndex = (_activeIndex + 1) % views.length;
                    handler.postDelayed(this, 300);
                }
            };
            _handler = handler;
            _runnable = runnable;
            // The first step comes after 100 ms; each later step after 300 ms.
            handler.postDelayed(runnable, 100);
        }

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_resumeOnAttach) {
            _resumeOnAttach = false;
            startProgress();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // _activeIndex is kept across detach, so a restarted loop continues from the same dot.
        if (_running) {
            _handler.removeCallbacks(_runnable);
            _running = false;
            _resumeOnAttach = true;
        }
    }

    public void initViews() {
        views[0] = this.findViewById(R.id.typing_1);
        views[1] = this.findViewById(R.id.typing_2);
        views[2] = this.findViewById(R.id.typing_3);
    }
}
