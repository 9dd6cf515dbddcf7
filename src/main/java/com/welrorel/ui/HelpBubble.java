/*
 * Shows a short text bubble in its own toast-type window, pointing at an anchor view or screen
 * rectangle, and removes it after a set time. The constructor inflates the bubble layout and
 * attaches it once so a posted runnable can read its measured width and height and then detach it.
 * showByAnchor runs from a posted runnable: canPinBottom decides whether the bubble goes below or
 * above the anchor, handleAnchor sets the window offset and arrow margin, and show adds the window
 * and starts a CountDownTimer. hide, hideImmediately and show check _showing, which records
 * whether the window is attached, and the timer clears it.
 */
package com.welrorel.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnedor.DeviceHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.Locale;

import org.xutils.common.util.LogUtil;

public class HelpBubble extends FrameLayout {

    private boolean _showing = false;
    /**
     * Display time in milliseconds: 3000 unless setDuration or show(long) replaces it.
     */
    private long _duration = 3000;
    /**
     * When true, canPinBottom places the bubble below the anchor whenever there is room under it.
     * When false, the bubble goes below only when there is too little room above the anchor.
     */
    private boolean _forceBottom = false;

    private TextView _textView;
    private ImageView _topArrow;
    private ImageView _bottomArrow;

    private WindowManager.LayoutParams _lp;
    private WindowManager _winMgr;
    private Window _window;

    private CountDownTimer _CDTimer;

    /**
     * Measured bubble size in pixels, read by canPinBottom and handleAnchor. Both stay 0 until the
     * constructor's posted measurement has run.
     */
    private float _width;
    private float _height;
    private View _contentView;
    /**
     * Set by the view overload of showByAnchor and cleared by the rectangle overload. handleAnchor
     * reads its vertical padding.
     */
    private View _anchorView;

