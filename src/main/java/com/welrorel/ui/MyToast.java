/*
 * Shows a text banner as a separate window added through the WindowManager for a fixed time,
 * outside the activity's view tree. Construction takes the window of the activity that the context
 * must be, and builds the countdown timer and the window layout params. showDefault builds a fresh
 * view, starts the timer and adds the view. The timer's finish, or cancel, removes it again. The
 * _showing flag keeps showDefault from adding a second view while one is up.
 */
package com.welrorel.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.xutils.common.util.LogUtil;

public class MyToast {

    /**
     * TIME_DURATION is in milliseconds and becomes the countdown timer's total length.
     */
    public static MyToast makeText(Context context, String text, int TIME_DURATION) {
        return new MyToast(context, text, TIME_DURATION);
    }

    public static MyToast makeText(Context context, String text, int TIME_DURATION, float textSize) {
        return new MyToast(context, text, TIME_DURATION, textSize);
    }

    private String _text;
    /**
     * Zero keeps the TextView's default text size; only a positive value is applied.
     */
    private float _textSize = 0;
    private View       _contentView;
    private Window       _window;
    private Context      _context;
    private CountDownTimer _CDTimer;
    private WindowManager  _winMgr;
    private WindowManager.LayoutParams _lp;
    private boolean _showing = false;
    public MyToast(Context c, String text, int TIME_DURATION) {
        init(c, text, TIME_DURATION, 0);
        Activity activity = (Activity) c;
        _window = activity.getWindow();
        _context = c;
    }

    public MyToast(Context c, String text, int TIME_DURATION, float _textSize) {
        init(c, text, TIME_DURATION, _textSize);
    }

    private void init(Context c, String text, int TIME_DURATION, float _textSize) {
        // The context must be an Activity; any other context fails this cast with
        // ClassCastException.
        Activity activity = (Activity) c;
        _window = activity.getWindow();
        _context = c;
        _text = text;
        this._textSize = _textSize;

        _winMgr = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);

        // The timer ticks every 1000 ms and marks the toast as showing; for example, 3000 ms
        // removes the view about three seconds after start.
        _CDTimer = new CountDownTimer(TIME_DURATION, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                _showing = true;
            }

            @Override
            public void onFinish() {
                try {
                    // Errors on removal, such as a view that was never added, are logged instead
                    // of thrown, and the flag is cleared anyway.
                    _winMgr.removeView(_contentView);
                } catch (Exception e) {
                    LogUtil.e(e.getMessage(), e);
                }
                _showing = false;
            }
        };
        setupDefaultParams();
    }

    private void setupDefaultParams() {
        _lp = new WindowManager.LayoutParams();
        _lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        _lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        _lp.type = WindowManager.LayoutParams.TYPE_TOAST;
        // The window never takes touch or key focus and keeps the screen on while shown. It sits
        // at the top center and uses MyToastAnim for its window animations.
        _lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        _lp.gravity = Gravity.TOP | Gravity.CENTER;
        _lp.windowAnimations = R.style.MyToastAnim;
    }

    private void setupDefaultView() {
        TextView textView = new TextView(_context);
        textView.setTextColor(_context.getResources().getColor(R.color.colorPrimary));
        textView.setGravity(Gravity.CENTER);
        textView.setText(_text);

        // Only a positive size is applied, so the default 0 leaves the platform's text size.
        if (_textSize > 0) {
            textView.setTextSize(_textSize);
        }

        Rect out = new Rect();
        _window.getDecorView().getWindowVisibleDisplayFrame(out);
        LogUtil.d(out.toString());

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // Margins are raw pixels: 10 on the sides and bottom, 60 on top.
        lp.setMargins(10, 60, 10, 10);

        FrameLayout layout = new FrameLayout(_context);
        layout.setBackgroundColor(_context.getResources().getColor(R.color.colorAccent));
        layout.addView(textView, lp);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click hides only the text; the banner window stays until the timer or cancel
                // removes it.
                v.setVisibility(View.GONE);
            }
        });
        _contentView = layout;
    }

    /**
     * Cancelling stops the timer, so onFinish never runs. The view is removed here instead and
     * _showing is cleared, so a later showDefault can show again.
     */
    public void cancel() {
        _CDTimer.cancel();
        if (_showing) {
            try {
                _winMgr.removeView(_contentView);
            } catch (Exception e) {
                LogUtil.e(e.getMessage(), e);
            }
            _showing = false;
        }
    }

    public void showDefault() {
        if (!_showing) {
            try {
                // A fresh view is built on each show, so _contentView always names the view being
                // added; the timer starts before addView, and failures are logged.
                _showing = true;
                setupDefaultView();
                _CDTimer.start();
                _winMgr.addView(_contentView, _lp);
            } catch (Exception e) {
                LogUtil.e(e.getMessage(), e);
            }
        }
    }
}
