/*
 * Builds a centred, non-cancellable dialog with a title, a content text and up to two buttons, and
 * scales it in from zero shortly after construction. Callers construct it, set texts and
 * listeners, then call show. The static helpers do exactly this for one button whose click
 * dismisses the dialog. Each button-text setter reruns fixLayout, which hides buttons with empty
 * text and the dividers around them. show then gives a lone visible button the single-item
 * background. setBlueOnTheLeft swaps which view each button field points to, so call it before
 * setting texts and listeners.
 */
package com.welrorel.ui;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import org.xutils.x;

public class MyDialog extends Dialog {
    private View _midLine, _topLine;
    private Button _blueBtn, _yellowBtn;
    private TextView _title, _content;
    private View _btnLayout;
    /**
     * Makes setBlueOnTheLeft swap the fields at most once, since a second swap would undo the
     * first.
     */
    private boolean _blueOnTheLeft = false;

	@SuppressLint("InflateParams")
    public MyDialog(Context context) {
        super(context, R.style.My_Dialog_Action);
		Window window = getWindow();
		LayoutInflater lf = window.getLayoutInflater();
		final View view = lf.inflate(R.layout.dialog, null, false);
		this.setContentView(view);
		_title = (TextView) view.findViewById(R.id.dialog_title);
		_content = (TextView) view.findViewById(R.id.dialog_content);
		_blueBtn = (Button) view.findViewById(R.id.dialog_blue_btn);
		_yellowBtn = (Button) view.findViewById(R.id.dialog_yellow_btn);
		_midLine = view.findViewById(R.id.dialog_mid_line);
        _btnLayout = view.findViewById(R.id.dialog_btn_layout);
        _topLine = view.findViewById(R.id.dialog_btn_layout_top_line);

		// Runs before DeviceHelper.SCREEN_WIDTH_PIXELS is read, and that value then sets the
		// window to the full screen width.
		DeviceHelper.create(context);
		WindowManager.LayoutParams param = window.getAttributes();
		param.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
		window.setAttributes(param);
		window.setGravity(Gravity.CENTER);

		_title.setText("");
		_content.setText("");

		// The root starts at scale 0, so nothing shows until the delayed animation runs. After 300
		// ms both axes grow from 0 to 1 over 500 ms with deceleration, so the dialog is fully open
		// about 800 ms after construction.
		view.setScaleX(0f);
		view.setScaleY(0f);
		ThreadHelper.runDelay(300, new Runnable() {
			@Override
			public void run() {
				new MyAnimatorSetHelper().setDuration(500L).refresh()
						.setTimeInterpolator(new DecelerateInterpolator())
						.play(ObjectAnimator.ofFloat(view, "scaleX", new float[] { 0.0F, 1.0F }))
						.play(ObjectAnimator.ofFloat(view, "scaleY", new float[] { 0.0F, 1.0F }))
						.start();
			}
		});
		// The back key does not close it, so in the static helpers only the button's dismiss does.
		this.setCancelable(false);
	}

