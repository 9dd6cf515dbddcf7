/*
 * Turns a list row into a swipe-to-reveal item: the front view is dragged left over the back view,
 * and on release it animates to fully open (translated by minus the back view's width) or back to
 * zero. A press claims the row through the list's draggingView, tints the front view, cancels any
 * running animation and schedules a delayed long-click check. Moves translate the front view with
 * growing resistance, and release decides between click, open and close. State is shared with
 * FSListView through draggingView, dragging, the set of open front views, animStyle and viewPager.
 */
package com.welrorel.ui.FSListView;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * A {@link android.view.View.OnTouchListener} for an item of a {@link com.welrorel.ui.FSListView.FSListView}
 * that lets its front view be swiped to the left to reveal the back view, and reports clicks and
 * long clicks.
 */
public class FSListViewTouchListener implements View.OnTouchListener {

    /**
     * True while a close animation runs, so repeated close() calls return early; cleared in that
     * animation's end callback.
     */
    private boolean closing = false;
    private static boolean opening = false;
    /**
     * Press counter wrapping at 100; a delayed long-click runnable compares its captured value so
     * a runnable from an earlier press does nothing.
     */
    private int longClickingNumber = 0;
    /**
     * The current open or close animation; each call replaces it, and a new press or transition
     * cancels it first.
     */
    private AnimatorSet animatorSet = new AnimatorSet();
    private boolean dragging = false;
    /**
     * Raw screen x used as the base for the next move delta; once a drag starts it is reset on
     * every move, so deltas become incremental.
     */
    private float start_x;
    /**
     * True from press until the finger moves 10 px left or lifts; the long-click runnable only
     * fires while it is set.
     */
    private boolean longClicking = false;

    private View frontView;
    private View backView;
    private View[] buttons;
    /**
     * One flag per button, set once that button reaches full scale and has played its bounce;
     * every press resets all of them.
     */
    private boolean[] buttonStatus;
    /**
     * Width of one button slot, e.g. a 300 px back view with three buttons gives 100.
     */
    private int itemWidth;
    private FSListView listView;
    private boolean opened = false;
    /**
     * Set by either animation's cancel callback; the following end callback consumes it and skips
     * the final snap and state change.
     */
    private boolean cancel = false;
    /**
     * Resting background color, restored on release and on open.
     */
    private int color;
    private OnTouchClickListener _listener;

    //<attr>
    public int activeBackgroundColor = Color.parseColor("#FFDDDDDD");
    /**
     * Milliseconds for travel across the whole back view width; actual durations scale with the
     * remaining distance.
     */
    public float maxDuration = 500;
    /**
     * Fraction of the back view width the front view must pass, to the left, for a release to open
     * the item.
     */
    public float openPercentage = .3f;
    public long longClickTime = 600;
    /**
     * Set when the long click fired; it suppresses both the click and the open/close decision on
     * that release.
     */
    private boolean longClickedFlag = false;
    //</attr>

