/*
 * Shows the incoming video-call screen as a PureMVC mediator stored in MyFacade under a fixed
 * name. Registering inflates the call_video layout into the supplied frame, replacing what was
 * there, and injects its views. It then shows the caller's photo, name and a receive prompt, and
 * keeps both buttons disabled until a fade-in 500 ms later enables them. Facade notifications then
 * refresh the status tick, hide answer after acceptance, or unregister the screen. Taps on the
 * buttons are sent back as reject or accept notifications.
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
import com.welrorel.host.R;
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

public class CallReceiveVideoVM extends Mediator {
    public static final String NAME = "CallReceiveVideoVM";

    /**
     * Caller displayed; supplied once through register and read only in onRegister.
     */
    private HumanEntity entity;

    private FrameLayout frameLayout;
    private View contentView;

    @ViewInject(R.id.call_video_photo)
    private CircleImageView _photoView;
    @ViewInject(R.id.call_video_name)
    private TextView _nameView;
    /**
     * Status line, rewritten by each tick update.
     */
    @ViewInject(R.id.call_video_desc_1)
    private TextView _tickView;
    @ViewInject(R.id.call_video_retry_title)
    private TextView _acceptText;
    @ViewInject(R.id.call_video_cancel)
    private LinearLayout _hangupBtn;
    @ViewInject(R.id.call_video_retry)
    private LinearLayout _acceptBtn;


    /**
     * Advances once per tick; its value modulo 3 picks how many dots follow the status text.
     */
    private int _dots = 0;

    public CallReceiveVideoVM(FrameLayout f, HumanEntity entity) {
        super(NAME, null);
        frameLayout = f;
        this.entity = entity;
    }

    /**
     * A second register while one is registered is ignored, including its frame and entity.
     */
    public static void register(FrameLayout f, HumanEntity entity) {
        if (!MyFacade.get().hasMediator(NAME)) {
            CallReceiveVideoVM ins = new CallReceiveVideoVM(f, entity);
            MyFacade.get().registerMediator(ins);
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static CallReceiveVideoVM get() {
        return (CallReceiveVideoVM) MyFacade.get().retrieveMediator(NAME);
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
                // The body is unboxed as the call type and the notification type is used as the
                // uid; a null or non-Integer body throws here.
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
        LogUtil.d("注册");
        LayoutInflater inflater = (LayoutInflater) x.app().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.call_video, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        // Clearing the frame first makes this layout the frame's only child.
        frameLayout.removeAllViews();
        frameLayout.addView(contentView, lp);
        x.view().inject(this, contentView);
        _acceptText.setText(x.app().getString(R.string.call_answer));
        Bitmap bitmap = BitmapFactory.decodeFile(entity.getPhotoThumbnail());
        _photoView.setImageBitmap(bitmap);
        _nameView.setText(entity.getNickname());
        // Initial status text before any tick arrives.
        _tickView.setText(StringTool.get().getCallReceive1(entity.getUid()));
        // Buttons start disabled so taps during the first 500 ms do nothing; showButtonFrame
        // enables them.
        initUI();
        // After 500 ms the buttons fade in; the alpha guard in showButtonFrame stops a matching
        // notification from repeating it.
        ThreadHelper.runDelay(500, new Runnable() {
            @Override
            public void run() {
                showButtonFrame();
            }
        });
    }

    @Override
    public void onRemove() {
        LogUtil.d("注销");
    }

    public void initUI()
    {
        _acceptBtn.setEnabled(false);
        _hangupBtn.setEnabled(false);
    }


    public void updateUITick(int callType, String uid) {
        // point is 0, 1 or 2 in turn, giving one to three dots. For example, the fifth call reads
        // 4, and 4 % 3 = 1 gives two dots.
        int point = _dots++ % 3;
        String myTip = "";
        // callType: 0 send, 1 connecting, 2 fail, 3 no answer, 4 busy, 5 refused, 6 receive
        switch (callType) {
            case 0:
                myTip = x.app().getResources().getString(R.string.call_sending_2);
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
        // With an unlisted callType the text is dots alone.
        for (int i = 0; i < point + 1; i++) {
            myTip += ".";
        }
        String finalMyTip = myTip;
        _tickView.setText(finalMyTip);
    }

    public void showButtonFrame() {
        // Any non-zero alpha on answer means the fade already began, so the method returns.
        if (_acceptBtn.getAlpha() != 0)
            return;

        // Splits the screen into halves and centres a button of the answer width in each. A screen
        // of 720 with w of 160 gives left = (360 - 160) / 2 = 100 and right = 460. Before layout w
        // is 0.
        int w = _acceptBtn.getWidth();
        int center = DeviceHelper.SCREEN_WIDTH_PIXELS;
        int left = (center / 2 - w) / 2;
        int right = center / 2 + left;
        _hangupBtn.setX(left);
        _acceptBtn.setX(right);
        // Enabling here is what makes the buttons usable after initUI disabled them.
        _hangupBtn.setEnabled(true);
        _acceptBtn.setEnabled(true);
        ObjectAnimator anim1 =
                ObjectAnimator.ofFloat(_hangupBtn, "alpha", 0.0f, 1.0f).setDuration(300);
        ObjectAnimator anim2 =
                ObjectAnimator.ofFloat(_acceptBtn, "alpha", 0.0f, 1.0f).setDuration(300);
        AnimatorSet buttonShowSet = new AnimatorSet();
        buttonShowSet.play(anim1).with(anim2);
        buttonShowSet.start();

    }

    public void notifyCallAccepted() {
        // Answer is disabled at once, before its 300 ms fade.
        _acceptBtn.setEnabled(false);
        int w = _acceptBtn.getWidth();
        int widthAll = DeviceHelper.SCREEN_WIDTH_PIXELS;
        // Centre position for hang-up: screen width 720 and w 160 give 280.
        int center = (widthAll - w) / 2;
        int hangupEndX = center;
        ObjectAnimator anim1 =
                ObjectAnimator.ofFloat(_acceptBtn, "alpha", 1.0f, 0.0f).setDuration(300);
        ObjectAnimator anim2 =
                ObjectAnimator.ofFloat(_hangupBtn, "x", _hangupBtn.getX(), hangupEndX).setDuration(300);
        AnimatorSet buttonNotifySet = new AnimatorSet();
        buttonNotifySet.play(anim1);
        // The slide runs after the fade, not alongside it.
        buttonNotifySet.play(anim2).after(anim1);
        buttonNotifySet.start();
    }

    /**
     * Wired by xUtils injection to the cancel view's click.
     */
    @Event(R.id.call_video_cancel)
    private void onTapReject(View view) {
        MyFacade.get().sendNotification("CallRejectTarget");
    }

    @Event(R.id.call_video_retry)
    private void onTapAccept(View view) {
        MyFacade.get().sendNotification("CallAcceptTarget");
    }
}