    /**
     * Visibility follows from the button texts alone, and a button with empty text becomes GONE.
     * Example: blue "OK" and yellow "" give total 1, so the button row and its top line show but
     * the middle divider is hidden. With neither text set, the whole row and the top line go.
     */
    private void fixLayout() {
        _blueBtn.setVisibility(_blueBtn.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        _yellowBtn.setVisibility(_yellowBtn.getText().toString().isEmpty() ? View.GONE : View.VISIBLE);
        int total = 0;
        total += _blueBtn.getVisibility() == View.VISIBLE ? 1 : 0;
        total += _yellowBtn.getVisibility() == View.VISIBLE ? 1 : 0;
        if (total == 0) {
            _btnLayout.setVisibility(View.GONE);
            _topLine.setVisibility(View.GONE);
        } else if (total == 1) {
            _btnLayout.setVisibility(View.VISIBLE);
            _topLine.setVisibility(View.VISIBLE);
            _midLine.setVisibility(View.GONE);

        } else {
            _btnLayout.setVisibility(View.VISIBLE);
            _topLine.setVisibility(View.VISIBLE);
            _midLine.setVisibility(View.VISIBLE);
        }
    }

	public static void showSimpleDialogYellowBtn(Context context, String title, String buttonName) {
        showSimpleDialogYellowBtn(context, title, buttonName, false);
	}

    /**
     * Title-only dialog whose yellow button just dismisses it; strong makes the title bold.
     */
    public static void showSimpleDialogYellowBtn(Context context, String title, String buttonName, boolean strong) {
		final MyDialog myDialog = new MyDialog(context);
		myDialog.setTitle(title);
		myDialog.setGravity(Gravity.CENTER);
        myDialog.setYellowBtnText(buttonName);
		myDialog.setYellowBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
		myDialog.setTitleBold(strong);
		myDialog.show();
	}

    /**
     * setContent makes the title 14sp bold for non-empty content and 13sp normal for empty
     * content. setTitleBold(true) runs afterwards, so the title is bold in both cases, but it
     * stays 13sp when content is empty.
     */
    public static void showSimpleDialogYellowBtn(Context context, String title, String content, String buttonName) {
        final MyDialog myDialog = new MyDialog(context);
        myDialog.setTitle(title);
        myDialog.setContent(content);
        myDialog.setGravity(Gravity.CENTER);
        myDialog.setYellowBtnText(buttonName);
        myDialog.setYellowBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setTitleBold(true);
        myDialog.show();
    }

	public static void showSimpleDialogBlueBtn(Context context, String title, String buttonName) {
        showSimpleDialogBlueBtn(context, title, buttonName, false);
	}

    public static void showSimpleDialogBlueBtn(Context context, String title, String buttonName, boolean strong) {
        final MyDialog myDialog = new MyDialog(context);
        myDialog.setTitle(title);
        myDialog.setGravity(Gravity.CENTER);
        myDialog.setBlueBtnText(buttonName);
        myDialog.setBlueBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setTitleBold(strong);
        myDialog.show();
    }

    /**
     * The caller's listener, which may be null, runs first, and the dialog is dismissed after it
     * returns.
     */
    public static void showSimpleDialogBlueBtn(Context context, String title, String buttonName, boolean strong, final View.OnClickListener onClickListener) {
        final MyDialog myDialog = new MyDialog(context);
        myDialog.setTitle(title);
        myDialog.setGravity(Gravity.CENTER);
        myDialog.setBlueBtnText(buttonName);
        myDialog.setBlueBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
                myDialog.dismiss();
            }
        });
        myDialog.setTitleBold(strong);
        myDialog.show();
    }

    /**
     * Blue-button counterpart of the four-argument yellow helper, with the same title sizing
     * through setContent.
     */
    public static void showSimpleDialogBlueBtn(Context context, String title, String content, String buttonName) {
        final MyDialog myDialog = new MyDialog(context);
        myDialog.setTitle(title);
        myDialog.setContent(content);
        myDialog.setGravity(Gravity.CENTER);
        myDialog.setBlueBtnText(buttonName);
        myDialog.setBlueBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.setTitleBold(true);
        myDialog.show();
    }

	/**
	 * Forces the title visible, so even an empty string leaves a visible, empty title.
	 */
	public void setTitle(String title) {
		_title.setText(title);
        _title.setVisibility(View.VISIBLE);
	}

    /**
     * Only enlarges the content text to 16sp and leaves the typeface unchanged.
     */
    public void setContentBold() {
        _content.setTextSize(16);
    }

    /**
     * Also restyles the title by whether content is present, so call setTitleBold afterwards to
     * choose its weight.
     */
    public void setContent(String content) {
        if (!content.isEmpty()) {
            _title.setTextSize(14);
            _title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else {
            _title.setTextSize(13);
            _title.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }
        _content.setText(content);
        _content.setVisibility(View.VISIBLE);
    }

    public void setContentTextColor(int color) {
        _content.setTextColor(color);
    }

    public TextView getTitle() {
        return _title;
    }

    public TextView getContent() {
        return _content;
    }

	public void setBlueBtnText(String text) {
		_blueBtn.setText(text);
        fixLayout();
	}

	public void setYellowBtnText(String text) {
		_yellowBtn.setText(text);
        fixLayout();
	}

    /**
     * Swaps the two button references rather than moving views. Later blue-button setters
     * therefore act on the view that was the yellow one, and each view's text colour is updated to
     * match its new role. Texts and listeners set earlier stay on their views and end up under the
     * other name.
     */
    public void setBlueOnTheLeft() {
        if (!_blueOnTheLeft) {
            _blueOnTheLeft = true;
            Button tempButton = _yellowBtn;
            _yellowBtn = _blueBtn;
            _blueBtn = tempButton;
            _yellowBtn.setTextColor(x.app().getResources().getColor(R.color.yellowButton));
            _blueBtn.setTextColor(x.app().getResources().getColor(R.color.blueButton));
        }
    }

	public void setBlueBtnListener(View.OnClickListener listener) {
		_blueBtn.setOnClickListener(listener);
	}

	public void setYellowBtnListener(View.OnClickListener listener) {
		_yellowBtn.setOnClickListener(listener);
	}

	public void setGravity(int gravity) {
		_content.setGravity(gravity);
	}

	public TextView getTitleView() {
		return _title;
	}

	public void setTitleBold(boolean isBold) {
		_title.setTypeface(isBold ? Typeface.defaultFromStyle(Typeface.BOLD) : Typeface.defaultFromStyle(Typeface.NORMAL));
	}

    /**
     * Counts the visible buttons after super.show(). With exactly one, both buttons get the
     * single-item background, and the hidden one is unaffected on screen. If no button text was
     * ever set, fixLayout never ran and the layout's own visibility is what gets counted.
     */
    @Override
    public void show() {
        super.show();
        int numberOfDialog = 0;
        if (_yellowBtn.getVisibility() == View.VISIBLE) {
            numberOfDialog++;
        }
        if (_blueBtn.getVisibility() == View.VISIBLE) {
            numberOfDialog++;
        }
        if (numberOfDialog == 1) {
            _yellowBtn.setBackgroundResource(R.drawable.sheet_action_item_one);
            _blueBtn.setBackgroundResource(R.drawable.sheet_action_item_one);
        }
    }

}
