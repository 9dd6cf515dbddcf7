/*
 * Shows the outgoing video-call screen in a host FrameLayout as a single PureMVC mediator
 * registered under NAME. On registration it inflates the call layout and fills in the photo and
 * nickname of the user CallSender is calling. It then disables both buttons and re-enables and
 * fades in the centered cancel button. Notifications then drive it: status ticks rewrite the
 * status line with cycling dots, a send timeout slides cancel left and fades in retry, and a
 * usable call or an event-frame install removes it. Taps post CallSCancel or CallRetry to the
 * facade.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.session.model.CallSender;
import com.welrorel.string.StringTool;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 发送过程的界面
 * 1. 由本地发起向对方进行连接的过程予以显示
 * 2. 等待：连接中，连接超时，无应答，接受，拒绝
 * 3. 显示取消按钮
 */
public class CallSendVideoVM extends Mediator {

    //region 【通用】

    public static final String NAME = "CallSendVideoVM";
    /**
     * Host container; initLayout replaces all of its children with this screen.
     */
    private FrameLayout frameLayout;
    private View contentView;

    /**
     * Tick counter; its value modulo 3 sets how many dots follow the status text.
     */
    private int _dots = 0;

    /**
     * Target profile loaded in setEventObject and kept so updateUITick can build the busy message
     * from its uid.
     */
    private HumanEntity entity;

