/*
 * Animates one float property of a view with an ObjectAnimator, can show a touch-isolation view
 * for the length of the run, and notifies one end listener. Either constructor builds the animator
 * and attaches the same callbacks. start shows the isolation view, sets the running flag and
 * starts the animator. The end callback then calls the listener, clears the flag and hides the
 * isolation view. The setters return this, so they can be chained before start.
 */
package com.welrorel.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

public class MyObjectAnimatorHelper {

    private ObjectAnimator     _animator;
    private View               _touchIsolation;
    private OnAnimationEndListener _listener;
    /**
     * True from start until the animator reports its end; isRunning reads this flag rather than
     * asking the animator.
     */
    private boolean _running = false;

    public interface OnAnimationEndListener {
        void onAnimationEnd();
    }

    public MyObjectAnimatorHelper(View view, String type, float valueStart, float valueEnd, long duration) {
        // Two values give an explicit start and end for the property named by type, for example
        // "alpha" from 1 to 0 over duration ms.
        _animator = ObjectAnimator.ofFloat(
                view,
                type,
                valueStart, valueEnd
        ).setDuration(duration);
        _animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener runs before _running is cleared, so isRunning still returns true
                // inside the callback.
                if (null != _listener) {
                    _listener.onAnimationEnd();
                }
                _running = false;
                if (null != _touchIsolation) {
                    _touchIsolation.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel only the isolation view is hidden here; the listener and the running
                // flag are left to onAnimationEnd.
                if (null != _touchIsolation) {
                    _touchIsolation.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    public MyObjectAnimatorHelper(View view, String type, float value, long duration) {
        // With a single value, ObjectAnimator takes the property's current value as the start, so
        // the view animates from wherever it is now to value.
        _animator = ObjectAnimator.ofFloat(
                view,
                type,
                value
        ).setDuration(duration);
        _animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (null != _listener) {
                    _listener.onAnimationEnd();
                }
                _running = false;
                if (null != _touchIsolation) {
                    _touchIsolation.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (null != _touchIsolation) {
                    _touchIsolation.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    public void start() {
        // The isolation view becomes visible before the animator starts and stays up until the end
        // or cancel callback hides it again.
        if (null != _touchIsolation) {
            _touchIsolation.setVisibility(View.VISIBLE);
        }
        _running = true;
        _animator.start();
    }

    public MyObjectAnimatorHelper setTouchIsolation(View touchIsolation) {
        this._touchIsolation = touchIsolation;
        return this;
    }

    public void end() {
        // Ending jumps the property to its final value and fires onAnimationEnd, so the listener
        // still runs and _running is cleared.
        _animator.end();
    }

    public MyObjectAnimatorHelper setOnAnimationEndListener(OnAnimationEndListener l) {
        this._listener = l;
        return this;
    }

    public boolean isRunning() {
        return _running;
    }
}
