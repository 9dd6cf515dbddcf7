/*
 * Runs the outgoing audio-call screen as a PureMVC mediator registered in MyFacade under one name.
 * On registration it inflates call_audio into the frame and replaces the frame's children. It then
 * looks up the callee from CallSender's uid, shows their photo both as avatar and background, and
 * centres the cancel button after 500 ms while retry stays disabled. A send timeout notice moves
 * cancel to the left half and fades retry in on the right. Tapping retry reverses that layout and
 * sends CallRetry. Cancel, the enable-video notice and the event-frame notice each unregister the
 * screen.
 */
package com.welrorel.session.vms;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.session.model.CallSender;
import com.welrorel.string.StringTool;
import com.melnedor.DeviceHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CallSendAudioVM extends Mediator {
    public static final String NAME = "CallSendAudioVM";

    /**
     * Callee record, filled in onRegister from PeopleAccessor rather than passed in.
     */
    private HumanEntity entity;

    private FrameLayout frameLayout;
    private View contentView;

    @ViewInject(R.id.call_audio_photo)
    private CircleImageView _photoView;
    @ViewInject(R.id.call_audio_background)
    private ImageView _backgroundView;
    @ViewInject(R.id.call_audio_name)
    private TextView _nameView;
    @ViewInject(R.id.call_audio_desc_1)
    private TextView _tickView;
    @ViewInject(R.id.call_audio_cancel)
    private ImageButton _cancelBtn;
    @ViewInject(R.id.call_audio_retry)
    private ImageButton _retryBtn;

    /**
     * Tick counter; read modulo 3 then incremented on every status update.
     */
    private int _dots = 0;

    public CallSendAudioVM(FrameLayout f) {
        super(NAME, null);
        frameLayout = f;
    }

    /**
     * Only the first register while none is registered creates a mediator; later calls keep the
     * existing frame.
     */
    public static void register(FrameLayout f) {
        if (!MyFacade.get().hasMediator(NAME)) {
            CallSendAudioVM ins = new CallSendAudioVM(f);
            MyFacade.get().registerMediator(ins);
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static CallSendAudioVM get() {
        return (CallSendAudioVM) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public String[] listNotificationInterests() {
        String[] list = {
                "UiCallVideoEnable",
                "UiVideoUpdateTick",
                "CallUiInstallEventFrame",
                "UiSetupVideoSendTimeOut",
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

            case "UiVideoUpdateTick": {
                // The body must be a boxed Integer call type; the notification type is passed as
                // the target uid.
                int callType = (int) notification.getBody();
                String operate = notification.getType();
                updateUITick(callType, operate);
            }
            break;
            // Switching to the event frame tears this screen down the same way the enable-video
            // notice does.
            case "CallUiInstallEventFrame":
                remove();
                break;
            // A send timeout is what reveals and enables retry.
            case "UiSetupVideoSendTimeOut":
                showRetryButton();
                break;
        }
    }

    @Override
    public void onRegister() {

        LogUtil.d("注册");
        LayoutInflater inflater = (LayoutInflater) x.app().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(R.layout.call_audio, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        // The frame is emptied so the audio layout is its only child.
        frameLayout.removeAllViews();
        frameLayout.addView(contentView, lp);
        x.view().inject(this, contentView);

        // The callee comes from the current CallSender, so that sender must hold the target uid
        // before registering.
        String targetUID = CallSender.get().getUID();

        PeopleAccessor accessor = PeopleAccessor.get();
        entity = accessor.find(targetUID);

        // The same decoded bitmap feeds both the avatar and the background image.
        Bitmap photo = BitmapFactory.decodeFile(entity.getPhotoThumbnail());
        _photoView.setImageBitmap(photo);
        _nameView.setText(entity.getNickname());
        _backgroundView.setImageBitmap(photo);

        showCancel();
        // Retry stays disabled until showRetryButton enables it.
        _retryBtn.setEnabled(false);

    }

    @Override
    public void onRemove() {
        LogUtil.d("注销");
    }

    @Event(R.id.call_audio_cancel)
    private void onTapCancel(View view) {
        // Unregisters this screen first, then posts CallSCancel with the facade's asynchronous
        // send instead of sendNotification.
        remove();
        MyFacade.get().sendAsyncNotification("CallSCancel");
    }

    @Event(R.id.call_audio_retry)
    private void onTapRetry(View view) {
        // Retry is disabled and cancel is recentred before the retry is announced.
        hideRetryButton();
        MyFacade.get().sendNotification("CallRetry");
    }

    public void updateUITick(int callType, String target) {
        // point cycles 0, 1, 2, so the status gets one, two, then three dots. For example, the
        // second call reads 1 and appends two dots.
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
                myTip = StringTool.get().getCallBusy(target);
                break;
            case 5:
                myTip = x.app().getResources().getString(R.string.chat_call_type_refused);
                break;
            case 6:
                myTip = StringTool.get().getCallReceive2(target);
                break;
        }
        // An unlisted callType leaves only the dots.
        for (int i = 0; i < point + 1; i++) {
            myTip += ".";
        }
        String finalMyTip = myTip;
        _tickView.setText(finalMyTip);
    }

    public void showCancel() {
        _cancelBtn.setEnabled(true);
        // Runs after 500 ms so cancel has been laid out and getWidth is meaningful. Screen width
        // 1080 and button width 180 give x = 450.
        _cancelBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                int w = _cancelBtn.getWidth();
                int widthAll = DeviceHelper.SCREEN_WIDTH_PIXELS;
                int center = (widthAll - w) / 2;
                int hangupEndX = center;
                _cancelBtn.setX(hangupEndX);
                _cancelBtn.setAlpha(1);
            }
        }, 500);
    }

    private void showRetryButton() {
        _retryBtn.setEnabled(true);

        // Cancel's left-half centre: (1080 / 2 - 180) / 2 = 180, and retry goes to 540 + 180 =
        // 720, the mirror spot in the right half.
        int endX = DeviceHelper.SCREEN_WIDTH_PIXELS / 2 - _cancelBtn.getWidth();
        endX = endX / 2;
        int endXRetry = DeviceHelper.SCREEN_WIDTH_PIXELS / 2 + endX;
        _retryBtn.setX(endXRetry);

        // Cancel slides over 400 ms, and only then does retry fade in over 300 ms.
        ObjectAnimator anim1 =
                ObjectAnimator.ofFloat(_cancelBtn, "x", _cancelBtn.getX(), endX).setDuration(400);
        ObjectAnimator anim2 =
                ObjectAnimator.ofFloat(_retryBtn, "alpha", 0.0f, 1.0f).setDuration(300);
        AnimatorSet set = new AnimatorSet();
        set.play(anim1);
        set.play(anim2).after(anim1);
        set.start();
    }

    private void hideRetryButton()
    {
        // Retry is disabled before it fades, so it cannot be tapped mid-animation.
        _retryBtn.setEnabled(false);
        int w = _cancelBtn.getWidth();
        int widthAll = DeviceHelper.SCREEN_WIDTH_PIXELS;
        // Cancel returns to the screen centre, the same spot showCancel uses; 1080 and 180 give
        // 450.
        int center = (widthAll - w) / 2;
        int hangupEndX = center;
        ObjectAnimator anim1 =
                ObjectAnimator.ofFloat(_retryBtn, "alpha", 1.0f, 0.0f).setDuration(300);
        ObjectAnimator anim2 =
                ObjectAnimator.ofFloat(_cancelBtn, "x", _cancelBtn.getX(), hangupEndX).setDuration(400);
        AnimatorSet buttonNotifySet = new AnimatorSet();
        buttonNotifySet.play(anim1);
        // The slide back starts only after retry has faded out.
        buttonNotifySet.play(anim2).after(anim1);
        buttonNotifySet.start();
    }

    private void blur(Bitmap bkg, View view)
    {
        // 25 is the largest radius ScriptIntrinsicBlur accepts.
        float radius = 25;

        // overlay is the same object as bkg, so the blur writes over the caller's bitmap.
        Bitmap overlay = bkg;

        RenderScript rs = RenderScript.create(x.app());

        Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(
                rs, overlayAlloc.getElement());

        blur.setInput(overlayAlloc);

        blur.setRadius(radius);

        // The allocation serves as both input and output, blurring in place.
        blur.forEach(overlayAlloc);

        overlayAlloc.copyTo(overlay);

        BitmapDrawable drawable = new BitmapDrawable(x.app().getResources(), overlay);
        view.setBackground(drawable);
        // The RenderScript context is destroyed after the copy-back, once the drawable holds the
        // result.
        rs.destroy();
    }
}
