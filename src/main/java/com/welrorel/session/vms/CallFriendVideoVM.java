/*
 * Runs the on-screen controls for a video call with a friend. It is a PureMVC mediator: on
 * registration it inflates its layout into the given FrameLayout, binds views and click and touch
 * handlers through xUtils, and then reacts to named notifications for the call clock, muted
 * overlays, hangup, recharge and headset changes. Rose gifting goes through a RoseFastSender,
 * which calls back into this class to update the balance, pending and sent totals and to start
 * particle animations. Received roses arrive as ReceiveRoseEvent on the EventBus. An idle
 * countdown hides the bottom bar, and most user actions restart it.
 */
package com.welrorel.session.vms;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.plattysoft.leonids.ParticleSystem;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.utils.ExCountDownTimer;
import com.welrorel.rose.views.RoseCallBuyDialog;
import com.welrorel.session.bus.ReceiveRoseEvent;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.session.views.CallMainBodyVM;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.MyDialog;
import com.melnedor.ThreadHelper;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.pelrilia.Pelrilia;
import org.pelrilia.android.CameraHelper;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Single mediator stored in MyFacade under NAME; onRegister builds the view and EventBus
 * subscription, and onRemove drops the subscription.
 */
public class CallFriendVideoVM extends Mediator implements 
    RoseFastSender.Callback
{
    public static final String NAME = "CallFriendVideoVM";
    /**
     * Creates an instance only when none is registered, so a second call with another frame keeps
     * the first instance and its frame.
     */
    public static void register(FrameLayout frame) {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new CallFriendVideoVM(frame));
        }
    }
    /**
     * PureMVC calls onRemove on the mediator as it is removed, which unregisters it from the
     * EventBus.
     */
    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }
    /**
     * Casts whatever MyFacade holds under NAME; it is meant to be used between register and
     * remove.
     */
    public static CallFriendVideoVM get() {
        return (CallFriendVideoVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * Only stores the host frame; nothing is inflated or bound until onRegister runs.
     */
    public CallFriendVideoVM(FrameLayout frame) {
        super(NAME, null);
        frameLayout = frame;
    }

    /**
     * Only these names reach handleNotification; any other notification is never delivered here.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[] {
            "UiVideoTick",
            "UiCallVideoEnable",
            "UiCallVideoDisable",
            "UiCallAudioEnable",
            "UiCallAudioDisable",
            "UiVideoZoomOut",
            "UiCallReceiveHangup",
            "UiRoseRechargeSuccessX",
            "CallHeadsetPlug",
            "CallHeadsetPullOut"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "UiVideoTick":
                // The body is unboxed as a long of milliseconds; the cast to int happens before
                // dividing by 1000, so 65000 becomes 65 seconds for timeByDuration.
                long duration = (long) notification.getBody();
                String str = CommonHelper.timeByDuration((int)duration/1000);
                _durationView.setText(str);
                break;
            // Enable and disable map to hiding and showing the muted overlay, whose text is built
            // from the call target's ID.
            case "UiCallVideoEnable":
                hideVideoMuted();
                break;
            case "UiCallVideoDisable":
                showVideoMuted();
                break;
            case "UiCallAudioEnable":
                hideAudioMuted();
                break;
            case "UiCallAudioDisable":
                showAudioMuted();
                break;
            case "UiCallReceiveHangup":
                handleReceiveHangup();
                break;
            case "UiRoseRechargeSuccessX":
                handleRechargeSuccess();
                break;
            // A plugged headset turns the speaker off, and pulling it out turns the speaker back
            // on.
            case "CallHeadsetPlug":
                SoundPlayer.get().closeSpeaker();
                break;
            case "CallHeadsetPullOut":
                SoundPlayer.get().openSpeaker();
                break;
        }
    }

    @Override
    public void onRegister() {
        // All setup shares one try block, so an exception logs and skips every step after it; for
        // example, a null person from find fails only at the final name line, after everything
        // else is in place.
        try {
            // inject.
            LayoutInflater inflater = (LayoutInflater)x.app().getSystemService
                    (Context
                    .LAYOUT_INFLATER_SERVICE);
            contentView = inflater.inflate(R.layout.call_linked_friend_video, null);
            // Whatever the host frame held before is cleared, so this layout fills it alone.
            frameLayout.removeAllViews();
            frameLayout.addView(contentView, new FrameLayout.LayoutParams(-1, -1, Gravity
                    .CENTER));
            EventBus.getDefault().register(this);
            // Fills the @ViewInject fields and binds the @Event methods; every view field used
            // below is null until this runs.
            x.view().inject(this, contentView);
            // The sender must exist before its balance is read for the first label.
            roseSender = new RoseFastSender(this);
            roseSender.setEventID(null);
            setPlayerRose(roseSender.getBalanceCoin());
            setGivenRose(0);
            initViews();
            frameGiveRose.setVisibility(View.GONE);
            // Both icons reflect the local flags, which start as true.
            buttonMuteVideo.setImageResource(videoEnable ? R.drawable.ic_call_mute_camera_on
                    : R.drawable.ic_call_mute_camera_off);
            _muteAudioBtn.setImageResource(audioEnable ? R.drawable.ic_call_mute_audio_on
                    : R.drawable.ic_call_mute_audio_off);
            // Each touch on the root flips the bar between shown and hidden; returning false
            // leaves the event unconsumed.
            frameRoot.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    visibility = !visibility;
                    setFrameVisibility(visibility);
                    return false;
                }
            });
            // showBottomFrame uses frameBottom.getHeight() as its start offset, which is 0 until
            // layout has measured the view.
            ThreadHelper.runDelay(700, new Runnable() {
                @Override
                public void run() {
                    showBottomFrame(1000);
                }
            });
            // The bar hides itself after 5000 ms unless something restarts the countdown.
            countDown.start(5000);
            HumanEntity human = PeopleAccessor.get().find(VideoRoom.get().getTargetID());
            textName.setText(human.getNickname());
        } catch (Exception e) {
            LogUtil.e("error:" + e);
        }
    }

    @Override
    public void onRemove() {
        // After this, ReceiveRoseEvent is no longer delivered to this instance.
        EventBus.getDefault().unregister(this);
        roseSender = null;
    }

    private void handleRechargeSuccess() {
        // The usable balance is the player's coins minus what this sender has already sent. For
        // example, 120 coins with 20 sent gives 100. That value goes to the sender and the label,
        // and any open recharge dialog is closed.
        long roses = PlayerProxy.get().getCoinsNumber() - roseSender.getSendTotalRose();
        roseSender.setBalanceCoin(roses);
        onUpdateBalance(roses);
        if (buyDialog != null) {
            buyDialog.dismiss();
        }
    }

    private void setPlayerRose(long num) {
        try {
            String strLabel = x.app().getString(R.string.rose_event_call_tip_3);
            // Shows the label, a space and the number, such as the label followed by " 35".
            String strText = strLabel + " " + String.valueOf(num);
            tvPlayerRose.setText(strText);
        } catch (Exception e) {
            LogUtil.e("error:" + e);
        }
    }

    /**
     * 设置已赠送的玫瑰数。
     */
    private void setGivenRose(long roses) {
        try {
            // Uses a two-space "X  %d" here, while onUpdateSendTotal writes the same view with "X
            // %d".
            textGivenRose.setText(String.format(Locale.getDefault(), "X  %d", roses));
        } catch (Exception e) {
            LogUtil.e("error:" + e);
        }
    }

    private View contentView;
    private FrameLayout frameLayout;

    @ViewInject(R.id.friend_link_root)
    private FrameLayout frameRoot;
    @ViewInject(R.id.friend_link_duration)
    private TextView _durationView;
    @ViewInject(R.id.friend_link_mute_audio)
    private ImageButton _muteAudioBtn;
    /**
     * True while the local microphone is open; it flips on each mute tap.
     */
    private boolean audioEnable = true;
    @ViewInject(R.id.friend_link_mute_video)
    private ImageButton buttonMuteVideo;
    private boolean videoEnable = true;
    @ViewInject(R.id.friend_link_switch_camera)
    private ImageButton _switchCameraBtn;
    @ViewInject(R.id.friend_link_bottom_bar)
    private FrameLayout frameBottom;
    /**
     * Whether the bottom bar should be shown; root touches toggle it and the idle countdown clears
     * it.
     */
    private boolean visibility = true;
    @ViewInject(R.id.friend_link_video_muted_content)
    private TextView videoTip;
    @ViewInject(R.id.friend_link_video_muted_frame)
    private LinearLayout _videoMutedFrame;
    @ViewInject(R.id.friend_link_audio_muted_content)
    private TextView audioTip;
    @ViewInject(R.id.friend_link_audio_muted_frame)
    private LinearLayout _audioMutedFrame;

    @ViewInject(R.id.friend_call_charm)
    private TextView tvCharm;
    @ViewInject(R.id.friend_call_sincerity)
    private TextView tvSincerity;
    @ViewInject(R.id.friend_call_rose_give_frame)
    private FrameLayout frameGiveRose;
    @ViewInject(R.id.friend_call_rose_own_number)
    private TextView tvPlayerRose; // 玩家玫瑰余额
    @ViewInject(R.id.friend_call_rose_give_number)
    private TextView textGivenRose; // 当前正在赠送给对方的玫瑰。
    @ViewInject(R.id.friend_call_rose_entry)
    private ImageButton buttonRoseEntry;

    @ViewInject(R.id.friend_call_sending_rose_panel)
    private FrameLayout flSendingRose; // 待送出的玫瑰面板。
    @ViewInject(R.id.friend_call_sending_rose_number)
    private TextView tvSendingRose;    // 待送出的玫瑰数量
    @ViewInject(R.id.friend_call_sending_cancel)
    private  TextView tvSendCancel;     // 取消赠送玫瑰事件。
    /**
     * Y of the press on the give button, compared on each move to detect a cancel drag.
     */
    private float recordY;
    /**
     * Set during a press once the finger has moved more than 90 px vertically from recordY.
     */
    private boolean cancel;
    /**
     * Created fresh on each press and fires after 700 ms to switch into fast sending; ACTION_UP
     * and ACTION_CANCEL clear it.
     */
    private Timer fastTimer; // 快速赠送玫瑰计时器。

    @ViewInject(R.id.friend_call_receive_rose_panel)
    private LinearLayout flReceiveRose;
    @ViewInject(R.id.friend_call_receive_rose)
    private TextView tvReceiveRose;// 收到的玫瑰。
    @ViewInject(R.id.friend_call_receive_rose_label)
    private TextView tvReceiveLabel; // 对方心动送的玫瑰。

    @ViewInject(R.id.friend_call_name)
    private TextView textName;

    /**
     * Running sum of every gift received by this instance, mirrored into VideoRoom.
     */
    private long receiveTotalRose; // 对方一共送出的玫瑰。
    @ViewInject(R.id.friend_call_receive_pos_1)
    private ImageView ivReceivePos1;
    @ViewInject(R.id.friend_call_receive_pos_2)
    private ImageView ivReceivePos2;
    @ViewInject(R.id.friend_call_receive_pos_3)
    private ImageView ivReceivePos3;
    @ViewInject(R.id.friend_call_receive_pos_4)
    private ImageView ivReceivePos4;
    @ViewInject(R.id.friend_call_receive_pos_5)
    private ImageView ivReceivePos5;
    @ViewInject(R.id.friend_call_receive_pos_6)
    private ImageView ivReceivePos6;
    private RoseCallBuyDialog buyDialog; // 可以在任何时候创建的充值玫瑰对话框。
    private RoseFastSender roseSender; // 能够保持跟玩家玫瑰余额一致的玫瑰赠送者。

    /**
     * Whether the give-rose frame is open; it also picks the entry button icon.
     */
    private boolean showRoseFrame = false;
    private MyDialog dialog; // 玫瑰不足提示对话框。

    /**
     * Idle countdown for the bottom bar; when it finishes, the bar is hidden the same way a root
     * touch would hide it.
     */
    private ExCountDownTimer countDown = new ExCountDownTimer(new ExCountDownTimer.OnTimer() {
        @Override
        public void onFinished() {
            visibility = false;
            setFrameVisibility(visibility);
        }
    });
    /**
     * Fades the pending panel after 3000 ms; onUpdatePending restarts it, so the panel stays while
     * the count keeps changing.
     */
    private ExCountDownTimer cdPendingPanel = new ExCountDownTimer(new ExCountDownTimer
            .OnTimer() {
        @Override
        public void onFinished() {
            hidePendingPanel();
        }
    });
    /**
     * Hides the received-roses panel once its time runs out after showReceivePanel starts it.
     */
    private ExCountDownTimer cdReceivePanel = new ExCountDownTimer(new ExCountDownTimer.OnTimer
            () {
        @Override
        public void onFinished() {
            hideReceivePanel();
        }
    });

    /**
     * 设置初始文字
     */
    private void initViews() {
        // Uses "she" only when the person is found and is female; an unknown person gets "he". The
        // pronoun is then put into the label format.
        String targetID = VideoRoom.get().getTargetID();
        HumanEntity entity = PeopleAccessor.get().find(targetID);
        String pronoun = "";
        if (entity != null && entity.getGender() == Gender.FEMALE.getValue()) {
            pronoun = x.app().getString(R.string.common_she);
        } else {
            pronoun = x.app().getString(R.string.common_he);
        }
        String format = x.app().getString(R.string.rose_call_receive_rose_label);
        String content = String.format(Locale.getDefault(), format, pronoun);
        tvReceiveLabel.setText(content);
    }

    //==========================RoseFastSender.Callback==========================
    @Override
    public void onUpdateBalance(long roses) {
        // Any balance change counts as activity, which keeps the bar from auto-hiding.
        countDown.restart();
        setPlayerRose(roses);
    }

    @Override
    public void onUpdatePending(long roses) {
        countDown.restart();
        // The panel shows the sender's current sending count, not the roses argument passed in.
        cdPendingPanel.restart();
        tvSendingRose.setText(String.format(Locale.getDefault(), "X%d", roseSender
                .getSendingRose()));
    }

    @Override
    public void onEmitParticle(long roses) {
        emitRoseParticle(roses);
    }

    @Override
    public void onUpdateTimeAdd(long sec) {

    }

    @Override
    public void onUpdateSendTotal(long roses) {
        // Updates the sent total and adds the sincerity text after a leading ", ".
        textGivenRose.setText(String.format(Locale.getDefault(), "X %d", roses));
        String format = x.app().getString(R.string.rose_success_sincerity);
        tvSincerity.setText(String.format(", %s", String.format(Locale.getDefault(), format,
                roses)));
    }

    /**
     * 我送出了玫瑰。
     */
    private void emitRoseParticle(long pending_rose) {
        // Caps the count at 50 and splits it across three emitters at positions 1, 3 and 5. For
        // example, 50 gives 16 per second each, or 48 in total. Fewer than 3 gives 0 per emitter.
        final long roseNum = Math.min(50, pending_rose);
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                long avg = roseNum / 3;
                // All particle systems draw into friend_link_root of the call activity owned by
                // CallMainBodyVM.
                Activity activity = CallMainBodyVM.get().getActivity();
                ParticleSystem ps0 = new ParticleSystem(activity, 40, R.drawable.ic_rose_2, 5000,
                        R.id.friend_link_root);
                ps0.setSpeedModuleAndAngleRange(0.01f, 0.1f, 50, 120).setAcceleration(0.00005f,
                        90).setRotationSpeedRange(128, 256).setFadeOut(4500).emitWithGravity
                        (ivReceivePos1, 0, (int)avg, 1000);
                ParticleSystem ps1 = new ParticleSystem(activity, 40, R.drawable.ic_rose_2, 5000,
                        R.id.friend_link_root);
                ps1.setSpeedModuleAndAngleRange(0.01f, 0.1f, 50, 120).setAcceleration(0.00005f,
                        90).setRotationSpeedRange(128, 256).setFadeOut(4500).emitWithGravity
                        (ivReceivePos3, 0, (int)avg, 1000);
                ParticleSystem ps = new ParticleSystem(activity, 40, R.drawable.ic_rose_2, 5000,
                        R.id.friend_link_root);
                ps.setSpeedModuleAndAngleRange(0.01f, 0.09f, 50, 120).setAcceleration(0.00005f,
                        90).setRotationSpeedRange(128, 256).setFadeOut(4500).emitWithGravity
                        (ivReceivePos5, 0, (int)avg, 1000);
            }
        });
    }

    /********************收到玫瑰操作********************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReceiveRoseEvent event) {
        try {
            // Each event adds its own gift to the total; events of 5 and then 3 show X5 and then
            // X8. The same total is stored in VideoRoom and shown in the charm text.
            long currentRose = event.msg.getGift().getRoses();
            receiveTotalRose += currentRose;
            tvReceiveRose.setText(String.format(Locale.getDefault(), "X%d", receiveTotalRose));
            VideoRoom.get().setRewardRose(receiveTotalRose);
            // 统计。
            StatAccessor accessor = StatAccessor.get();
            // The stats counter is an int, so the sum is cast back after adding the long gift.
            accessor.receiveRoseInVideo = (int) (accessor.receiveRoseInVideo + currentRose);

            String format = x.app().getString(R.string.rose_success_charm);
            tvCharm.setText(String.format(Locale.getDefault(), format, receiveTotalRose));
            showReceivePanel();
            // Emits this event's roses only, as particles per second for 1000 ms from position 6.
            emitReceiveRoseParticle((int) currentRose);

            // 更新我的余额。
            setPlayerRose(roseSender.getBalanceCoin());
        } catch (Exception e) {
            Logger.e("e:" + e);
        }
    }

    /**
     * 发射动画。
     *
     * @param roses 动画玫瑰的数量。
     */
    private void emitReceiveRoseParticle(int roses) {
        Activity activity = CallMainBodyVM.get().getActivity();
        ParticleSystem particleSystem = new ParticleSystem(activity, 40, R.drawable.ic_rose_2,
                4000, R.id.friend_link_root);
        particleSystem.setSpeedModuleAndAngleRange(0.01f, 0.1f, -30, 30)
                .setAcceleration(0.00005f, 90)
                .setRotationSpeedRange(128, 256)
                .setFadeOut(3500)
                .emitWithGravity(ivReceivePos6, 0, roses, 1000);
    }

    /**
     * 隐藏收到玫瑰浮层。
     */
    private void hideReceivePanel() {
        flReceiveRose.setVisibility(View.GONE);
    }

    /**
     * 显示收到玫瑰浮层
     */
    private void showReceivePanel() {
        // Starts the 3000 ms countdown that hides the panel, then forces it fully opaque and
        // visible.
        cdReceivePanel.start(3000);
        flReceiveRose.setAlpha(1);
        flReceiveRose.setVisibility(View.VISIBLE);
    }

    /**
     * 显示正在赠送玫瑰浮层
     */
    private void showPendingPanel() {
        // Fades in from 0 over 700 ms and resets the cancel hint to its white start text, because
        // a previous drag may have left it red.
        flSendingRose.setAlpha(0);
        flSendingRose.setVisibility(View.VISIBLE);
        tvSendCancel.setText(R.string.rose_event_call_cancel_start);
        tvSendCancel.setTextColor(ContextCompat.getColor(x.app(), android.R.color.white));
        ObjectAnimator oa = ObjectAnimator.ofFloat(flSendingRose, "alpha", 0, 1);
        oa.setDuration(700);
        oa.start();
        cdPendingPanel.start(3000);
    }

    /**
     * 隐藏正在送 玫瑰浮层
     */
    private void hidePendingPanel() {
        // Only fades the alpha to 0 over 700 ms; the panel's visibility stays VISIBLE.
        ObjectAnimator oa = ObjectAnimator.ofFloat(flSendingRose, "alpha", 1, 0);
        oa.setDuration(700);
        oa.start();
    }

    /**
     * 隐藏正在送 玫瑰浮层
     */
    private void hidePendingPanelImmediately() {
        // Cancels the pending countdown so no fade runs later, then drops the alpha to 0 at once.
        cdPendingPanel.cancel();
        flSendingRose.setAlpha(0);
    }

    // ==========================用户输入========================== //
    /**
     * 用户快速连一个
     */
    private void onTapGive() {
        try {
            // A single tap sends one rose only when a balance remains and no fast run is active;
            // otherwise the tap does nothing.
            if (roseSender.hasRose()) {
                if (!roseSender.isFast()) {
                    // 玫瑰还有。
                    Activity activity = CallMainBodyVM.get().getActivity();
                    // One particle flies from the given-rose label before the rose is used.
                    ParticleSystem ps = new ParticleSystem(activity, 10, R.drawable.ic_rose_2, 2000);
                    ps.setSpeedModuleAndAngleRange(0.16f, 0.18f, -70, -80).setAcceleration(0.00005f, -60)
                            .setRotationSpeedRange(128, 256)
                            .setInitialRotationRange(20, 21)
                            .setFadeOut(1500).oneShot(textGivenRose, 1);
                    roseSender.useOneRose();
                }
            }
        } catch (Exception e) {
            Logger.e("e:" + e);
        }
    }

    /**
     * 赠送玫瑰的按钮监控。
     */
    @Event(value = R.id.friend_call_rose_give, type = View.OnTouchListener.class)
    private boolean onTouchGive(View view, MotionEvent event) {
        try {
            // A press shorter than 700 ms is a single tap. A longer press starts fast sending,
            // which commits on release unless the finger was dragged more than 90 px vertically,
            // in which case it is discarded.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // 假如此时玫瑰不足。
                    if (!roseSender.hasRose()) {
                        showBuyDialog();
                        break;
                    }
                    recordY = event.getY();
                    cancel = false;
                    fastTimer = new Timer("rose_sender_timer");
                    // java.util.Timer runs this task on its own thread, and the panel and sender
                    // calls are wrapped in ThreadHelper.run instead of being made there.
                    fastTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            ThreadHelper.run(new Runnable() {
                                @Override
                                public void run() {
                                    showPendingPanel();
                                    roseSender.start();
                                }
                            });
                        }
                    }, 700);
                    break;
                case MotionEvent.ACTION_UP:
                    // Releasing before 700 ms cancels the timer before it fires, so isFast below
                    // still reports a single tap.
                    if (fastTimer != null) {
                        fastTimer.cancel();
                        fastTimer = null;
                    }
                    if (roseSender.isFast()) {
                        if (cancel) {
                            // A cancelled drag hides the panel at once, while a commit leaves the
                            // panel to its own countdown fade.
                            hidePendingPanelImmediately();
                            roseSender.cancel();
                            roseSender.stop();
                        } else {
                            roseSender.usePendingRose();
                            roseSender.stop();
                        }
                    } else {
                        hidePendingPanelImmediately();
                        onTapGive();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (fastTimer != null) {
                        fastTimer.cancel();
                        fastTimer = null;
                    }
                    // A system cancel always hides the panel and discards any fast run without
                    // sending pending roses.
                    hidePendingPanelImmediately();
                    if (roseSender.isFast()) {
                        roseSender.cancel();
                        roseSender.stop();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    float touchY = event.getY();
                    // With recordY at 400, a touch at 495 moves 95 px and pauses sending; moving
                    // back to 480 is 80 px and resumes it.
                    cancel = Math.abs(touchY - recordY) > 90;
                    if (cancel) {
                        tvSendCancel.setText(R.string.rose_event_call_cancel_end);
                        tvSendCancel.setTextColor(ContextCompat.getColor(x.app(), android.R.color.holo_red_light));
                        roseSender.pause();
                    } else {
                        tvSendCancel.setText(R.string.rose_event_call_cancel_start);
                        tvSendCancel.setTextColor(ContextCompat.getColor(x.app(), android.R.color.white));
                        roseSender.resume();
                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure fades the panel and cancels and stops the sender, whichever state it was
            // in.
            Logger.e("e:" + e);
            hidePendingPanel();
            roseSender.cancel();
            roseSender.stop();
        }

        // Returns true for every action so the view keeps receiving the MOVE and UP events after
        // DOWN.
        return true;
    }

    @Event(value = R.id.friend_call_rose_buy)
    private void onTapBuyRoseEntry(View view) {
        try {
            countDown.restart();
            // The cast needs a FragmentActivity for the support fragment manager; a failure is
            // only logged.
            FragmentActivity activity = (FragmentActivity) CallMainBodyVM.get().getActivity();
            buyDialog = new RoseCallBuyDialog();
            buyDialog.setCurrentRose(roseSender.getBalanceCoin());
            buyDialog.show(activity.getSupportFragmentManager(), "rose_buy");
        } catch (Exception e) {
            LogUtil.e("error", e);
        }
    }

    @Event(value = R.id.friend_call_rose_entry)
    private void onTapRoseEntry(View v) {
        try {
            countDown.restart();
            // Visibility is chosen from the old flag before it flips, so the first tap, while the
            // flag is false, opens the frame.
            frameGiveRose.setVisibility(showRoseFrame ? View.GONE : View.VISIBLE);
            showRoseFrame = !showRoseFrame;
            buttonRoseEntry.setImageResource(showRoseFrame ? R.drawable
                    .ic_rose_friend_entry_pressed : R.drawable.ic_rose_friend_entry);
        } catch (Exception e) {
            LogUtil.e("error:" + e);
        }
    }

    @Event(R.id.friend_link_mute_audio)
    private void onTapMuteAudio(View v) {
        countDown.restart();
        if (audioEnable) {
            // With the microphone open, a tap mutes it; otherwise it reopens it, and the flag and
            // icon flip either way.
            Pelrilia.muteMicrophone();
        } else {
            Pelrilia.openMicrophone();
        }
        audioEnable = !audioEnable;
        _muteAudioBtn.setImageResource(audioEnable ? R.drawable.ic_call_mute_audio_on
                : R.drawable.ic_call_mute_audio_off);
    }

    @Event(R.id.friend_link_mute_video)
    private void onTapMuteVideo(View v) {
        countDown.restart();
        if (videoEnable) {
            Pelrilia.muteCamera();
        } else {
            // Reopens the camera on the side CameraHelper reports. For any other status no camera
            // is opened, but videoEnable still flips to true.
            switch (CameraHelper.getCameraStatus()) {
                case USING_BACK_CAMERA:
                    Pelrilia.openCamera(Pelrilia.OpenCameraType.BACK_PREFERRED);
                    break;
                case USING_FRONT_CAMERA:
                    Pelrilia.openCamera(Pelrilia.OpenCameraType.FRONT_PREFERRED);
                    break;
                default:
                    break;
            }
        }
        videoEnable = !videoEnable;
        buttonMuteVideo.setImageResource(videoEnable ? R.drawable.ic_call_mute_camera_on
                : R.drawable.ic_call_mute_camera_off);
    }

    @Event(R.id.friend_link_switch_camera)
    private void onTapSwitchCamera(View v) {
        countDown.restart();
        try {
            ObjectAnimator anRotation;
            // Status is read before switching. Back spins the button 180 to 360, front spins it 0
            // to 180, and any other status gives a full turn.
            switch (CameraHelper.getCameraStatus()) {
                case USING_BACK_CAMERA:
                    anRotation = ObjectAnimator.ofFloat(_switchCameraBtn, "rotation", 180, 360);
                    break;
                case USING_FRONT_CAMERA:
                    anRotation = ObjectAnimator.ofFloat(_switchCameraBtn, "rotation", 0, 180);
                    break;
                default:
                    anRotation = ObjectAnimator.ofFloat(_switchCameraBtn, "rotation", 0, 360);
                    break;
            }
            anRotation.start();
            Pelrilia.switchCamera();
        } catch (Exception e) {
            LogUtil.e("error:" + e);
        }
    }

    @Event(R.id.friend_link_hangup)
    private void onTapHangup(View v) {
        // Stops the idle timer, removes this mediator and its EventBus subscription, and only then
        // asks for the hangup.
        countDown.cancel();
        CallFriendVideoVM.remove();
        MyFacade.get().sendAsyncNotification("CallSendHangup");
    }

    private void showBottomFrame(long duration) {
        // The bar starts shifted down by its own height with alpha 0, then slides to 0 while
        // fading in.
        int y = 0;
        y = frameBottom.getHeight();

        frameBottom.setAlpha(0);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(frameBottom, "alpha", 0, 1);
        ObjectAnimator ax = ObjectAnimator.ofFloat(frameBottom, "translationY", y, 0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha, ax);
        set.setDuration(duration);
        set.start();
    }

    private void hideBottomFrame(long duration) {
        // Slides the bar down by its height while fading to 0; the y read here is not used in the
        // animation.
        float y = frameBottom.getY();
        int height = frameBottom.getHeight();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(frameBottom, "alpha", 1, 0);
        ObjectAnimator ax = ObjectAnimator.ofFloat(frameBottom, "translationY", 0, height);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(alpha, ax);
        set.setDuration(duration);
        set.start();

    }

    /**
     * 展示购买玫瑰对话框。
     */
    private void showBuyDialog() {
        Activity activity = CallMainBodyVM.get().getActivity();
        String strContent = activity.getString(R.string.rose_meet_not_enough_1);
        // One prompt is kept and reused, and it is set up and shown only when not already showing,
        // so repeated empty presses do not stack it.
        if (dialog == null) {
            dialog = new MyDialog(activity);
        }
        if (!dialog.isShowing()) {
            dialog.setBlueOnTheLeft();
            dialog.setTitle(x.app().getString(R.string.rose_buy));
            dialog.setContent(strContent);
            dialog.setBlueBtnText(x.app().getString(R.string.common_cancel));
            dialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setYellowBtnText(x.app().getString(R.string.rose_buy));
            dialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // 显示充值对话框。
                    try {
                        FragmentActivity activity = (FragmentActivity) CallMainBodyVM.get().getActivity();
                        // The recharge dialog starts from the sender's balance and is kept in
                        // buyDialog so handleRechargeSuccess can close it.
                        buyDialog = new RoseCallBuyDialog();
                        buyDialog.setCurrentRose(roseSender.getBalanceCoin());
                        buyDialog.show(activity.getSupportFragmentManager(), "rose_buy");
                    } catch (Exception e) {
                        LogUtil.e("error", e);
                    }

                }
            });
            dialog.show();
        }
    }

    private void showVideoMuted() {
        String targetID = VideoRoom.get().getTargetID();
        HumanEntity entity = PeopleAccessor.get().find(targetID);
        String pronoun = "";
        // Same pronoun rule as initViews: female only when the person is found, otherwise "he".
        if (entity != null && entity.getGender() == Gender.FEMALE.getValue()) {
            pronoun = x.app().getString(R.string.common_she);
        } else {
            pronoun = x.app().getString(R.string.common_he);
        }

        String format = x.app().getString(R.string.call_target_turnoff_camera_me);
        String content = String.format(Locale.getDefault(), format, pronoun);
        videoTip.setText(content);
        // Fades the overlay in over 100 ms, while hideVideoMuted drops it to alpha 0 at once.
        ObjectAnimator showAnimator = ObjectAnimator.ofFloat(_videoMutedFrame, "alpha", 0, 1)
                .setDuration(100);
        AnimatorSet set = new AnimatorSet();
        set.play(showAnimator);
        set.start();
    }
    private void hideVideoMuted() {
        _videoMutedFrame.setAlpha(0);
    }
    private void showAudioMuted() {
        String targetID = VideoRoom.get().getTargetID();
        // The text comes from StringTool for the target ID rather than from a local format.
        String content = StringTool.get().getCallTargetMuteMe(targetID);
        audioTip.setText(content);
        ObjectAnimator showAnimator = ObjectAnimator.ofFloat(_audioMutedFrame, "alpha", 0, 1)
                .setDuration(100);
        AnimatorSet set = new AnimatorSet();
        set.play(showAnimator);
        set.start();
    }
    private void hideAudioMuted() {
        _audioMutedFrame.setAlpha(0);
    }
    private void handleReceiveHangup() {
        // A remote hangup only sends CallUiKill; this mediator does not remove itself here.
        MyFacade.get().sendUINotification("CallUiKill");
    }

    // 显示或隐藏界面
    private void setFrameVisibility(boolean visibility) {
        // Showing also starts a 3000 ms idle countdown. Hiding starts none, so the bar stays
        // hidden until the next root touch.
        if (visibility) {
            showBottomFrame(300);
            countDown.start(3000);
        } else {
            hideBottomFrame(300);
        }
    }
}
