/*
 * Shows a modal progress dialog holding a MyProgressView spinner and a text line, inflated from a
 * layout and set to SCREEN_WIDTH_PIXELS wide. The back key and outside touches do not close it.
 * The normal exit is progressDone: it stops the spinner, shows the tip text, fades spinner and
 * text out over the given delay, then calls the done listener and dismisses. After forceShowDelay,
 * progressDone waits until at least 500 ms have passed since show. Both dismiss methods close the
 * dialog through ThreadHelper.run, and showBlocked shows the dialog with its content fully
 * transparent.
 */
package com.welrorel.ui;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

public class MyProgressDialog extends Dialog{

    public interface OnDoneListener {
        void onDone();
    }

    private MyProgressView  _progress;
    private TextView        _text;
    private View            _root;
    private boolean forceShowDelay = false;
    private OnDoneListener _onDoneListener;
    /**
     * Time of the last show in milliseconds; progressDone subtracts it from the current time to
     * know how long the dialog has been visible.
     */
    private long showTime;

    public MyProgressDialog(Context context) {
        super(context, R.style.My_NetworkProgress_Action);
        Window window = getWindow();
        View view = window.getLayoutInflater().inflate(R.layout.network_progress_view, null);
        setContentView(view);
        _root = view;
        _text = (TextView) _root.findViewById(R.id.net_work_progress_text);
        _progress = (MyProgressView) _root.findViewById(R.id.network_progress);
        DeviceHelper.create(context);
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window spans the pixel width held in SCREEN_WIDTH_PIXELS and is centered;
        // DeviceHelper.create is given the context just before that value is read.
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        //点空白区域不关闭窗口
        setCanceledOnTouchOutside(false);
    }

    public MyProgressDialog(Context context, int themeId) {
        super(context, themeId);
        Window window = getWindow();
        View view = window.getLayoutInflater().inflate(R.layout.network_progress_view, null);
        setContentView(view);
        _root = view;
        _text = (TextView) _root.findViewById(R.id.net_work_progress_text);
        _progress = (MyProgressView) _root.findViewById(R.id.network_progress);
        DeviceHelper.create(context);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        //点空白区域不关闭窗口
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void onBackPressed() {
        // The empty override swallows the back key, so only the code paths below can close the
        // dialog.
        return;
    }

    public void setText(String text) {
        _text.setText(text);
    }

    public void stopProgress() {
        _progress.stopProgress();
    }

    public void progressDone(String tips) {
        // Uses a default fade of 500 ms.
        progressDone(tips, 500);
    }

    public void progressDone(final String tips, final long delay) {
        if (forceShowDelay) {
            // Worked example: shown 200 ms ago gives sub 200 and a wait of 300 ms before
            // finishing; shown 800 ms ago gives a wait of 0.
            int sub = (int) (System.currentTimeMillis() - showTime);
            ThreadHelper.runDelay(sub < 500 ? 500 - sub : 0, new Runnable(){
                public void run() {
                    progressDoneRun(tips, delay);
                }
            });
        } else {
            progressDoneRun(tips, delay);
        }
    }

    private void progressDoneRun(String tips, long delay) {
        // The spinner is stopped before the fade so it shows its finished state while the tip text
        // replaces the running message.
        _progress.stopProgress();
        _text.setText(tips);
        // Spinner and text fade from alpha 1 to 0 together over delay ms, and the done listener
        // and dismissal are both placed in the end callback.
        new MyAnimatorSetHelper()
                .refresh()
                .setDuration(delay)
                .play(ObjectAnimator.ofFloat(
                        _progress,
                        "alpha",
                        1, 0
                ))
                .play(ObjectAnimator.ofFloat(
                        _text,
                        "alpha",
                        1, 0
                ))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        if (_onDoneListener != null) {
                            // The listener runs before dismiss is requested, so it sees the dialog
                            // still open.
                            _onDoneListener.onDone();
                        }
                        MyProgressDialog.this.dismiss();
                    }
                })
                .start();
    }

    public void forceShowDelay() {
        forceShowDelay = true;
    }

    @Override
    public void dismiss() {
        ThreadHelper.run(new Runnable(){
            public void run() {
                // The qualified super call is needed inside the anonymous Runnable to reach
                // Dialog.dismiss instead of this class's override.
                MyProgressDialog.super.dismiss();
            }
        });
    }

    public void dismiss(final String message) {
        ThreadHelper.run(new Runnable(){
            @Override
            public void run() {
                MyProgressDialog.super.dismiss();
                // The toast is shown after dismissal, using the dialog's context and the given
                // message.
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showBlocked() {
        // The dialog is shown with all its rules on back presses and outside touches, but its
        // content draws nothing.
        _root.setAlpha(0);
        show();
    }

    public void setOnDoneListener(OnDoneListener onDoneListener) {
        this._onDoneListener = onDoneListener;
    }

    @Override
    public void show() {
        super.show();
        // showTime is taken after super.show returns, which is the reference point for the 500 ms
        // minimum in progressDone.
        showTime = System.currentTimeMillis();
    }
}