    /**
     * 注册 Mediator 的方法
     */
    public static void register(FrameLayout frame) {
        // Does nothing when a mediator under NAME already exists, so the screen is built at most
        // once until it is removed.
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new CallSendVideoVM(frame));
        }
    }

    /**
     * 移除 Mediator 的方法
     */
    public static void remove() {
        // Unregisters by name; onRemove only logs.
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * 得到这个 Mediator 对象的方法
     */
    public static CallSendVideoVM get() {
        // Null when nothing is registered under NAME.
        return (CallSendVideoVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * 初始化
     */
    public CallSendVideoVM(FrameLayout t) {
        // No view component is passed to PureMVC; the container lives in frameLayout.
        super(NAME, null);
        frameLayout = t;
    }

    //endregion

    // region 【通知】

    @Override
    public String[] listNotificationInterests() {
        // UiVideoSendShowCancel is not listened to here; onRegister shows the cancel button
        // itself.
        return new String[]{
                "UiCallVideoEnable",
                "UiVideoUpdateTick",
                "CallUiInstallEventFrame",
                "UiSetupVideoSendTimeOut"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "UiCallVideoEnable": // 视频通话可用时关闭发送界面
                remove();
                break;
            case "UiVideoUpdateTick": // 更新发送状态
                // Body is unboxed to the status code; the notification type carries the uid used
                // for the accepted-call text.
                int type = (int) notification.getBody();
                String uid = notification.getType();
                updateUITick(type, uid);
                break;
            case "CallUiInstallEventFrame": // 需要安装事件界面
                remove();
                break;
            case "UiSetupVideoSendTimeOut":
                showRetryBtn();
                break;
        }
    }

    // endregion

    // region 【回调】

    /**
     * 注册回调
     */
    @Override
    public void onRegister() {
        LogUtil.d("注册");

        // Order matters: setEventObject and initial write to injected views that exist only after
        // initLayout, and initial disables cancel before showCancel enables it again and fades it
        // in.
        initLayout();
        setEventObject();
        initial();
        showCancel();
    }

    /**
     * 移除回调
     */
    @Override
    public void onRemove() {
        LogUtil.d("注销");
    }

    // endregion

    //region 【控件】

    /**
     * 名称
     */
    @ViewInject(R.id.call_video_name)
    private TextView _nameView;

    /**
     * 显示状态
     */
    @ViewInject(R.id.call_video_desc_1)
    private TextView _tickView;

    /**
     * 头像显示
     */
    @ViewInject(R.id.call_video_photo)
    private CircleImageView _photoView;

    /**
     * 取消按钮
     */
    @ViewInject(R.id.call_video_cancel)
    private LinearLayout _cancelBtn;

    /**
     * 重试的按钮
     */
    @ViewInject(R.id.call_video_retry)
    private LinearLayout _retryBtn;

    /**
     * 初始化布局文件
     */
    private void initLayout() {
        // 将视频呼叫的布局文件映射
        contentView = ((LayoutInflater) x.app().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.call_video, null);
        // Match-parent params make the inflated layout fill the frame, centered.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        // Drops any previous content so only this layout is shown.
        frameLayout.removeAllViews();
        frameLayout.addView(contentView, lp);
        // Fills the @ViewInject fields and wires the @Event click handlers from contentView.
        x.view().inject(this, contentView);

    }

    /**
     * 设置基础信息
     */
    private void setEventObject() {
        // 进行发送统计
        MobclickAgent.onEvent(MyFacade.getContext(), "event_caller");

        // 获取资料
        String targetID = CallSender.get().getUID();
        PeopleAccessor peopleAccessor = PeopleAccessor.get();
        // The profile is dereferenced right away, so the target must already be known to
        // PeopleAccessor.
        entity = peopleAccessor.find(targetID);

        // 加载头像、名称
        Bitmap bitmap = BitmapFactory.decodeFile(entity.getPhotoThumbnail());
        // A thumbnail that cannot be decoded gives a null bitmap and an empty photo view.
        _photoView.setImageBitmap(bitmap);
        _nameView.setText(entity.getNickname());

        // Starting status text, the same string that tick code 0 later shows with dots added.
        _tickView.setText(R.string.call_sending_2);
    }

    /**
     * 初始化按钮
     */
    public void initial() {
        // Both buttons start disabled; showCancel enables cancel right after, and retry stays
        // disabled until a send timeout.
        _cancelBtn.setEnabled(false);
        _retryBtn.setEnabled(false);
    }

    //endregion

    //region 【控件事件回调】

    /**
     * 点击取消按钮
     */
    @Event(R.id.call_video_cancel)
    private void onTapCancel(View view) {
        // Unregisters first, then posts the cancel asynchronously.
        remove();

        // 放弃对方接通
        MyFacade.get().sendAsyncNotification("CallSCancel");
    }

    /**
     * 点击重试按钮
     */
    @Event(R.id.call_video_retry)
    private void onTapRetry(View view) {
        // Disables retry and animates it away before CallRetry is posted.
        hideRetryBtn();

        MyFacade.get().sendAsyncNotification("CallRetry");
    }

    //endregion

    /**
     * 更新状态
     */
    public void updateUITick(int type, String uid) {
        // Repeats 0, 1, 2, so successive ticks show one, two, three, then one dot again.
        int count = _dots++ % 3;
        String status = "";
        switch (type) {
            // 处于发送状态
            case 0:
                status = x.app().getResources().getString(R.string.call_sending_2);
                break;
            // 对方接受连接
            case 1:
                status = x.app().getResources().getString(R.string.call_receive_connecting);
                break;
            // 连接超时
            case 2:
                status = x.app().getResources().getString(R.string.call_event_connect_fail);
                break;
            // 无应答
            case 3:
                status = x.app().getResources().getString(R.string.chat_call_type_no_answer);
                break;
            // 对方正忙
            case 4:
                // The busy text is built from the stored profile's uid, not the uid carried by the
                // notification.
                status = StringTool.get().getCallBusy(entity.getUid());
                break;
            // 拒绝
            case 5:
                status = x.app().getResources().getString(R.string.chat_call_type_refused);
                break;
            // Viva
            case 6:
                status = StringTool.get().getCallReceive1(uid);
                break;
        }

        // Appends count + 1 dots; an unknown code leaves only the dots.
        for (int i = 0; i != count + 1; ++i) {
            status += ".";
        }
        _tickView.setText(status);
    }

    /**
     * 显示取消按钮
     */
    public void showCancel() {
        // Enabled immediately; positioning and fade-in run 500 ms later through
        // ThreadHelper.runDelay.
        _cancelBtn.setEnabled(true);

        ThreadHelper.runDelay(500, new Runnable() {
            @Override
            public void run() {
                // Centers by width: screen 1080 and button 300 give x = 390. The width is read
                // only after the delay; before layout it would be 0.
                int cancelX = (DeviceHelper.SCREEN_WIDTH_PIXELS - _cancelBtn.getWidth()) / 2;
                _cancelBtn.setX(cancelX);
                // Fades in from fully transparent, so the button appears only after it has been
                // positioned.
                ObjectAnimator cancelAlpha = ObjectAnimator.ofFloat(_cancelBtn, "alpha", 0, 1).setDuration(300);
                cancelAlpha.start();
            }
        });
    }

    /**
     * 显示重试的按钮
     */
    private void showRetryBtn() {
        // 重试按钮
        _retryBtn.setEnabled(true);
        // Centers a cancel-sized button in the left half: with 1080 and 300, centerX = (540 - 300)
        // / 2 = 120, and rightX = 660 puts retry at the same offset in the right half.
        int centerX = (DeviceHelper.SCREEN_WIDTH_PIXELS / 2 - _cancelBtn.getWidth()) / 2;
        int rightX = centerX + DeviceHelper.SCREEN_WIDTH_PIXELS / 2;
        _retryBtn.setX(rightX);
        ObjectAnimator cancelX = ObjectAnimator.ofFloat(_cancelBtn, "x", _cancelBtn.getX(), centerX).setDuration(400);
        ObjectAnimator retryAlpha = ObjectAnimator.ofFloat(_retryBtn, "alpha", 0, 1).setDuration(300);
        AnimatorSet set = new AnimatorSet();
        set.play(cancelX);
        // Retry fades in over 300 ms only after cancel finishes its 400 ms slide.
        set.play(retryAlpha).after(cancelX);
        set.start();
    }

    /**
     * 隐藏按钮
     */
    private void hideRetryBtn() {
        // Reverse order of showRetryBtn: retry is disabled and fades out first, then cancel slides
        // back to the screen center.
        _retryBtn.setEnabled(false);
        int cancelX = (DeviceHelper.SCREEN_WIDTH_PIXELS - _cancelBtn.getWidth()) / 2;
        ObjectAnimator retryAlpha = ObjectAnimator.ofFloat(_retryBtn, "alpha", 1, 0).setDuration(300);
        ObjectAnimator cancelX1 = ObjectAnimator.ofFloat(_cancelBtn, "x", _cancelBtn.getX(), cancelX).setDuration(400);
        AnimatorSet set = new AnimatorSet();
        set.play(retryAlpha);
        set.play(cancelX1).after(retryAlpha);
        set.start();
    }

}