    public HelpBubble(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HelpBubble(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public HelpBubble(Context context, String text, boolean forceBottom) {

        super(context);
        // The context must be an AppCompatActivity or this cast throws ClassCastException. Its
        // window supplies the visible display frame that handleAnchor uses.
        AppCompatActivity activity = (AppCompatActivity)context;
        _window = activity.getWindow();
        _winMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _contentView = inflater.inflate(R.layout.help_bubble_layout, null);
        _contentView.setVisibility(INVISIBLE);

        _textView = (TextView) _contentView.findViewById(R.id.my_bubble_text);
        _bottomArrow = (ImageView) _contentView.findViewById(R.id.my_bubble_bottom_arrow);
        _topArrow = (ImageView) _contentView.findViewById(R.id.my_bubble_top_arrow);
        setupDefaultParams();
        setText(text);
        setForceBottom(forceBottom);

        // Attach invisibly once so the bubble's size can be measured
        _winMgr.addView(_contentView, buildTempParams());

        _contentView.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the temporary window has been laid out. Detaching and making the view
                // visible leaves it ready for show to attach with _lp.
                _width  = _contentView.getWidth();
                _height = _contentView.getHeight();

                _winMgr.removeView(_contentView);
                _contentView.setVisibility(VISIBLE);
            }
        });

    }

    /**
     * Parameters used only for the measuring attach. Type, format, flags and gravity match _lp,
     * but no windowAnimations style is set.
     */
    private WindowManager.LayoutParams buildTempParams() {

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.format = PixelFormat.RGBA_8888;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                |WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.END | Gravity.BOTTOM;

        return params;
    }

    /**
     * Base window parameters: the window wraps its content and takes neither focus nor touches, so
     * input goes to the window beneath. MyBubbleAnim supplies the window animations, and
     * handleAnchor later replaces gravity and offsets.
     */
    private void setupDefaultParams() {
        _lp = new WindowManager.LayoutParams();
        _lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        _lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        _lp.type = WindowManager.LayoutParams.TYPE_TOAST;
        _lp.format = PixelFormat.RGBA_8888;
        _lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        _lp.gravity = Gravity.END | Gravity.BOTTOM;
        _lp.windowAnimations = R.style.MyBubbleAnim;
    }

    public boolean isShowing() {
        return _showing;
    }

    /**
     * This and the next setters change _lp only. They take effect the next time show adds the
     * window, because a bubble already on screen is not updated.
     */
    public HelpBubble setGravity(int mode) {
        _lp.gravity = mode;
        return this;
    }

    public HelpBubble setOffset(int x, int y) {
        _lp.x = x;
        _lp.y = y;
        return this;
    }

    public HelpBubble setWidth(int px) {
        _lp.width = px;
        return this;
    }

    public HelpBubble setMaxWidth(float widthDPI) {
        _textView.setMaxWidth(LocalDisplay.dp2px(widthDPI));
        return this;
    }


    public HelpBubble setText(String text) {
        _textView.setText(text);
        return this;
    }

    /**
     * Sets only the left margin. handleAnchor passes minus arrowOffsetPx.
     */
    public HelpBubble setBottomArrowOffset(int px) {
        LayoutParams lp = (LayoutParams)_bottomArrow.getLayoutParams();
        lp.setMargins(px, 0, 0, 0);
        _bottomArrow.setLayoutParams(lp);
        return this;
    }

    /**
     * Exactly one arrow is visible: the top one when the bubble sits below the anchor, the bottom
     * one otherwise.
     */
    public HelpBubble setTopArrowVisibility(boolean visible) {
        _topArrow.setVisibility(visible ? VISIBLE : GONE);
        _bottomArrow.setVisibility(visible ? GONE : VISIBLE);
        return this;
    }

    public HelpBubble setTopArrowOffset(int px) {
        LayoutParams lp = (LayoutParams)_topArrow.getLayoutParams();
        lp.setMargins(px, 0, 0, 0);
        _topArrow.setLayoutParams(lp);
        return this;
    }

    public void setDuration(long duration) {
        _duration = duration;
    }

    public void setForceBottom(boolean forceBottom) {
        this._forceBottom = forceBottom;
    }

    /**
     * Does nothing unless showing. Any failure from removal or from cancelling the timer is
     * logged, not thrown.
     */
    public void hide() {
        if(_showing == true) {
            try {
                _showing = false;
                _winMgr.removeView(_contentView);
                _CDTimer.cancel();
            } catch (Exception ex) {
                LogUtil.e(ex.getMessage());
            }
        }
    }

    /**
     * Same as hide, except the content is set INVISIBLE before the window is removed, and the view
     * stays INVISIBLE afterwards.
     */
    public void hideImmediately() {
        if(_showing == true) {
            try {
                _showing = false;
                _contentView.setVisibility(INVISIBLE);
                _winMgr.removeView(_contentView);
                _CDTimer.cancel();
            }catch (Exception ex) {
                LogUtil.e(ex.getMessage());
            }
        }
    }

    private void show() {

        // WindowManager throws when a view that is already attached is added again, so an existing
        // bubble is removed first.
        if(_showing == true) {
            hideImmediately();
        }

        _winMgr.addView(_contentView, _lp);
        _showing = true;

        // _showing becomes true as soon as the view is attached, so hide() and a second show()
        // remove it even when the timer has not ticked yet.
        _CDTimer = new CountDownTimer(_duration, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Only re-asserts the flag on each one-second tick.
                _showing = true;
            }

            @Override
            public void onFinish() {
                // Ends the display after _duration milliseconds. Removal errors are logged rather
                // than thrown.
                try {
                    _winMgr.removeView(_contentView);
                    _showing = false;
                } catch (Exception ex) {
                    LogUtil.e(ex.getMessage());
                }
            }
        };

        _CDTimer.start();
    }


    private void show(long duration) {
        // A negative duration keeps the bubble shown indefinitely
        setDuration(duration < 0 ? Long.MAX_VALUE : duration);

        _contentView.post(new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    /**
     * The anchor's size and on-screen position are read when the posted runnable runs, not when
     * this is called. The bubble is then placed and shown.
     */
    public void showByAnchor(final View anchor, final long duration) {

        _anchorView = anchor;

        _contentView.post(new Runnable() {
            @Override
            public void run() {
                int w = anchor.getWidth();
                int h = anchor.getHeight();
                int[] loc = new int[2];
                anchor.getLocationOnScreen(loc);
                int anchorStart = loc[0];
                int top = loc[1];
                boolean canPinBottom = canPinBottom(anchorStart, top, w, h);
                handleAnchor(anchorStart, top, w, h, canPinBottom);
                show(duration);
            }
        });

    }


    /**
     * Same placement for a rectangle given in screen pixels. With _anchorView cleared,
     * handleAnchor subtracts no padding.
     */
    public void showByAnchor(final int start, final int top, final int w, final int h, final long duration) {

        _anchorView = null;

        _contentView.post(new Runnable() {
            @Override
            public void run() {
                boolean canPinBottom = canPinBottom(start, top, w, h);
                handleAnchor(start, top, w, h, canPinBottom);
                show(duration);
            }
        });

    }

    /**
     * Example with _height 100 on a 1920-pixel screen. In force mode an anchor bottom of 1700
     * gives 1700 < 1770, so the bubble goes below. Otherwise an anchor top of 120 gives 120 < 150,
     * too close to the top, so it also goes below.
     */
    private boolean canPinBottom(int start, int top, int w, int h) {
        int bottom = top + h;
        int screen_height = DeviceHelper.SCREEN_HEIGHT_PIXELS;
        return _forceBottom ? bottom < screen_height - _height * 1.5
                            : top < _height * 1.5;
    }

    /**
     * Centres the bubble on the anchor's centre. When the anchor is narrower than the bubble and
     * ends within half a bubble width of the right screen edge, the bubble is pinned to that edge,
     * and a negative start is clamped to 0. arrowOffsetPx is bubble centre minus anchor centre.
     * Example with bubble width 200 on a 1080 screen: an anchor at 1000 with width 40 ends at 1040
     * and 40 <= 100, so start is 880 and the arrow offset is 880+100-1020 = -40. An anchor at 10
     * with width 40 gives -70, which is clamped to 0, for an arrow offset of 70.
     */
    private void handleAnchor(int start, int top, int w, int h, boolean canPinBottom) {

        setGravity(Gravity.START | Gravity.TOP);
        int end = start + w;
        int anchorHalfWidth = w / 2;
        int bubbleHalfWidth = (int)_width / 2;
        int screenWidth = DeviceHelper.SCREEN_WIDTH_PIXELS;

        int offsetStart = 0;
        int arrowOffsetPx = 0;

        if(w >= _width) {
            offsetStart = end - anchorHalfWidth - bubbleHalfWidth;
        } else if(screenWidth - end <= bubbleHalfWidth) {
            offsetStart = screenWidth - (int)_width;
        } else {
            offsetStart = end - anchorHalfWidth - bubbleHalfWidth;
        }

        if (offsetStart < 0) offsetStart = 0;

        arrowOffsetPx = offsetStart + bubbleHalfWidth - (start + anchorHalfWidth);

        LogUtil.d(String.format(Locale.ENGLISH, "anchor {%d ,%d, %d, %d}", start, top, w, h));

        Rect out = new Rect();
        _window.getDecorView().getWindowVisibleDisplayFrame(out);
        LogUtil.d(out.toString());

        // Window y positions are relative to the visible frame top, so both the position below
        // and the position above the anchor subtract it.
        if(canPinBottom) {
            // Below the anchor: y starts at the anchor bottom and is raised by the anchor's top
            // plus bottom padding when a view anchor is known.
            int topPideUp= 0;
            if(_anchorView != null) {
                topPideUp = _anchorView.getPaddingBottom() + _anchorView.getPaddingTop();
            }
            setTopArrowVisibility(true);
            setOffset(offsetStart, top + h - topPideUp - out.top);
            setTopArrowOffset(-arrowOffsetPx);
        } else {
            // Above the anchor: the measured height is subtracted so the bubble's bottom edge
            // lands on the anchor top.
            setTopArrowVisibility(false);
            setOffset(offsetStart, top - out.top - (int)_height);
            setBottomArrowOffset(-arrowOffsetPx);
        }

    }

    /**
     * Changes only alpha. The window stays attached and the timer keeps running, so the bubble can
     * still expire while paused.
     */
    public void pause() {
        _contentView.setAlpha(0f);
    }

    public void resume() {
        _contentView.setAlpha(1f);
    }
}
