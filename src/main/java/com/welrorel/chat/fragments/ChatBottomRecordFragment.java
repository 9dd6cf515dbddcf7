/*
 * Records voice clips by holding a button. A touch down starts SoundClip recording in the ISAC
 * format. Releasing inside the button stops the recording and sends it, while releasing outside, a
 * cancelled gesture, or the fragment pausing stops it without sending. A sent clip is queued
 * either in MessageDataProxy or in AdminMessageDataProxy, depending on the selected friend's type.
 * The _recording flag ties the start and stop together, so a stop with no recording in progress
 * only resets the button's size.
 */
package com.welrorel.chat.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.model.accessor.PeopleAccessor;

import in.srain.cube.util.LocalDisplay;

import org.pelrilia.SoundClip;
import org.xutils.common.util.LogUtil;

/**
 * Chat bottom page 0: hold the round button to record a voice clip; releasing it sends the clip
 * as a kVOICE message (clips under a second are dropped, a drag off the button cancels).
 */
public class ChatBottomRecordFragment extends Fragment {

    /**
     * Clips whose measured duration is below this value, in milliseconds, are dropped. For
     * example, a duration of 800 is logged and not sent.
     */
    private static final int MIN_DURATION_MS = 1000;

    private View _button;
    /**
     * True only when startRecording reported success. The stop logic checks it, so a stop without
     * a successful start leaves SoundClip alone.
     */
    private boolean _recording = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        _button = new View(getContext());
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#FFD700"));
        _button.setBackground(circle);
        int size = LocalDisplay.dp2px(96);
        root.addView(_button, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        _button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRecord();
                        break;
                    case MotionEvent.ACTION_UP:
                        // The coordinates are relative to the button. For example, on a button of
                        // width w, a release at x = -5 or x = w + 5 counts as outside and throws
                        // the clip away.
                        boolean inside = event.getX() >= 0 && event.getX() <= v.getWidth()
                                && event.getY() >= 0 && event.getY() <= v.getHeight();
                        stopRecord(inside);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        stopRecord(false);
                        break;
                }
                // Returning true claims the gesture, so the button keeps receiving the UP or
                // CANCEL that follows its DOWN.
                return true;
            }
        });
        return root;
    }

    private void startRecord() {
        _recording = SoundClip.startRecording(SoundClip.SoundClipFormat.SC_FORMAT_ISAC);
        // Enlarging the button by 15 percent is the only sign that recording is in progress.
        // stopRecord sets it back to 1 in every case.
        _button.setScaleX(1.15f);
        _button.setScaleY(1.15f);
    }

    private void stopRecord(boolean send) {
        // The size is reset before the flag check, so the button shrinks even when recording never
        // started.
        _button.setScaleX(1f);
        _button.setScaleY(1f);
        if (!_recording) {
            return;
        }
        // The flag is cleared before stopping, so a later stopRecord call, such as the one in
        // onPause, returns early.
        _recording = false;
        SoundClip.stopRecording();
        byte[] clip = SoundClip.getRecordedSoundClip();
        if (!send || clip == null || clip.length == 0) {
            return;
        }
        int duration = SoundClip.getSoundClipDuration(clip, SoundClip.SoundClipFormat.SC_FORMAT_ISAC);
        if (duration < MIN_DURATION_MS) {
            LogUtil.d("voice clip too short: " + duration);
            return;
        }
        // Admin conversations (type 3) send at once; friends go through the pending queue.
        if (PeopleAccessor.get().getSelectFriend().getType() != 3) {
            MessageDataProxy.get().addPendingMessage(MessageDataProxy.MsgContentType.kVOICE, clip);
            // The friend path is asynchronous: the clip waits in the pending queue until the
            // MESSAGE_PENDING notification is handled (see MessageSend).
            MyFacade.get().sendAsyncNotification("MESSAGE_PENDING");
        } else {
            AdminMessageDataProxy.get().addPendingMessage(MessageDataProxy.MsgContentType.kVOICE, clip);
            AdminMessageDataProxy.simpleSendMessages();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the page mid-recording stops the recording and discards the clip.
        stopRecord(false);
    }
}
