package com.welrorel.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.melnedor.DeviceHelper;

import org.xutils.common.util.LogUtil;

/**
 * Floating dialog added straight to the WindowManager of the Activity it is built with; subclasses
 * must set _contentView before show, hide, onPause or onResume are called.
 */
public class BaseWinDialog extends FrameLayout {
    protected WindowManager _winMgr;
    protected boolean _showing;
    protected WindowManager.LayoutParams _lp;
    protected View _contentView;

    public BaseWinDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseWinDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor sets _winMgr and _lp, so dialogs built through the attribute-set
     * constructors cannot be shown.
     */
    public BaseWinDialog(Context context) {
        super(context);

        DeviceHelper.create(context);
        _winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // 处理参数
        buildDefaultParams();
    }

    private void buildDefaultParams() {
        _lp = new WindowManager.LayoutParams();
        _lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        _lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // An application window: built with an Activity, its WindowManager gives it that
        // Activity's token (apps may no longer add toast-type windows).
        _lp.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        _lp.format = PixelFormat.RGBA_8888;
        _lp.gravity = Gravity.CENTER;
        _lp.windowAnimations = R.style.MyBubbleAnim;
    }

    /**
     * 暂停时调用
     */
    public void onPause() {
        // Hides the content without removing the window, so _showing stays true and show stays a
        // no-op until hide is called.
        _contentView.setVisibility(View.GONE);
    }

    /**
     * 显示时调用
     */
    public void onResume() {
        _contentView.setVisibility(View.VISIBLE);
    }

    /**
     * 显示到屏幕
     */
    public void show() {
        if (!_showing) {
            try {
                // Set before addView, so if addView throws the flag stays true and later show
                // calls do nothing until hide runs.
                _showing = true;

                _winMgr.addView(_contentView, _lp);
            } catch (Exception e) {
                LogUtil.e("error", e);
            }
        }
    }

    /**
     * 从屏幕中隐藏
     */
    public void hide() {
        try {
            _winMgr.removeView(_contentView);
            // Reached only if removeView succeeds; on failure the flag keeps its old value.
            _showing = false;
        } catch (Exception e) {
            LogUtil.e("error" + e);
        }
    }
}
