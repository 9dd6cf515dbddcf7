/*
 * An image view that handles its own touches to act as a debounced button. It can also swap
 * between pressed and released images, and it can act as a check box with per-state images and
 * animator resources. onTouchEvent tracks one gesture: ACTION_DOWN records the start and shows the
 * pressed image, ACTION_MOVE marks the gesture as outside once it drifts too far, and ACTION_UP
 * fires the click and check callbacks if the gesture is still inside and the view is enabled.
 * setChecked and setCheckIgnoreAction change the check state from code, with or without notifying
 * the listener. Resource id fields use -1 for not set.
 */
package com.welrorel.ui;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class MultiFunctionImageView extends ImageView {

    /**
     * Receives the state after a tap or setChecked: OnCheck when checked, OffCheck when unchecked.
     */
    public interface OnMCheckListener {

        void OnCheck(View v);

        void OffCheck(View v);
    }

    private Context mContext;
    /**
     * Raw screen coordinates of the ACTION_DOWN, compared against on each ACTION_MOVE.
     */
    private float x, y;
    private boolean inside;
    private View.OnClickListener clickListener;
    /**
     * Time of the last accepted click. onTouchEvent skips every event until more than
     * minimum_interval + 10 ms have passed since it.
     */
    private long lastClickTime;
    private long minimum_interval;
    private long touchTime;
    private long longClickTime = 1200;
    private boolean _enable = true;

    private boolean isCheckBox  = false;
    private boolean check       = false;
    private boolean isBlackTheme= false;

    private int downImage;
    private int upImage;
    private int checkBoxImage_on;
    private int checkBoxImage_off;
    private int checkBoxAnim_on;
    private int checkBoxAnim_off;
    private OnMCheckListener checkListener;

    /**
     * Without attributes every image and animator id is -1 and minimum_interval is 0. The view
     * then behaves as a plain button that is not a check box.
     */
    public MultiFunctionImageView(Context context) {
        super(context);
        mContext = context;
        downImage = upImage = -1;
        checkBoxImage_on = checkBoxImage_off = -1;
        checkBoxAnim_on = checkBoxAnim_off = -1;
    }

    public MultiFunctionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setCustomAttributes(attrs);
    }

    public MultiFunctionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        setCustomAttributes(attrs);
    }

    public boolean isChecked() {
        return check;
    }

    /**
     * Acts only when the state changes. For a check box it shows the matching image when both on
     * and off ids are set, and plays the matching animator when both animator ids are set. The
     * listener is notified whether or not the view is a check box. Animator resources must inflate
     * to a single ObjectAnimator or the cast throws.
     */
    public void setChecked(boolean isCheck) {
        if(check != isCheck) {
            this.check = isCheck;
            if (isCheckBox) {
                if (checkBoxImage_on != -1 && checkBoxImage_off != -1) {
                    this.setImageResource(isCheck ? checkBoxImage_on : checkBoxImage_off);
                }
                if (checkBoxAnim_on != -1 && checkBoxAnim_off != -1) {
                    int res = isCheck ? checkBoxAnim_on : checkBoxAnim_off;
                    ObjectAnimator anim = (ObjectAnimator)AnimatorInflater.loadAnimator(mContext, res);
                    anim.setTarget(this);
                    anim.start();
                }
            }

            if(checkListener != null){
                if(isCheck)
                    checkListener.OnCheck(this);
                else
                    checkListener.OffCheck(this);
            }

            Drawable drawable = this.getDrawable();
            if (drawable != null) {
                drawable.clearColorFilter();
                this.setImageDrawable(drawable);
            }

        }
    }

    /**
     * Same visual update as setChecked, but without the change test or the listener call. The
     * image and animator are therefore reapplied even when the state is unchanged.
     */
    public void setCheckIgnoreAction(boolean isCheck) {
        this.check = isCheck;
        if(isCheckBox) {
            if(checkBoxImage_on != -1 && checkBoxImage_off != -1) {
                this.setImageResource(check ? checkBoxImage_on : checkBoxImage_off);
            }
            if (checkBoxAnim_on != -1 && checkBoxAnim_off != -1) {
                int res = isCheck ? checkBoxAnim_on : checkBoxAnim_off;
                ObjectAnimator anim = (ObjectAnimator)AnimatorInflater.loadAnimator(mContext, res);
                anim.setTarget(this);
                anim.start();
            }
        }

        Drawable drawable = this.getDrawable();
        if (drawable != null) {
            drawable.clearColorFilter();
            this.setImageDrawable(drawable);
        }

    }

    /**
     * Ids that are not set fall back to -1, and minimum_interval falls back to 0.
     */
    private void setCustomAttributes(AttributeSet attrs) {
        TypedArray typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.MultiFunctionImageView);
        isCheckBox = typedArray.getBoolean(R.styleable.MultiFunctionImageView_is_check_box, false);
        isBlackTheme = typedArray.getBoolean(R.styleable.MultiFunctionImageView_is_black_theme, false);
        downImage = typedArray.getResourceId(R.styleable.MultiFunctionImageView_image_down, -1);
        upImage = typedArray.getResourceId(R.styleable.MultiFunctionImageView_image_up, -1);
        checkBoxImage_on = typedArray.getResourceId(R.styleable.MultiFunctionImageView_image_on, -1);
        checkBoxImage_off = typedArray.getResourceId(R.styleable.MultiFunctionImageView_image_off, -1);
        checkBoxAnim_on = typedArray.getResourceId(R.styleable.MultiFunctionImageView_anim_on, -1);
        checkBoxAnim_off = typedArray.getResourceId(R.styleable.MultiFunctionImageView_anim_off, -1);
        minimum_interval = typedArray.getInt(R.styleable.MultiFunctionImageView_minimum_interval, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Example: with minimum_interval 500 and a click accepted at 1000 ms, every event up to
        // 1510 ms is skipped, yet still consumed by the return below.
        if(System.currentTimeMillis() - lastClickTime > minimum_interval + 10) { //防重复点击
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    x = motionEvent.getRawX();
                    y = motionEvent.getRawY();
                    inside = true;
                    touchTime = System.currentTimeMillis();

                    // The press images are swapped only when both the down and up ids are set.
                    if (downImage != -1 && upImage != -1) {
                        this.setImageResource(downImage);
                    }

                    break;
                case MotionEvent.ACTION_MOVE:

                    // Moving more than half the view's width or height from the down point counts
                    // as leaving. inside then stays false until the next ACTION_DOWN.
                    if (Math.abs(motionEvent.getRawX() - x) > getWidth() / 2)
                        inside = false;

                    if (Math.abs(motionEvent.getRawY() - y) > getHeight() / 2)
                        inside = false;

                    break;
                case MotionEvent.ACTION_UP:

                    if (downImage != -1 && upImage != -1)
                        this.setImageResource(upImage);

                    if (inside) {

                        // While disabled, a release still restores the up image but fires nothing
                        // and leaves lastClickTime unchanged.
                        if(_enable == true) {
                            lastClickTime = System.currentTimeMillis();

                            // The click listener runs before the toggle, so it sees the previous
                            // check state.
                            if (clickListener != null) {
                                clickListener.onClick(this);
                            }

                            if (isCheckBox) {
                                check = !check;
                                if (checkBoxImage_on != -1 && checkBoxImage_off != -1) {
                                    this.setImageResource(check ? checkBoxImage_on : checkBoxImage_off);
                                }

                                if (checkBoxAnim_on != -1 && checkBoxAnim_off != -1) {
                                    int res = check ? checkBoxAnim_on : checkBoxAnim_off;
                                    ObjectAnimator anim = (ObjectAnimator) AnimatorInflater.loadAnimator(mContext, res);
                                    anim.setTarget(this);
                                    anim.start();
                                }
                            }

                            // Also runs for views that are not check boxes, reporting the
                            // unchanged check state.
                            if (checkListener != null) {
                                if (check)
                                    checkListener.OnCheck(this);
                                else
                                    checkListener.OffCheck(this);
                            }
                        }
                    }
                    break;
                // A cancelled gesture only restores the up image, and no callbacks fire.
                case MotionEvent.ACTION_CANCEL:

                    if (downImage != -1 && upImage != -1)
                        this.setImageResource(upImage);

                    break;
            }
        }
        // Returning true for every event, skipped ones included, keeps the whole gesture delivered
        // to this view.
        return true;
    }

    /**
     * Stores the listener without passing it to View, so clicks come only from the ACTION_UP
     * handling in onTouchEvent.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {
        clickListener = l;
    }

    public void setOnCheckListener(OnMCheckListener l) {
        checkListener = l;
    }

    /**
     * Changes only the local flag and the alpha, 1.0 when enabled and 0.3 when disabled. View's
     * own enabled state is left as it was, and touches are still received.
     */
    @Override
    public void setEnabled(boolean enable) {
        _enable = enable;

        if(enable)
            setAlpha(1.0f);
        else
            setAlpha(0.3f);
    }

}
