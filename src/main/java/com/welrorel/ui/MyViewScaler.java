/*
 * Implements pull-to-zoom as a touch listener. Once the touched view is scrolled to its top,
 * dragging down scales the header view from its top edge and grows its bottom margin by the added
 * height. On release or cancel, an AnimatorSet returns the scale to 1 and the margin to 0 over 250
 * ms. The inner helper exposes scale and bottom margin as properties for ObjectAnimator. onTouch
 * returns true only while a pull is active, consuming those moves.
 */
package com.welrorel.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class MyViewScaler implements  View.OnTouchListener {

    private View _scalerView;
    private boolean _alreadyTop = false;
    private float _scrollDown;
    private AnimatorSet _animatorSet;
    private OnMoveListener _listener;

    public MyViewScaler(View scalerView) {
        this._scalerView = scalerView;
        // Pivot at the top edge makes the header grow downward instead of around its center.
        this._scalerView.setPivotY(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            _alreadyTop = false;
            // A new touch cancels a running spring-back, so the drag continues from the current
            // scale.
            if (_animatorSet != null && _animatorSet.isRunning()) {
                _animatorSet.cancel();
            }
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (v.getScrollY() <= 0 && !_alreadyTop) {
                _alreadyTop = true;
                // The drag origin is the first move seen while at the top; later moves measure
                // their distance from it.
                _scrollDown = event.getY();
            }
            if (_alreadyTop) {
                _scalerView.setPivotX(_scalerView.getWidth() / 2);
                // Example: width 1000 and a 250 px drag give 250 / 1000 * 1.2 = 0.3, so scale 1.3,
                // and with height 400 a bottom margin of 120.
                float scale = (event.getY() - _scrollDown) / _scalerView.getWidth() * 1.2f;
                if (scale >= 0) {
                    _scalerView.setScaleX(1 + scale);
                    _scalerView.setScaleY(1 + scale);
                    if (_scalerView.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _scalerView.getLayoutParams();
                        // setMargins here zeroes left, top and right; the bottom margin pushes the
                        // following views down by the added height.
                        layoutParams.setMargins(0, 0, 0, (int) (_scalerView.getHeight() * scale));
                        _scalerView.setLayoutParams(layoutParams);
                    } else {
                        // Any params that are not RelativeLayout params are cast to LinearLayout
                        // params; other parent layouts fail with ClassCastException.
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) _scalerView.getLayoutParams();
                        layoutParams.setMargins(0, 0, 0, (int) (_scalerView.getHeight() * scale));
                        _scalerView.setLayoutParams(layoutParams);
                    }
                    _scalerView.requestLayout();
                } else {
                    // Dragging back above the origin ends the pull; the next move at the top
                    // records a new origin.
                    _alreadyTop = false;
                }
            }
            if (_listener != null) {
                // The listener fires on every move event, whether or not a pull is active.
                _listener.onMove();
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            AnimoterHelper animoterHelper = new AnimoterHelper(_scalerView);
            // Only end values are given; ObjectAnimator reads each start value through the
            // helper's getters.
            final ObjectAnimator oa1 = ObjectAnimator.ofFloat(animoterHelper, "scaleX", 1f);
            final ObjectAnimator oa2 = ObjectAnimator.ofFloat(animoterHelper, "scaleY", 1f);
            final ObjectAnimator oa3 = ObjectAnimator.ofInt(animoterHelper, "marginBottom", 0);

            _animatorSet = new AnimatorSet().setDuration(250);
            _animatorSet.play(oa1);
            _animatorSet.play(oa2);
            _animatorSet.play(oa3);
            _animatorSet.start();
            _alreadyTop = false;
        }
        // True only during an active pull; after up or cancel it is false, so the touched view
        // handles the event normally.
        return _alreadyTop;
    }

    public MyViewScaler setOnMoveListener(OnMoveListener l) {
        this._listener = l;
        return this;
    }

    /**
     * ObjectAnimator finds scaleX, scaleY and marginBottom through these public getter and setter
     * pairs by reflection.
     */
    class AnimoterHelper {

        private View view;

        public AnimoterHelper(View view) {
            this.view = view;
        }

        public float getScaleX() {
            return view.getScaleX();
        }

        public void setScaleX(float scaleX) {
            view.setScaleX(scaleX);
            view.requestLayout();
        }

        public float getScaleY() {
            return view.getScaleY();
        }

        public void setScaleY(float scaleY) {
            view.setScaleY(scaleY);
            view.requestLayout();
        }

        public int getMarginBottom() {
            if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                return layoutParams.bottomMargin;
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                return layoutParams.bottomMargin;
            }
        }

        public void setMarginBottom(int marginBottom) {
            if (view.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                // Unlike the drag in onTouch, this keeps the top margin and zeroes only left and
                // right.
                layoutParams.setMargins(0, layoutParams.topMargin, 0, marginBottom);
                view.setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.setMargins(0, layoutParams.topMargin, 0, marginBottom);
                view.setLayoutParams(layoutParams);
            }
            view.requestLayout();
        }
    }

    public interface OnMoveListener {
        void onMove();
    }
}
