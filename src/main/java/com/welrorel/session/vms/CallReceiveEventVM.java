/*
 * Drives the incoming-call screen for a call tied to an event, as a PureMVC mediator kept in
 * MyFacade under one fixed name. Registering inflates the call_video layout into the given frame
 * and replaces the frame's children. It then binds the views through xUtils injection, fills in
 * the caller's photo, name and date line, and fades in the hang-up and answer buttons after half a
 * second. After that it reacts only to facade notifications: tick updates rewrite the status line,
 * an accept notice hides the answer button and centres hang-up, and the enable-video notice
 * unregisters it. Button taps go back out as CallRejectTarget and CallAcceptTarget notifications.
 */
package com.welrorel.session.vms;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.R;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.model.receiver.CallStarter;
import com.welrorel.string.StringTool;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CallReceiveEventVM extends Mediator {
    public static final String NAME = "CallReceiveEventVM";

    /**
     * Caller shown on this screen; set once by the constructor and read in onRegister.
     */
    private HumanEntity entity;

    /**
     * Host container that onRegister clears before making the inflated layout its only child.
     */
    private FrameLayout frameLayout;
    private View contentView;

    /**
     * The injected view fields stay null until x.view().inject runs in onRegister, so every method
     * that touches them depends on the mediator already being registered.
     */
    @ViewInject(R.id.call_video_photo)
    private CircleImageView _photoView;
    @ViewInject(R.id.call_video_name)
    private TextView _nameView;
    @ViewInject(R.id.call_video_desc_1)
    private TextView _tickView;
    @ViewInject(R.id.call_video_retry_title)
    private TextView _acceptText;
    @ViewInject(R.id.call_video_cancel)
    private LinearLayout _hangupBtn;
    @ViewInject(R.id.call_video_retry)
    private LinearLayout _acceptBtn;
    @ViewInject(R.id.call_video_cancel_title)
    private TextView _hangupText;
    @ViewInject(R.id.call_video_date_title)
    private TextView _dateView;
    @ViewInject(R.id.call_video_desc_2)
    private TextView _dateTitleView;


    /**
     * Tick counter; each updateUITick call takes it modulo 3 and then increments it, which cycles
     * the trailing dots.
     */
    private int _dots = 0;

    public CallReceiveEventVM(FrameLayout f, HumanEntity entity) {
        super(NAME, null);
        frameLayout = f;
        this.entity = entity;
    }

    /**
     * Creates and registers a mediator only when none is registered under NAME. If one already
     * exists, the call does nothing and the earlier frame and caller stay in use.
     */
    public static void register(FrameLayout f, HumanEntity entity) {
        if (!MyFacade.get().hasMediator(NAME)) {
            CallReceiveEventVM ins = new CallReceiveEventVM(f, entity);
            MyFacade.get().registerMediator(ins);
        }
    }

    /**
     * Unregistering removes no views; the inflated layout stays in the frame.
     */
    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static CallReceiveEventVM get() {
        return (CallReceiveEventVM) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public String[] listNotificationInterests() {
        String[] list = {
                "UiVideoReceiveShowButtons",
                "UiVideoUpdateTick",
                "CallUiAcceptTarget",
                "UiCallVideoEnable",
        };
        return list;
    }

    @Override
    public void handleNotification(INotification notification) {
        String name = notification.getName();
        switch (name) {
            case "UiCallVideoEnable":
                remove();
                break;

            case "UiVideoReceiveShowButtons":
                showButtonFrame();
                break;

            case "UiVideoUpdateTick": {
                // The body must be a boxed Integer call type, and the notification type carries
                // the uid string; a body of any other type makes the cast throw.
                int callType = (int) notification.getBody();
                String operate = notification.getType();
                updateUITick(callType, operate);
            }
            break;
            case "CallUiAcceptTarget":
                notifyCallAccepted();
                break;
        }
    }

    @Override
    public void onRegister() {

        LayoutInflater inflater = (LayoutInflater) x.app().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent leaves the root without layout params, so the explicit
        // match-parent params below decide its size.
        contentView = inflater.inflate(R.layout.call_video, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        frameLayout.removeAllViews();
        frameLayout.addView(contentView, lp);
        x.view().inject(this, contentView);

        // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves the
        // photo view empty.
        Bitmap bitmap = BitmapFactory.decodeFile(entity.getPhotoThumbnail());
        _photoView.setImageBitmap(bitmap);
        _nameView.setText(entity.getNickname());
        _acceptText.setText(x.app().getString(R.string.call_answer));
        String dateTitle = CallStarter.get().getDateTitle();
        _dateView.setVisibility(View.VISIBLE);
        _dateView.setText(dateTitle);
        _dateTitleView.setVisibility(View.VISIBLE);
        // The date line is always shown. Its subtitle depends on whether the room's event ID finds
        // a stored event: a found event gives the caller-specific title, otherwise the generic
        // event string is used.
        String id = VideoRoom.get().getEventID();
        MyEventEntity event = MyEventManager.get().findBySQL(id);
        if (event != null) {
            String title = StringTool.get().getCallSendEventTitle(entity.getUid());
            _dateTitleView.setText(title);
        }
        else {
            _dateTitleView.setText(R.string.call_receive_event_title);
        }
        // Buttons fade in 500 ms after setup; once that fade has lifted the answer button's alpha,
        // a later UiVideoReceiveShowButtons returns early in showButtonFrame.
        ThreadHelper.runDelay(500, new Runnable() {
            @Override
            public void run() {
                showButtonFrame();
            }
        });
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    public void updateUITick(int callType, String uid) {
        // point cycles 0, 1, 2, so the text gets one, two, then three dots. For example, the third
        // call reads _dots as 2 and appends three dots.
        int point = _dots++ % 3;
        String myTip = "";
        // callType: 0 send, 1 connecting, 2 fail, 3 no answer, 4 busy, 5 refused, 6 receive
        switch (callType) {
            case 0:
                myTip = StringTool.get().getCallSend1(uid);
                break;
            case 1:
                myTip = x.app().getResources().getString(R.string.call_receive_connecting);
                break;
            case 2:
                myTip = x.app().getResources().getString(R.string.call_event_connect_fail);
                break;
            case 3:
                myTip = x.app().getResources().getString(R.string.chat_call_type_no_answer);
                break;
            case 4:
                myTip = StringTool.get().getCallBusy(uid);
                break;
            case 5:
                myTip = x.app().getResources().getString(R.string.chat_call_type_refused);
                break;
            case 6:
                myTip = StringTool.get().getCallReceive1(uid);
                break;
        }
        // An unlisted callType leaves myTip empty, so only the dots are shown.
        for (int i = 0; i < point + 1; i++) {
            myTip += ".";
        }
        String finalMyTip = myTip;
        _tickView.setText(finalMyTip);
    }

    public void showButtonFrame() {
        // Runs only while the answer button is fully transparent, which stops repeated calls from
        // restarting the fade.
        if (_acceptBtn.getAlpha() != 0)
            return;

        // Both buttons are centred in their half of the screen using the answer button's width.
        // With a width of 1080 and w of 200, left = (540 - 200) / 2 = 170 and right = 710.
        // getWidth is 0 before layout, so w is 0 if this runs too early.
        int w = _acceptBtn.getWidth();
        int center = DeviceHelper.SCREEN_WIDTH_PIXELS;
        int left = (center / 2 - w) / 2;
        int right = center / 2 + left;
        _hangupBtn.setX(left);
        _acceptBtn.setX(right);
        _hangupBtn.setEnabled(true);
        _acceptBtn.setEnabled(true);
        ObjectAnimator anim1 =
                ObjectAnimator.ofFloat(_hangupBtn, "alpha", 0.0f, 1.0f).setDuration(300);
        ObjectAnimator anim2 =
                ObjectAnimator.ofFloat(_acceptBtn, "alpha", 0.0f, 1.0f).setDuration(300);
        AnimatorSet buttonShowSet = new AnimatorSet();
        // Both fades start together and last 300 ms.
        buttonShowSet.play(anim1).with(anim2);
        buttonShowSet.start();

    }

    public void notifyCallAccepted() {
        // Disabling answer first blocks a second tap while it fades.
        _acceptBtn.setEnabled(false);
        int w = _acceptBtn.getWidth();
        int widthAll = DeviceHelper.SCREEN_WIDTH_PIXELS;
        // Horizontal centre for hang-up: with 1080 and 200 this gives 440.
        int center = (widthAll - w) / 2;
        int hangupEndX = center;
        ObjectAnimator anim1 =
                ObjectAnimator.ofFloat(_acceptBtn, "alpha", 1.0f, 0.0f).setDuration(300);
        ObjectAnimator anim2 =
                ObjectAnimator.ofFloat(_hangupBtn, "x", _hangupBtn.getX(), hangupEndX).setDuration(300);
        AnimatorSet buttonNotifySet = new AnimatorSet();
        buttonNotifySet.play(anim1);
        // The slide waits for the fade, so hang-up moves only after answer has vanished.
        buttonNotifySet.play(anim2).after(anim1);
        buttonNotifySet.start();
    }

    /**
     * xUtils binds this to clicks on the cancel view during injection.
     */
    @Event(R.id.call_video_cancel)
    private void onTapReject(View view) {
        LogUtil.d("tap on cancel");
        MyFacade.get().sendNotification("CallRejectTarget");
    }

    @Event(R.id.call_video_retry)
    private void onTapAccept(View view) {
        MyFacade.get().sendNotification("CallAcceptTarget");
    }
}