    public FSListViewTouchListener(View frontView, View backView, FSListView listView) {
        this.frontView = frontView;
        this.backView = backView;
        this.listView = listView;
        frontView.setTag(FSListViewTouchListener.this);

        // The front view's background must be a ColorDrawable, otherwise this cast throws
        // ClassCastException.
        color = ((ColorDrawable) frontView.getBackground()).getColor();

        // Replaces the field's initial value with the list's configured color.
        activeBackgroundColor = listView.activeBackgroundColor;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOnTouchClickListener(OnTouchClickListener onTouchClickListener) {
        this._listener = onTouchClickListener;
    }

    public void setButtons(View[] bts) {
        buttons = bts;
        // A null array gives one slot spanning the back view; an empty array makes this integer
        // division throw ArithmeticException.
        itemWidth = bts == null ? backView.getWidth() : backView.getWidth() / bts.length;
        buttonStatus = bts == null ? null : new boolean[bts.length];
    }

    /**
     * end() jumps a running animation to its final values and runs its end callback; translation
     * is then forced to zero anyway.
     */
    public void closeImmediately() {
        if (animatorSet != null && animatorSet.isRunning())
            animatorSet.end();
        frontView.setTranslationX(0);
        listView.getViewHashSet().remove(frontView);
        opened = false;
    }

    public void close() {
        if (closing)
            return;

        if (animatorSet != null && animatorSet.isRunning())
            animatorSet.cancel();

        listView.getViewHashSet().remove(frontView);
        closing = true;
        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        AnimatorHelper ah_front = new AnimatorHelper(frontView);
        AnimatorHelper ah_back = new AnimatorHelper(backView);
        AnimatorSet.Builder builder = animatorSet.play(ObjectAnimator.ofFloat(ah_front, "translationX", 0));
        // Duration is proportional to the distance left, e.g. X of -150 with a 300 px back view
        // gives 500 * 0.5 = 250 ms; a positive X gives a negative value, clamped to 0.
        long duration = (long) (maxDuration * ((float) frontView.getX() / (float) -backView.getWidth()));
        animatorSet.setDuration(duration < 0 ? 0 : duration);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancel) {
                    cancel = false;
                } else {
                    // Snaps to exactly zero in case the last animated frame stopped short.
                    if (ah_front.getTranslationX() != 0)
                        ah_front.setTranslationX(0);
                    opened = false;
                }
                // Cleared even after a cancel, so a later close() is not blocked.
                closing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancel = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    /**
     * Also clears all drag state, because it is reached from a release as well as from outside
     * callers.
     */
    public void open() {
        if (animatorSet != null && animatorSet.isRunning())
            animatorSet.cancel();
        listView.getViewHashSet().add(frontView);
        dragging = false;
        listView.draggingView = null;
        frontView.setBackgroundColor(color);
        listView.dragging = false;
        longClicking = false;
        backView.setPivotX(backView.getWidth());

        animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new DecelerateInterpolator());
        final AnimatorHelper ah_front = new AnimatorHelper(frontView);
        AnimatorSet.Builder builder = animatorSet.play(ObjectAnimator.ofFloat(ah_front, "translationX",
                (float) -backView.getWidth()));

        // Same proportional rule toward the open position, e.g. X of -100 with width 300 gives 500
        // * 200 / 300 = 333 ms.
        long duration = (long) (maxDuration * (((float) backView.getWidth() + (float) frontView.getX())
                / (float) backView.getWidth()));
        animatorSet.setDuration(duration < 0 ? 0 : duration);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                opening = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                opening = false;
                if (cancel) {
                    cancel = false;
                } else {
                    if (ah_front.getTranslationX() != -backView.getWidth())
                        ah_front.setTranslationX(-backView.getWidth());
                    opened = true;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancel = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    @Override
    public boolean onTouch(final View view, MotionEvent motionEvent) {
        // Another row owns the current gesture; consuming the event keeps this row from reacting.
        if (listView.draggingView != null && listView.draggingView != view)
            return true;

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (buttons != null) {
                for (int i = 0; i < buttons.length; ++i)
                    buttonStatus[i] = false;
            }
            backView.setVisibility(View.VISIBLE);

            longClicking = true;
            dragging = true;
            listView._listViewAdapter.closeAllItemsExcept(view);
            start_x = motionEvent.getRawX();
            // Stopping a running animation lets the drag start from the current position; the
            // cancel flag makes its end callback skip the snap.
            if (animatorSet != null && animatorSet.isRunning()) {
                animatorSet.cancel();
            }
            view.setBackgroundColor(activeBackgroundColor);
            listView.draggingView = view;

            longClickingNumber = ++longClickingNumber % 100;
            final int tempLongClickingNumber = longClickingNumber;
            // A Handler created without a Looper uses the calling thread's, here the UI thread
            // that delivers touches.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // only fire if this is still the same, uninterrupted press
                    if (longClicking && tempLongClickingNumber == longClickingNumber) {
                        if (_listener != null) {
                            longClickedFlag = true;
                            _listener.onLongClick();
                        }
                    }
                }
            };
            handler.postDelayed(runnable, longClickTime);

            // Recomputed on every press so the slot width follows the back view's current width.
            itemWidth = buttons == null ? backView.getWidth() : backView.getWidth() / buttons.length;
            // Returning false on press lets the view's own touch handling run as well.
            return false;
        } else if (!dragging) {
            return true;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // The resistance factor is ((2w + X) / 2w) squared: 1 at rest, 1/4 fully open; with w
            // 300 and X -150 it is 0.5625, so a 20 px move becomes 11.25 px.
            float x = motionEvent.getRawX() - start_x;
            // leftward moves get more resistance the further the item is already open
            if (x < 0)
                x = x * (backView.getWidth() * 2 + view.getX()) *
                        (backView.getWidth() * 2 + view.getX()) / (backView.getWidth() * backView.getWidth() * 4);
            x = view.getX() + x;
            // Clamps the target to [-w, 0]; the empty branch keeps negative values and sets any
            // rightward position to zero.
            if (x < -backView.getWidth())
                x = -backView.getWidth();
            if (x < 0)
                ;
            else
                x = 0;
            // Past 10 px the gesture counts as a drag: the long click can no longer fire and the
            // list is told a drag is in progress.
            if (x <= -10) {
                longClicking = false;
                listView.dragging = true;
            }
            if (listView.dragging) {
                if (listView.animStyle == 1 && buttons != null) {
                    for (int i = 0; i < buttons.length; ++i) {
                        // With three buttons and a slot of 100, button 2 grows as the offset goes
                        // from 0 to 100, button 1 from 100 to 200 and button 0 from 200 to 300.
                        float scale = (-x - itemWidth * (2 - i)) / (float) itemWidth;
                        if (scale > 1)
                            scale = 1;
                        if (scale < 0)
                            scale = 0;

                        // A button that has already bounced is left alone, so drag scaling does
                        // not overwrite its bounce.
                        if (!buttonStatus[i]) {
                            buttons[i].setScaleX(scale);
                            buttons[i].setScaleY(scale);
                        }
                        if (scale == 1 && !buttonStatus[i]) {
                            buttonStatus[i] = true;
                            // The bounce shrinks the button to 0.85 over 200 ms, then springs it
                            // back to 1 over 300 ms.
                            ObjectAnimator animatorX1 = ObjectAnimator
                                    .ofFloat(buttons[i], "scaleX", 0.85f)
                                    .setDuration(200);
                            ObjectAnimator animatorY1 = ObjectAnimator
                                    .ofFloat(buttons[i], "scaleY", 0.85f)
                                    .setDuration(200);
                            ObjectAnimator animatorX2 = ObjectAnimator
                                    .ofFloat(buttons[i], "scaleX", 1f)
                                    .setDuration(300);
                            ObjectAnimator animatorY2 = ObjectAnimator
                                    .ofFloat(buttons[i], "scaleY", 1f)
                                    .setDuration(300);
                            animatorX2.setInterpolator(
                                    new BounceInterpolator());
                            animatorY2.setInterpolator(
                                    new BounceInterpolator());
                            AnimatorSet animatorS = new AnimatorSet();
                            animatorS.play(animatorX1);
                            animatorS.play(animatorY1);
                            animatorS.play(animatorX2).after(animatorX1);
                            animatorS.play(animatorY2).after(animatorY1);
                            animatorS.start();
                        }
                    }
                }
                // Until the 10 px threshold is crossed start_x stays at the press point, so small
                // moves add up from there without moving the view.
                start_x = motionEvent.getRawX();
                frontView.setTranslationX(x);
                backView.setPivotX(backView.getWidth());
                frontView.postInvalidate();
                backView.postInvalidate();
            }
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            handleUpOrCancel(view, motionEvent.getAction() == MotionEvent.ACTION_UP);
            // Cleared only after handleUpOrCancel has read it.
            longClickedFlag = false;
            // Lets the enclosing pager flip pages again after the gesture.
            if (listView.viewPager != null)
                listView.viewPager.setCanFlipping(true);
        }
        return true;
    }

    /**
     * A click fires only on a real release with no drag, a closed item and no long click. Then,
     * with w 300 and openPercentage 0.3 the threshold is -90: X -120 opens, X -60 closes, and an
     * already open item always closes.
     */
    public void handleUpOrCancel(View view, boolean isUp) {
        longClicking = false;
        dragging = false;
        if (isUp) {
            if (!listView.dragging && !opened && !longClickedFlag) {
                if (_listener != null) {
                    _listener.onClick();
                }
            }
        }

        listView.draggingView = null;
        view.setBackgroundColor(color);
        listView.dragging = false;

        // After a long click the item stays where the finger left it.
        if (!longClickedFlag) {
            if (view.getX() > -backView.getWidth() * openPercentage || opened) {
                close();
            } else {
                open();
            }
        }
    }

    /**
     * Clears the opened and long-click flags without moving the view or stopping animations.
     */
    public void refresh() {
        opened = false;
        longClickedFlag = false;
    }

    /**
     * Target for ObjectAnimator, which calls setTranslationX each frame, so button scaling follows
     * animated positions as well as drags.
     */
    class AnimatorHelper {
        View _view;

        AnimatorHelper(View view) {
            _view = view;
        }

        public float getTranslationX() {
            return _view.getTranslationX();
        }

        public void setTranslationX(float f) {
            _view.setTranslationX(f);
            _view.postInvalidate();
            _view.requestLayout();
            // Same button scaling rule as during a drag, applied to each animated translation.
            if (listView.animStyle == 1 && buttons != null) {
                for (int i = 0; i < buttons.length; ++i) {
                    float scale = (-f - itemWidth * (2 - i)) / (float) itemWidth;
                    if (scale > 1)
                        scale = 1;
                    if (scale < 0)
                        scale = 0;

                    if (!buttonStatus[i]) {
                        buttons[i].setScaleX(scale);
                        buttons[i].setScaleY(scale);
                    }
                    if (scale == 1 && !buttonStatus[i]) {
                        buttonStatus[i] = true;
                        ObjectAnimator animatorX1 = ObjectAnimator
                                .ofFloat(buttons[i], "scaleX", 0.85f)
                                .setDuration(200);
                        ObjectAnimator animatorY1 = ObjectAnimator
                                .ofFloat(buttons[i], "scaleY", 0.85f)
                                .setDuration(200);
                        ObjectAnimator animatorX2 = ObjectAnimator
                                .ofFloat(buttons[i], "scaleX", 1f)
                                .setDuration(300);
                        ObjectAnimator animatorY2 = ObjectAnimator
                                .ofFloat(buttons[i], "scaleY", 1f)
                                .setDuration(300);
                        animatorX2.setInterpolator(
                                new BounceInterpolator());
                        animatorY2.setInterpolator(
                                new BounceInterpolator());
                        AnimatorSet animatorS = new AnimatorSet();
                        animatorS.play(animatorX1);
                        animatorS.play(animatorY1);
                        animatorS.play(animatorX2).after(animatorX1);
                        animatorS.play(animatorY2).after(animatorY1);
                        animatorS.start();
                    }
                }
            }
        }

        public float getScaleX() {
            return _view.getScaleX();
        }

        /**
         * Redraws and re-lays out the wrapped view on every scale change.
         */
        public void setScaleX(float f) {
            _view.setScaleX(f);
            _view.postInvalidate();
            _view.requestLayout();
        }
    }

    /**
     * onClick follows a release without a drag; onLongClick follows a press held for
     * longClickTime.
     */
    public interface OnTouchClickListener {
        void onClick();

        void onLongClick();
    }
}
