/*
 * Shows the outgoing-call screen for an event invitation inside a host FrameLayout, as a PureMVC
 * mediator that exists at most once under NAME. Registering it inflates the call layout, injects
 * the annotated views, and fills in the target's photo and nickname and the event title. The
 * target and event ids come from VideoRoom, and CallSender's type decides whether the event is
 * read through MyEventManager or GhostEventManager. After that, notifications drive it: tick
 * updates rewrite the status line, a timeout brings up the retry button, and a usable video call
 * or an event-frame install removes it. Its cancel and retry taps post CallSCancel or CallRetry
 * back to the facade.
 */
package com.welrorel.session.vms;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.session.model.CallSender;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.string.StringTool;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.DeviceHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CallSendEventVM extends Mediator {

    // region 【通用】

    public static final String NAME = "CallSendEventVM";

    /**
     * Host container supplied at construction; initLayout clears all its children and fills it
     * with this screen.
     */
    private FrameLayout frameLayout;
    private View contentView;

    // 状态文字后省略号的循环计数
    private int _dots = 0;

    /**
     * 注册 Mediator 的方法
     */
    public static void register(FrameLayout frame) {
        // Registering does nothing when a mediator under NAME already exists, so repeated calls do
        // not rebuild the screen.
        if (!MyFacade.get().hasMediator(NAME)) {
            // registerMediator makes PureMVC call onRegister, so the layout is inflated and filled
            // during this call.
            MyFacade.get().registerMediator(new CallSendEventVM(frame));
        }
    }

    /**
     * 移除 Mediator 的方法
     */
    public static void remove() {
        // Removal is by name, so any code can close the screen without holding the instance;
        // onRemove only logs.
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * 得到这个 Mediator 对象的方法
     */
    public static CallSendEventVM get() {
        // Returns null when no mediator is registered under NAME, so callers should check before
        // using it.
        return (CallSendEventVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * 1. 传入容器对象
     * 2. 初始化
     */
    public CallSendEventVM(FrameLayout t) {
        // No view component is handed to PureMVC; the container is kept in frameLayout instead.
        super(NAME, null);
        frameLayout = t;
    }

    //endregion

    //region 【回调】

    /**
     * 注册回调
     * 1. 初始化布局
     * 2. 显示对方资料与事件信息
     */
    @Override
    public void onRegister() {
        LogUtil.d("注册");

        // Must come before setEventObject, which writes to the injected views that exist only
        // after initLayout has inflated and injected them.
        initLayout();

        setEventObject();
    }

    /**
     * 移除回调
     */
    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    /**
     * 监听【通知】
     * 1. 监听视频通话可用，则退出这个界面
     * 2. 打开发送过程的取消按钮
     * 3. 监听发送界面的状态更新，并同步界面状态
     * 4. 安装事件界面时退出这个界面
     * 5. 尝试重发的界面
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UiCallVideoEnable",
                "UiVideoSendShowCancel",
                "UiVideoUpdateTick",
                "CallUiInstallEventFrame",
                "UiSetupVideoSendTimeOut"
        };
    }

    /**
     * 处理当前关心的通知
     * 1. 如果视频通话目前可以使用，则关闭当前的发送界面
     * 2. 如果更新发送状态，则刷新状态 UI 的显示
     */
    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            // 如果视频通话可用，则直接关闭这个发送界面
            case "UiCallVideoEnable":
                // Static remove unregisters this mediator by name; CallUiInstallEventFrame below
                // does the same.
                remove();
                break;
            // 显示取消按钮
            case "UiVideoSendShowCancel":
                showCancel();
                break;
            // 更新连接状态
            case "UiVideoUpdateTick": {
                // The body is unboxed to the status code that updateUITick maps to text, and the
                // notification's type field carries the call id used inside that text.
                int type = (int) notification.getBody();
                String callId = notification.getType();
                updateUITick(type, callId);
            }
            break;
            // 需要安装事件界面
            case "CallUiInstallEventFrame":
                remove();
                break;
            // 超时后显示重试按钮
            case "UiSetupVideoSendTimeOut":
                showRetryButton();
                break;
        }
    }

    // endregion

    // region 【控件】

    /**
     * 头像显示
     */
    @ViewInject(R.id.call_video_photo)
    private CircleImageView _photoView;

    /**
     * 名字显示
     */
    @ViewInject(R.id.call_video_name)
    private TextView _nameView;

    /**
     * 当前状态显示
     */
    @ViewInject(R.id.call_video_desc_1)
    private TextView _tickView;

    /**
     * 取消按钮
     */
    @ViewInject(R.id.call_video_cancel)
    private LinearLayout _cancelBtn;

    /**
     * 重试按钮
     */
    @ViewInject(R.id.call_video_retry)
    private LinearLayout _retryBtn;

    /**
     * 事件标题
     */
    @ViewInject(R.id.call_video_date_title)
    private TextView _dateView;

    /**
     * 邀请说明
     */
    @ViewInject(R.id.call_video_desc_2)
    private TextView _dateTitleView;

    /**
     * 未接通时的重试说明
     */
    @ViewInject(R.id.call_send_miss_frame)
    private TextView _missFrame;

    /**
     * 布局文件
     */
    private void initLayout() {
        // Inflated with no parent, so the match-parent params below decide its size when it is
        // added to the frame, centered.
        contentView = ((LayoutInflater) x.app().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.call_video, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Drops whatever the frame showed before, so only this layout is visible.
        frameLayout.removeAllViews();
        frameLayout.addView(contentView, lp);
        // Binds the @ViewInject fields and the @Event click handlers to views inside contentView.
        x.view().inject(this, contentView);

        // 默认先显示取消按钮
        showCancel();
    }

    private void setEventObject() {
        // 获取目标资料
        String targetID = VideoRoom.get().getTargetID();
        PeopleAccessor peopleAccessor = PeopleAccessor.get();
        // The target's record is used below without a null check, so it has to be present in
        // PeopleAccessor when the screen registers.
        HumanEntity targetEntity = peopleAccessor.find(targetID);

        // 加载头像
        Bitmap bitmap = BitmapFactory.decodeFile(targetEntity.getPhotoThumbnail());
        // decodeFile returns null when the thumbnail path cannot be decoded, which leaves the
        // photo view without an image.
        _photoView.setImageBitmap(bitmap);

        // 输出昵称
        _nameView.setText(targetEntity.getNickname());

        // 进行发送统计
        MobclickAgent.onEvent(MyFacade.getContext(), "event_caller");

        // CallSender's type picks where the event id is looked up: 253 reads MyEventManager and
        // shows invitation text built for the target, 254 reads GhostEventManager and shows a
        // fixed string resource.
        String eventID = VideoRoom.get().getEventID();
        switch (CallSender.get().getType()) {
            // 正常事件
            case 253: {
                MyEventManager eventManager = MyEventManager.get();
                MyEventEntity entity = eventManager.findBySQL(eventID);

                _dateView.setText(entity.getTitle());

                // 邀请内容
                _dateTitleView.setText(StringTool.get().getCallSendEventTitle(targetID));

                break;
            }
            case 254: {
                GhostEventEntity entity = GhostEventManager.get().findEntity(eventID);
                _dateView.setText(entity.getTitle());
                _dateTitleView.setText(R.string.call_receive_event_title);
                break;
            }
        }

        // Both text views are made visible for every type; a type matched by neither case keeps
        // whatever text the layout gives them.
        _dateView.setVisibility(View.VISIBLE);
        _dateTitleView.setVisibility(View.VISIBLE);
    }

    // endregion

    // region 【回调】

    @Event(R.id.call_video_cancel)
    private void onTapCancel(View view) {
        // The screen is unregistered before the cancel is posted, so it is already gone when
        // listeners handle CallSCancel.
        remove();
        // 取消发送
        MyFacade.get().sendAsyncNotification("CallSCancel");
    }

    @Event(R.id.call_video_retry)
    private void onTapRetry(View view) {
        // Disables retry and slides cancel back to center before CallRetry is sent.
        hideRetryButton();

        MyFacade.get().sendAsyncNotification("CallRetry");
    }

    // endregion

    /**
     * 更新状态
     */
    public void updateUITick(int type, String callId) {
        String message = "";
        // Cycles 0, 1, 2 across successive ticks: with _dots starting at 0 the first tick shows
        // one dot, the second two, the third three, and the fourth one again.
        int count = _dots++ % 3;
        // A code outside 0 to 6 leaves the message empty, so only the dots are shown.
        switch (type) {
            // 处于发送状态
            case 0:
                message = StringTool.get().getCallSend1(callId);
                break;
            // 对方接受连接
            case 1:
                message = x.app().getResources().getString(R.string.call_receive_connecting);
                break;
            // 连接超时
            case 2:
                message = x.app().getResources().getString(R.string.call_event_connect_fail);
                break;
            // 无应答
            case 3:
                message = x.app().getResources().getString(R.string.chat_call_type_no_answer);
                break;
            // 对方正忙
            case 4:
                message = StringTool.get().getCallBusy(callId);
                break;
            // 拒绝
            case 5:
                message = x.app().getResources().getString(R.string.chat_call_type_refused);
                break;
            // Viva
            case 6:
                message = StringTool.get().getCallReceive1(callId);
                break;
        }

        // Appends count + 1 dots, one to three in the normal cycle.
        for (int i = 0; i != count + 1; ++i) {
            message += ".";
        }

        _tickView.setText(message);
    }

    /**
     * 显示取消按钮
     */
    public void showCancel() {
        // Enabling happens at once, while positioning waits 500 ms.
        _cancelBtn.setEnabled(true);
        _cancelBtn.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Centers the button horizontally: a 1080-pixel screen and a 300-pixel button put
                // its left edge at 390. The width is read after the delay; a view not yet laid out
                // reports width 0.
                int cancelX = (DeviceHelper.SCREEN_WIDTH_PIXELS - _cancelBtn.getWidth()) / 2;
                _cancelBtn.setX(cancelX);
                _cancelBtn.setAlpha(1);
            }
        }, 500);
    }

    /**
     * 显示重试的按钮
     */
    private void showRetryButton() {
        StringBuilder builder = new StringBuilder();
        // Builds a small HTML block: two lines built for CallSender's uid, a third line of a red
        // fragment followed by plain text, and a last plain line, separated by <br/>.
        builder.append("<p>").append(StringTool.get().getMissRetryDesc1(CallSender.get().getUID())).append("<br/>")
                .append(StringTool.get().getMissRetryDesc2(CallSender.get().getUID())).append("<br/>")
                .append("<font color=\"red\">")
                .append(x.app().getString(R.string.miss_send_retry_desc_3))
                .append("</font>")
                .append(x.app().getString(R.string.miss_send_retry_desc_4))
                .append("<br/>")
                .append(x.app().getString(R.string.miss_send_retry_desc_5))
                .append("</p>");

        String desc = builder.toString();
        // Html.fromHtml turns the tags into styled text, so the red fragment and the line breaks
        // show in the TextView.
        _missFrame.setText(Html.fromHtml(desc));

        // 如果是事件则显示
        switch (CallSender.get().getType()) {
            // Only type 253 shows the explanation and animates the buttons; 254 hides the
            // explanation, and any other type keeps its current visibility with no animation.
            // Retry is enabled afterwards in every case.
            case 253: {
                _missFrame.setVisibility(View.VISIBLE);
                // 重试按钮
                int centerX = (DeviceHelper.SCREEN_WIDTH_PIXELS / 2 - _cancelBtn.getWidth()) / 2;
                // centerX centers a cancel-sized button in the left half, and rightX adds half the
                // screen to reach the same offset in the right half: screen 1080 and button 300
                // give (540 - 300) / 2 = 120 and 660.
                int rightX = centerX + DeviceHelper.SCREEN_WIDTH_PIXELS / 2;
                _retryBtn.setX(rightX);
                ObjectAnimator cancelX = ObjectAnimator.ofFloat(_cancelBtn,
                        "x", _cancelBtn.getX(), centerX).setDuration(400);
                ObjectAnimator retryAlpha = ObjectAnimator.ofFloat(_retryBtn, "alpha", 0, 1).setDuration(300);

                AnimatorSet set = new AnimatorSet();
                set.play(cancelX);
                // Retry starts its 300 ms fade only once cancel has finished its 400 ms slide.
                set.play(retryAlpha).after(cancelX);
                set.start();
                break;
            }
            case 254: {
                _missFrame.setVisibility(View.GONE);
                break;
            }
        }
        _retryBtn.setEnabled(true);
    }

    /**
     * 隐藏按钮
     */
    private void hideRetryButton() {
        // Reverses showRetryButton: the explanation is hidden and retry disabled at once, then
        // retry fades out over 300 ms and only afterwards cancel slides back to the screen center,
        // computed as in showCancel.
        _missFrame.setVisibility(View.GONE);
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
