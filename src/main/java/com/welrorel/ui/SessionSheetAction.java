/*
 * A centred dialog showing an optional date title, name, text and image above confirm and exit
 * buttons. Each button calls its listener, if one is set, and then dismisses. autoConfirm and
 * autoExit run a once-a-second countdown on a shared Timer: each tick shows the remaining count on
 * the button and triggers that button's action at zero. dismiss cancels the Timer, which ends any
 * countdown in progress.
 */
package com.welrorel.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import java.util.Timer;
import java.util.TimerTask;

public class SessionSheetAction extends Dialog {
    /**
     * One Timer serves both countdowns. Once it is cancelled it can't take new tasks, so calling
     * autoConfirm or autoExit after dismiss throws IllegalStateException.
     */
    private Timer timer = new Timer("sessionSheetTimer");
    /**
     * Both countdowns decrement this one counter.
     */
    private int timerCount = 0;
    private TextView _dateTitle;
    private TextView _name;
    private TextView _content;
    private ImageView _image;

    private Button _btnConfirm;
    private Button _btnExit;

    public interface OnConfirmListener{
        void onConfirm();
    }

    public interface OnExitListener{
        void onExit();
    }

    private OnConfirmListener _confirmL;
    private OnExitListener _exitL;

    public SessionSheetAction(Context context)
    {
        super(context,R.style.Session_Sheet_Action);
        Window window = getWindow();
        LayoutInflater mLayoutInflater = window.getLayoutInflater();
        View view = mLayoutInflater.inflate(R.layout.session_sheet_action,null);
        setContentView(view);
        DeviceHelper.create(context);


        window.setGravity(Gravity.CENTER);

        _dateTitle = (TextView)view.findViewById(R.id.session_sheet_date_title);
        _name = (TextView) view.findViewById(R.id.session_sheet_name);
        _content = (TextView) view.findViewById(R.id.session_sheet_content);
        _image = (ImageView) view.findViewById(R.id.session_sheet_image);
        _btnConfirm = (Button) view.findViewById(R.id.session_sheet_confirm);
        _btnExit = (Button) view.findViewById(R.id.session_sheet_exitt);

        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_confirmL != null){
                    _confirmL.onConfirm();
                }
                dismiss();
            }
        });

        _btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(_exitL != null){
                    _exitL.onExit();
                }
                dismiss();
            }
        });
        // Only touches outside the dialog are blocked from closing it; the buttons still dismiss
        // it.
        setCanceledOnTouchOutside(false);
    }

    /**
     * The label captured here is the button text at call time. Calling this twice adds a second
     * "(n)" suffix and schedules a second repeating task.
     */
    public void autoConfirm(final int delay){
        final String orginalText = _btnConfirm.getText().toString();
        timerCount = delay;
        _btnConfirm.setText(orginalText + "(" + timerCount  + ")");
        // The first tick comes after 1000 ms and then repeats every 1000 ms. With delay 3 the
        // label goes OK(3), OK(2), OK(1), OK(0), and the dialog confirms at the third second. A
        // delay of 0 or less confirms on the first tick.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        timerCount--;
                        _btnConfirm.setText(orginalText+ "("+timerCount  +")");
                        if(timerCount <= 0){
                            if(_confirmL != null){
                                _confirmL.onConfirm();
                            }
                            dismiss();
                        }
                    }
                });
            }
        },1000,1000);
    }

    /**
     * Works like autoConfirm, but the countdown is on the exit button and ends by calling the exit
     * listener.
     */
    public void autoExit(final int delay){
        final String orginalText = _btnExit.getText().toString();
        timerCount = delay;
        _btnExit.setText(orginalText + "(" + timerCount  + ")");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        timerCount--;
                        _btnExit.setText(orginalText + "(" + timerCount  + ")");
                        if(timerCount <= 0){
                            if(_exitL != null){
                                _exitL.onExit();
                            }
                            dismiss();
                        }
                    }
                });
            }
        },1000,1000);
    }

    /**
     * content must not be null, since isEmpty is called on it. An empty string hides the field.
     */
    public void setContent(String content)
    {
        _content.setText(content);
        _content.setVisibility(content.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public void setName(String name)
    {
        _name.setVisibility(name.isEmpty() ? View.GONE : View.VISIBLE);
        _name.setText(name);
    }

    public void setImage(Bitmap bitmap)
    {
        // A null bitmap hides the image area instead of leaving an empty slot.
        _image.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
        _image.setImageBitmap(bitmap);
    }

    public void setDateTitle(String title)
    {
        _dateTitle.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        _dateTitle.setText(title);
    }


    /**
     * Setting a confirm listener also makes the confirm button visible. Setting an exit listener
     * leaves the exit button's visibility unchanged.
     */
    public void setOnConfirmListener(OnConfirmListener l){
        _confirmL = l;
        _btnConfirm.setVisibility(View.VISIBLE);
    }

    public void setOnExitListener(OnExitListener l){
        _exitL = l;
    }

    /**
     * Called on button taps, at the end of a countdown and by direct calls; in each case it
     * cancels the Timer so no further ticks are scheduled.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        timer.cancel();
    }
}
