/*
 * Shows a non-focusable speech-bubble popup next to an anchor view in an Activity, with an arrow
 * pointing at the anchor and an optional timer that dismisses it. Showing takes two passes.
 * showAtAnchor first shows the popup invisibly at the center of the window so its views get
 * measured. A posted call to show then reads those sizes, picks above or below the anchor, places
 * the arrow, and shows the popup again as a drop-down. dismiss closes the popup and cancels any
 * running timer.
 */
package com.welrorel.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnedor.DeviceHelper;

import java.util.Locale;

import org.xutils.common.util.LogUtil;

public class BubbleTextView {
    public enum Style {
        UpSide,
        BottomSide,
    }

    private PopupWindow popupWindow;
    private Activity activity;
    private View contentView;
    private View anchorView;
    private CountDownTimer timer;
    /**
     * Read by startTimer as the countdown length in milliseconds; a timer is started only by the
     * two-argument showAtAnchor.
     */
    private long duration = Long.MAX_VALUE;

    private ImageView topArrow;
    private ImageView bottomArrow;

    public BubbleTextView(Activity activity) {
        this.activity = activity;

        try {
            contentView = LayoutInflater.from(activity).inflate(R.layout.help_bubble_layout, null);

            bottomArrow = (ImageView) contentView.findViewById(R.id.my_bubble_bottom_arrow);
            topArrow = (ImageView) contentView.findViewById(R.id.my_bubble_top_arrow);

            // 生成window
            popupWindow = new PopupWindow(contentView, FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, false);
            popupWindow.setAnimationStyle(R.style.MyBubbleAnim);
        } catch (Exception e) {
            LogUtil.e("error", e);
        }
    }

    /**
     * 实例化view
     */
    @SuppressLint("InflateParams")
    public BubbleTextView(Activity activity, String message) {
        this.activity = activity;

        try {
            contentView = LayoutInflater.from(activity).inflate(R.layout.help_bubble_layout, null);

            bottomArrow = (ImageView) contentView.findViewById(R.id.my_bubble_bottom_arrow);
            topArrow = (ImageView) contentView.findViewById(R.id.my_bubble_top_arrow);

            TextView textView = (TextView) contentView.findViewById(R.id.my_bubble_text);
            textView.setText(message);

            // 生成window
            popupWindow = new PopupWindow(contentView, FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, false);
            popupWindow.setAnimationStyle(R.style.MyBubbleAnim);
        } catch (Exception e) {
            LogUtil.e("error", e);
        }
    }

    public void setMessage(String message) {
        TextView textView = (TextView) contentView.findViewById(R.id.my_bubble_text);
        textView.setText(message);
    }

    /**
     * 设置显示时长
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * 显示到锚点上
     */
    public void showAtAnchor(View anchor) {
        try {
            // During the invisible first pass isShowing already returns true, so a second call
            // made before the posted show runs is ignored.
            if (!isShowing()) {
                this.anchorView = anchor;

                // INVISIBLE, unlike GONE, keeps the bubble in layout, so the first pass measures
                // its real size without the user seeing it.
                contentView.setVisibility(View.INVISIBLE);
                // 先显示出来
                popupWindow.showAtLocation(activity.getWindow().getDecorView(),
                        Gravity.CENTER, 0, 0);

                // Posting defers show until after the first layout pass, when getWidth and
                // getHeight of the content and arrows return measured sizes instead of zero.
                contentView.post(new Runnable() {
                    @Override
                    public void run() {
                        show();
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.e("error", e);
        }
    }

    /**
     * 显示到锚点上, 指定显示时间
     */
    public void showAtAnchor(View anchor, long duration) {
        if (!isShowing()) {
            // This value replaces any set by setDuration, and the timer starts right away, so it
            // counts from the first pass rather than from the visible one.
            this.duration = duration;

            showAtAnchor(anchor);
            // 启动定时器
            startTimer();
        }
    }

    /**
     * 隐藏PopupWindow
     */
    public void dismiss() {
        try {
            popupWindow.dismiss();

            if (timer != null) timer.cancel();
        } catch (Exception e) {
            LogUtil.e("error: " + e);
        }
    }

    /**
     * 是否正在显示状态
     */
    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    private void show() {
        try {
            // 获得popup 的 size
            int popupH = contentView.getHeight();
            int popupW = contentView.getWidth();

            // The popup is dismissed and shown again because the first pass was placed at the
            // window center, not at the anchor.
            popupWindow.dismiss();
            contentView.setVisibility(View.VISIBLE);
            LogUtil.d(String.format(Locale.getDefault(), "show popup {%d, %d}", popupW, popupH));

            // 判断是向上 or 向下
            int anchorW = anchorView.getWidth();
            int anchorH = anchorView.getHeight();
            int[] location = new int[2];
            anchorView.getLocationOnScreen(location);

            // 锚点在屏幕左右侧
            int anchorCenterW = location[0] + anchorW/2;

            // 展示PopupWindow
            int screenW = DeviceHelper.SCREEN_WIDTH_PIXELS;
            int arrowHalfW = topArrow.getWidth()/2;
            // 锚点上方空间足够时, popup显示在锚点上方
            boolean isTopDown = location[1] > popupH;
            int offsetX = (anchorW/2) - popupW/2;
            // showAsDropDown puts the popup just below the anchor, so moving it up by popupH +
            // anchorH puts its bottom at the anchor's top; with an anchor 40 high that is -160.
            // offsetX centers it: an anchor 100 wide and a popup 300 wide give -100.
            int offsetY = isTopDown ? -(popupH + anchorH) : 0;

            // 箭头展示
            bottomArrow.setVisibility(isTopDown ? View.VISIBLE : View.INVISIBLE);
            topArrow.setVisibility(isTopDown ? View.INVISIBLE : View.VISIBLE);
            // 箭头位置
            int left = 0, right = 0;
            int topGravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
            int bottomGravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
            // When the anchor's center is nearer a screen edge than half the popup width, the
            // arrow is pinned to that side with a margin taken from the anchor's screen position;
            // otherwise it stays centered with zero margins. Example: anchor at x=20, width 40,
            // popup 300 wide: center 40 < 150, so left = 20 + 20 - arrowHalfW.
            if (anchorCenterW < popupW/2) {
                // left
                left = location[0] + anchorW/2 - arrowHalfW;
                topGravity = Gravity.START|Gravity.TOP;
                bottomGravity = Gravity.START|Gravity.BOTTOM;
            }
            else if (screenW - anchorCenterW < popupW/2) {
                // right
                right = screenW - (location[0] + anchorW) + anchorW/2 - arrowHalfW;
                topGravity = Gravity.END|Gravity.TOP;
                bottomGravity = Gravity.END|Gravity.BOTTOM;
            }

            // Both arrows get the same margins and side; only the visibility set above decides
            // which one is seen.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) topArrow.getLayoutParams();
            lp.setMargins(left, 0, right, 0);
            lp.gravity = topGravity;
            topArrow.setLayoutParams(lp);

            lp = (FrameLayout.LayoutParams) bottomArrow.getLayoutParams();
            lp.setMargins(left, 0, right, 0);
            lp.gravity = bottomGravity;
            bottomArrow.setLayoutParams(lp);

            popupWindow.showAsDropDown(anchorView, offsetX, offsetY);
        } catch (Exception e) {
            LogUtil.e("error", e);
        }
    }

    // 启动定时器
    private void startTimer() {
        // onTick does nothing; only onFinish acts, calling dismiss, which also cancels this timer.
        timer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                dismiss();
            }
        };

        timer.start();
    }
}
