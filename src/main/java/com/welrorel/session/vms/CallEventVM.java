/*
 * Runs the in-call overlay for an event video call as a PureMVC mediator: it inflates the controls
 * layout into a host FrameLayout, updates them from facade notifications, and sends its own
 * notifications for pass, stop, like and added time. Rose gifting runs through a RoseFastSender:
 * touches on the rose icon drive it, and it reports back through the Callback methods (balance,
 * pending count, particles, added seconds, totals). Roses from the other side arrive as EventBus
 * ReceiveRoseEvent messages and, like sent roses, can add call seconds to the shared buySeconds
 * total. register must run first, because onRegister injects every view field and creates the
 * sender. onRemove unregisters from EventBus and drops the sender.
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
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;
import com.orhanobut.logger.Logger;
import com.plattysoft.leonids.ParticleSystem;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.utils.ExCountDownTimer;
import com.welrorel.rose.views.RoseCallBuyDialog;
import com.welrorel.session.bus.ReceiveRoseEvent;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.Feature1Dialog;
import com.welrorel.ui.MyDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.pelrilia.Pelrilia;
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
 * Mediator registered under NAME that also acts as the RoseFastSender callback, so sender progress
 * flows back into the same view fields it drives.
 */
public class CallEventVM extends Mediator implements RoseFastSender.Callback {
    /**
     * Facade key for registration, lookup and removal; register checks it, so at most one instance
     * is registered at a time.
     */
    public static final String NAME =  "CallEventVM";
    /**
     * These annotated view fields are filled by x.view().inject in onRegister and stay null before
     * it runs.
     */
    @ViewInject(R.id.limit_link_actions)
    private LinearLayout _actionLayout;
    @ViewInject(value = R.id.limit_link_desc)
    private TextView _descView;
    @ViewInject(value = R.id.limit_link_elapse)
    private TextView _elapseView;
    @ViewInject(value = R.id.limit_link_desc_2)
    private TextView statusView;

    @ViewInject(value = R.id.limit_link_pass)
    private ImageButton _passBtn;
    @ViewInject(value = R.id.limit_link_stop)
    private ImageButton _stopBtn;

    /**
     * Host container passed to the constructor; onRegister clears all of its children before
     * adding the inflated layout.
     */
    private FrameLayout frameLayout;
    private View contentView;
    /**
     * One buy dialog per mediator, shared by onTapBuyRose and the buy button of showBuyDialog.
     */
    private RoseCallBuyDialog buyDialog=new RoseCallBuyDialog();

    /**
     * Auto-hide timer for the controls: when it finishes the overlay is marked hidden and the
     * action frames are hidden. Most interactions call restart, so the controls stay up while the
     * user keeps touching them.
     */
    private ExCountDownTimer countDown = new ExCountDownTimer(new ExCountDownTimer.OnTimer() {
        @Override
        public void onFinished() {
            visibility=false;
            setFrameVisibility(visibility);
        }
    });

    /**
     * Hides the time tip 5 s after startTimeAddAnim last started this timer.
     */
    private ExCountDownTimer timeAddedCD = new ExCountDownTimer(new ExCountDownTimer.OnTimer() {
        @Override
        public void onFinished() {
            tvTimeTip.setVisibility(View.GONE);
        }
    });

    /**
     * Accumulated extra call seconds from sent roses (onUpdateTimeAdd) and received roses (every
     * ten). It is sent in milliseconds with "VideoTimeAdded" and reset to 0 by handleBuyTimeUsed.
     */
    private long buySeconds=0;

    @ViewInject(value = R.id.limit_link_root)
    private FrameLayout rootView;

    /**
     * Whether the follow help bubble should be shown; the first root tap that hides the controls
     * clears it for good.
     */
    private boolean showHelp=false;
    /**
     * Whether the overlay controls are currently shown; root touches toggle it and countDown sets
     * it false.
     */
    private boolean visibility=true;

    @ViewInject(value = R.id.limit_link_rose)
    private ImageView roseEntryButton;
    @ViewInject(value = R.id.limit_link_rose_frame)
    private LinearLayout roseEntryFrame;
    @ViewInject(value = R.id.limit_link_rose_text)
    private TextView roseEntryText;

    @ViewInject(value = R.id.limit_link_like_anim)
    private ImageView followIC;
    @ViewInject(value = R.id.limit_link_like_text)
    private TextView likeText;
    @ViewInject(value = R.id.limit_link_like_frame)
    private LinearLayout likeFrame;
    @ViewInject(value = R.id.limit_link_pass_frame)
    private LinearLayout passFrame;
    @ViewInject(value = R.id.limit_link_pass_text)
    private TextView passText;
    @ViewInject(value = R.id.limit_link_help_favorite)
    private FrameLayout flFollowTip;
    @ViewInject(value = R.id.limit_link_help_favorite_text)
    private TextView tvFollowTip;

    @ViewInject(value = R.id.limit_link_receive_rose_panel)
    private LinearLayout flReceiveRose;
    @ViewInject(value = R.id.limit_link_receive_rose)
    private TextView tvReceiveRose;
    @ViewInject(value = R.id.limit_link_receive_rose_label)
    private TextView tvReceiveLabel;
    @ViewInject(value = R.id.limit_link_receive_charm)
    private TextView tvCharm;

    /**
     * showRose tracks the open rose give panel and is toggled by onTapRoseEntry. pressedAddFriend
     * is set by onTapAddFriend and is not reset anywhere in this class.
     */
    private boolean showRose=false;
    private boolean pressedAddFriend=false;
    /**
     * Running total of roses received in this call; it is also pushed to VideoRoom as the reward.
     */
    private long receiveRose=0;

    @ViewInject(value = R.id.limit_link_rose_tip_frame)
    private FrameLayout roseTipFrame;
    @ViewInject(value = R.id.limit_link_rose_top_arrow)
    private ImageView roseTopArrow;

    @ViewInject(value = R.id.limit_link_sending_rose_panel)
    private FrameLayout flSendingRose;
    @ViewInject(value = R.id.limit_link_sending_cancel)
    private TextView tvSendCancel;
    @ViewInject(value = R.id.limit_link_sending_rose_number)
    private TextView tvSendingRose;
    @ViewInject(value = R.id.limit_link_rose_give_frame)
    private LinearLayout roseGiveFrame;
    @ViewInject(value = R.id.event_call_rose_balance)
    private TextView tvBalance;
    @ViewInject(value = R.id.event_call_rose_number)
    private TextView tvSendTotal;
    @ViewInject(value = R.id.event_call_sincerity)
    private TextView tvSincerity;
    @ViewInject(value = R.id.event_call_bottom_space)
    private Space bottomSpace;

    /**
     * Received roses not yet converted to seconds; it always stays below 10 after each receive
     * event.
     */
    private long receiveRemindRose=0;

    /**
     * Invisible anchors for particle emitters: pos 1, 3 and 5 are used for sending and pos 6 for
     * receiving.
     */
    @ViewInject(value = R.id.limit_link_receive_pos_1)
    private ImageView ivReceivePos1;
    @ViewInject(value = R.id.limit_link_receive_pos_2)
    private ImageView ivReceivePos2;
    @ViewInject(value = R.id.limit_link_receive_pos_3)
    private ImageView ivReceivePos3;
    @ViewInject(value = R.id.limit_link_receive_pos_4)
    private ImageView ivReceivePos4;
    @ViewInject(value = R.id.limit_link_receive_pos_5)
    private ImageView ivReceivePos5;
    @ViewInject(value = R.id.limit_link_receive_pos_6)
    private ImageView ivReceivePos6;

    @ViewInject(value = R.id.limit_link_time_tip)
    private TextView tvTimeTip;
    @ViewInject(R.id.event_call_time_add)
    private TextView roseTimeAdd;

    private MyDialog dialog;
    private Feature1Dialog feature1Dlg;

    /**
     * Only stores the container and help flag; no view work happens until the facade calls
     * onRegister.
     */
    public CallEventVM(FrameLayout view, boolean show_help) {
        super(NAME, null);
        this.frameLayout = view;
        this.showHelp = show_help;
    }

    /**
     * Does nothing while an instance is already registered, so a second call with another
     * container is ignored.
     */
    public static void register(final FrameLayout view, boolean show_help) {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new CallEventVM(view, show_help));
        }
    }

    /**
     * Removing the mediator makes the facade call onRemove.
     */
    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static com.welrorel.session.vms.CallEventVM get() {
        return (com.welrorel.session.vms.CallEventVM)MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * Each name here needs a matching case in handleNotification; a name without a case is
     * delivered and then ignored.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UiVideoTick",
                "UiVideoLiking",
                "UiVideoLikeFail",
                "UiVideoLikeSuccess",
                "UiVideoLinkTimeOut",
                "CallUiLinkInterrupt",
                "UiCallLinkReconnectCD",
                "UiCallLinkReconnectFail",
                "CallUiConnected",
                "UiVideoZoomOut",
                "UiCallReceivePassed",
                "UiCallReceiveHangup",
                "UiCallSendPass",
        "UiCallVideoDisable",
        "UiCallVideoEnable",
                "UiVideoResume","UiVideoPause", "UiRoseRechargeSuccessX","UiVideoLinkUseBuyTime",
                "CallHeadsetPlug", "CallHeadsetPullOut"
        };
    }

    @Override
    public void handleNotification(INotification notification) {

        // Notification bodies are cast without checks, so UiVideoTick and UiCallLinkReconnectCD
        // must carry a Long in milliseconds.
        switch (notification.getName()) {
            case "UiVideoTick":
                long elapse = (Long)notification.getBody();
                updateElapseView(elapse);
                break;
            case "UiVideoLinkTimeOut":
                handleTimeout();
                break;
            // While a like request is in flight, pass and follow stop taking clicks; a failure
            // gives both back, and success is handled in handleVideoLiked.
            case "UiVideoLiking":
                _passBtn.setClickable(false);
                followIC.setClickable(false);
                break;
            case "UiVideoLikeFail":
                followIC.setClickable(true);
                _passBtn.setClickable(true);
                break;
            case "UiVideoLikeSuccess":
                this.handleVideoLiked();
                break;
            case "CallUiConnected":
                statusView.setText("");
                statusView.setVisibility(View.GONE);
                break;
            case "CallUiLinkInterrupt":
                statusView.setText(R.string.call_interrupt);
                statusView.setVisibility(View.VISIBLE);
                break;
            case "UiCallLinkReconnectCD":
            {
                // Whole seconds are appended to the interrupt text: a body of 4500 ms gives the
                // text followed by "4".
                long cd = (Long)notification.getBody();
                String str = x.app().getString(R.string.call_interrupt);
                str += cd / 1000;
                statusView.setText(str);
                statusView.setVisibility(View.VISIBLE);
            }
            break;
            case "UiCallReceivePassed":
                this.handleReceivePassed();
                break;
            case "UiCallReceiveHangup":
                this.handleReceiveHangup();
                break;
            case "UiCallLinkReconnectFail":
                this.handleReconnectFail();
                break;
            case "UiVideoPause": {
                // Pausing mutes camera and microphone, closes the speaker, fades the pending panel
                // and drops any roses being fast-sent through cancel then stop. Resume reopens
                // media but does not restart sending.
                Pelrilia.muteCamera();
                Pelrilia.muteMicrophone();
                SoundPlayer.get().closeSpeaker();
                hidePendingPanel();
                if (roseSender != null) {
                    roseSender.cancel();
                    roseSender.stop();
                }
            }
            break;
            case "UiVideoResume": {
                Pelrilia.openCamera(Pelrilia.OpenCameraType.FRONT_PREFERRED);
                Pelrilia.openMicrophone();
                SoundPlayer.get().openSpeaker();
            }
            break;
            case "UiCallVideoDisable":
                showVideoMuted();
                break;
            case "UiCallVideoEnable":
                hideVideoMuted();
                break;
            case "UiRoseRechargeSuccessX":
                handleRechargeSuccess();
                break;
            case "UiVideoLinkUseBuyTime":
                handleBuyTimeUsed();
                break;
            // The loudspeaker is closed while a headset is plugged in and reopened when it is
            // pulled out.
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
        LayoutInflater inflate = (LayoutInflater) x.app().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflate.inflate(R.layout.call_linked_limit, null);
        FrameLayout.LayoutParams contentViewLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        frameLayout.removeAllViews();
        frameLayout.addView(contentView, contentViewLp);
        x.view().inject(this, contentView);
        statusView.setText("");
        // The sender is bound to the current event ID, and the EventBus registration lets
        // onMessageEvent receive roses.
        roseSender = new RoseFastSender(this);
        roseSender.setEventID(VideoRoom.get().getEventID());
        EventBus.getDefault().register(this);

        initViews();
        buildBubble();
        frameLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                adjustFollowPosition();
                startFollowAnim();
            }
        },500);

        // A root tap toggles the controls and, when showing them, starts the 3 s auto-hide. Hiding
        // also dismisses the help bubble for good. Returning false leaves the touch unconsumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(visibility){
                    showHelp=false;
                    hideHelpBubble();
                }
                visibility=!visibility;
                setFrameVisibility(visibility);
                if(visibility)countDown.start(3000);
                return false;
            }
        });
    }

    @Override
    public void onRemove() {
        // Teardown errors are only logged; the inflated views stay in frameLayout, and the sender
        // reference is cleared.
        try {
            EventBus.getDefault().unregister(this);
            flFollowTip.setVisibility(View.GONE);
            roseSender=null;
            if(feature1Dlg != null) {
                feature1Dlg.hide();
                feature1Dlg = null;
            }
        }catch (Exception ex){
            LogUtil.e("error",ex);
        }
    }

    @Override
    public void onUpdateBalance(long coin) {
        countDown.restart();
        tvBalance.setText(String.valueOf(coin));
    }

    @Override
    public void onUpdatePending(long rose) {
        countDown.restart();
        cdPendingPanel.restart();
        tvSendingRose.setText(String.format(Locale.getDefault(), "X%d", roseSender.getSendingRose()));
    }

    @Override
    public void onEmitParticle(long rose) {
        emitRoseParticle(rose);
    }

    @Override
    public void onUpdateTimeAdd(long addSeconds) {
        buySeconds+=addSeconds;
        MyFacade.get().sendNotification("VideoTimeAdded", buySeconds *1000);
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                startTimeAddAnim(buySeconds);
            }
        });
    }

    @Override
    public void onUpdateSendTotal(long rose) {
        countDown.restart();
        tvSendTotal.setText(String.valueOf(rose));
        String str = x.app().getString(R.string.rose_success_sincerity);
        tvSincerity.setText(String.format(", %s", String.format(Locale.getDefault(), str, rose)));
    }

    /**
     * Runs on the main thread through EventBus. Each gift adds to the call total, the reward in
     * VideoRoom and the statistics, shows the receive panel for 5 s, emits particles and converts
     * whole tens to seconds. Any failure is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReceiveRoseEvent event) {

        try {
            long current=event.msg.getGift().getRoses();
            receiveRose+=current;
            receiveRemindRose+=current;
            VideoRoom.get().setRewardRose(receiveRose);
            StatAccessor.get().receiveRoseInVideo+=current;
            tvReceiveRose.setText(String.format(Locale.getDefault(), "X%d", receiveRose));
            String str = x.app().getString(R.string.rose_success_charm);
            tvCharm.setText(String.format(Locale.getDefault(), str, receiveRose));
            showReceivePanel();
            emitReceiveRoseParticle((int) current);

            // every 10 received roses add one second
            long tenTime=receiveRemindRose/10;
            // With 7 left over from before and 15 received, receiveRemindRose is 22, so tenTime is
            // 2, buySeconds grows by 2 and 2 roses carry over.
            buySeconds+=tenTime;
            if(tenTime>0)startTimeAddAnim((int) buySeconds);
            // The notification goes out even when tenTime is 0, resending the unchanged total.
            MyFacade.get().sendUINotification("VideoTimeAdded", buySeconds *1000);
            // Keeps only the remainder so partial tens carry over to the next gift.
            receiveRemindRose=receiveRemindRose % 10;
            LogUtil.i("接收到的玫瑰去掉10的倍数后剩下的数量：" + receiveRemindRose);
        }catch (Exception e){
            Logger.e("e:" + e);
        }
    }

    /**
     * Opening the give panel shows the tip, arrow and give frame, hides the labels and bottom
     * spacer, and centres the three action frames vertically. Closing reverses this and aligns
     * them to the bottom.
     */
    private void showGiveRose(boolean show){
        try {
            roseTipFrame.setVisibility(show ? View.VISIBLE : View.GONE);
            roseGiveFrame.setVisibility(show ? View.VISIBLE : View.GONE);
            roseTopArrow.setVisibility(show ? View.VISIBLE : View.GONE);
            bottomSpace.setVisibility(show ? View.GONE : View.VISIBLE);
            passText.setVisibility(show ? View.GONE : View.VISIBLE);
            likeText.setVisibility(show ? View.GONE : View.VISIBLE);

            roseEntryText.setVisibility(show ? View.GONE : View.VISIBLE);
            roseEntryButton.setImageResource(show ? R.drawable.ic_rose_event_call_option_pressed : R.drawable.ic_rose_event_call_option);
            LinearLayout.LayoutParams passParam= (LinearLayout.LayoutParams) passFrame.getLayoutParams();
            passParam.gravity=show ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM ;
            passFrame.setLayoutParams(passParam);
            LinearLayout.LayoutParams favParam= (LinearLayout.LayoutParams) likeFrame.getLayoutParams();
            favParam.gravity=show ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM ;
            likeFrame.setLayoutParams(favParam);
            LinearLayout.LayoutParams entryParam= (LinearLayout.LayoutParams) roseEntryFrame.getLayoutParams();
            entryParam.gravity=show ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM;
            roseEntryFrame.setLayoutParams(entryParam);

        }catch (Exception ex){
            LogUtil.e("error",ex);
        }
    }


    /**
     * Created in onRegister and set to null in onRemove; every rose balance, pending and send
     * operation goes through it.
     */
    private RoseFastSender roseSender;
    @ViewInject(value = R.id.event_call_rose_icon)
    private ImageView roseIC;

    /**
     * fastTimer is scheduled on touch down and cleared on up or cancel. recordY is the touch-down
     * height, and cancel is set when a drag moves far enough from it.
     */
    private Timer fastTimer;
    private boolean cancel;
    private float recordY;

    /**
     * Acts only after the add-friend tap. With the rose panel open, the rose entry shrinks to wrap
     * content and the small like icon is used; otherwise the entry is fixed at 60 dp with FIT_XY
     * and the full-size icon.
     */
    private void scaleButtons(boolean pressed) {
        try {
            if (pressedAddFriend) {
                if (showRose) {
                    LinearLayout.LayoutParams rose = (LinearLayout.LayoutParams) roseEntryButton.getLayoutParams();
                    rose.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    rose.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    roseEntryButton.setLayoutParams(rose);
                    roseEntryButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    followIC.setImageResource(R.drawable.ic_video_like_after_small);
                }else{
                    LinearLayout.LayoutParams rose = (LinearLayout.LayoutParams) roseEntryButton.getLayoutParams();
                    rose.width = LocalDisplay.dp2px(60);
                    rose.height = LocalDisplay.dp2px(60);
                    roseEntryButton.setLayoutParams(rose);
                    roseEntryButton.setScaleType(ImageView.ScaleType.FIT_XY);
                    followIC.setImageResource(R.drawable.ic_video_like_after);
                }
            }
        }catch (Exception ex){
            LogUtil.e("error",ex);
        }
    }

    /**
     * Picks the she or he string from the target's gender; an unknown target gets the he string.
     * The result fills the receive-panel label.
     */
    private void initViews(){
        String targetID = VideoRoom.get().getTargetID();
        HumanEntity entity = PeopleAccessor.get().find(targetID);

        String gender = entity != null && entity.getGender() == Gender.FEMALE.getValue() ? x.app().getString(R.string.common_she) : x.app().getString(R.string.common_he);
        String str = x.app().getString(R.string.rose_call_receive_rose_label);
        String str2 = String.format(Locale.getDefault(), str, gender);
        tvReceiveLabel.setText(str2);
    }

    /**
     * Uses the same gender choice as initViews to tell the user the other side turned off their
     * camera.
     */
    private void showVideoMuted(){
        String targetID = VideoRoom.get().getTargetID();
        HumanEntity entity = PeopleAccessor.get().find(targetID);
        String gender = entity != null && entity.getGender() == Gender.FEMALE.getValue() ? x.app().getString(R.string.common_she) : x.app().getString(R.string.common_he);
        String str = x.app().getString(R.string.call_target_turnoff_camera_me);
        String str2 = String.format(Locale.getDefault(), str, gender);
        statusView.setText(str2);
        statusView.setVisibility(View.VISIBLE);
    }

    private void hideVideoMuted(){
        statusView.setText("");
        statusView.setVisibility(View.GONE);
    }

    @Event(value={R.id.limit_link_rose,R.id.limit_link_rose_frame},type= View.OnClickListener.class)
    private void onTapRoseEntry(View view) {
        hideHelpBubble();
        countDown.restart();
        showGiveRose(!showRose);
        showRose=!showRose;
        scaleButtons(pressedAddFriend && !showRose);
        roseGiveFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                adjustFollowPosition();
            }
        }, 500);
    }

    @Event(value=R.id.limit_link_like_frame,type= View.OnClickListener.class)
    private void onTapAddFriend(View view) {
        countDown.restart();
        passFrame.setVisibility(View.GONE);
        hideHelpBubble();
        followIC.setImageResource(R.drawable.ic_video_like_after);
        likeText.setText(StringTool.get().getCallEventWaitAction(VideoRoom.get().getTargetID()));
        pressedAddFriend=true;
        if(!showRose)scaleButtons(true);
        MyFacade.get().sendAsyncNotification("VideoLike");
        MobclickAgent.onEvent(MyFacade.getContext(), "event_add_friend");
    }

    /**
     * A single emitter at ivReceivePos6 emits at a rate of roses per second for 1000 ms, with at
     * most 40 roses alive at once.
     */
    private void emitReceiveRoseParticle(int roses) {
        final Activity activity = com.welrorel.session.views.CallMainBodyVM.get().getActivity();
        new ParticleSystem(activity, 40, R.drawable.ic_rose_2, 4000,R.id.limit_link_root)
                .setSpeedModuleAndAngleRange(0.01f, 0.1f, -30, 30)
                .setAcceleration(0.00005f, 90)
                .setRotationSpeedRange(128, 256)
                .setFadeOut(3500)
                .emitWithGravity(ivReceivePos6, Gravity.NO_GRAVITY, roses,1000);
    }

    private void emitRoseParticle(long pending_rose) {
        {
            // at most 50 roses are shown, split over three emitters
            long roseNum=pending_rose> 50 ? 50 :pending_rose;
            final long roseNum_=roseNum;
            ThreadHelper.run(new Runnable() {
                @Override
                public void run() {
                    // Each of the three emitters gets a third, rounded: 7 roses give 2 each, 2
                    // give 1 each, and 1 gives 0, so nothing is shown. Above 50 the count is
                    // capped, so 60 gives 17 each.
                    long n= Math.round(roseNum_ / 3f);
                    if(n>0) {
                        final Activity activity = com.welrorel.session.views.CallMainBodyVM.get().getActivity();
                        new ParticleSystem(activity, 40, R.drawable.ic_rose_2, 5000,R.id.limit_link_root)
                                .setSpeedModuleAndAngleRange(0.01f, 0.1f, 50, 120)
                                .setAcceleration(0.00005f, 90)
                                .setRotationSpeedRange(128, 256)
                                .setFadeOut(4500)
                                .emitWithGravity(ivReceivePos1, Gravity.NO_GRAVITY, (int) n, 1000);
                        new ParticleSystem(activity, 40, R.drawable.ic_rose_2, 5000,R.id.limit_link_root)
                                .setSpeedModuleAndAngleRange(0.01f, 0.1f, 50, 120)
                                .setAcceleration(0.00005f, 90)
                                .setRotationSpeedRange(128, 256)
                                .setFadeOut(4500)
                                .emitWithGravity(ivReceivePos3, Gravity.NO_GRAVITY, (int) n, 1000);
                        new ParticleSystem(activity, 40, R.drawable.ic_rose_2, 5000,R.id.limit_link_root)
                                .setSpeedModuleAndAngleRange(0.01f, 0.09f, 50, 120)
                                .setAcceleration(0.00005f, 90)
                                .setRotationSpeedRange(128, 256)
                                .setFadeOut(4500)
                                .emitWithGravity(ivReceivePos5, Gravity.NO_GRAVITY, (int) n, 1000);
                    }
                }
            });
        }
    }

    /**
     * Fades the pending panel 2 s after the last start or restart; onUpdatePending keeps pushing
     * this back.
     */
    private ExCountDownTimer cdPendingPanel = new ExCountDownTimer(new ExCountDownTimer.OnTimer() {
        @Override
        public void onFinished() {
            hidePendingPanel();
        }
    });

    /**
     * Hides the receive panel 5 s after the latest received gift.
     */
    private ExCountDownTimer cdReceivePanel =new ExCountDownTimer(new ExCountDownTimer.OnTimer() {
        @Override
        public void onFinished() {
            hideReceivePanel();
        }
    });

    /**
     * Each show resets the cancel hint to the start text in white, fades the panel in over 700 ms
     * and starts its 2 s timer.
     */
    private void showPendingPanel(){
        flSendingRose.setAlpha(0);
        flSendingRose.setVisibility(View.VISIBLE);
        tvSendCancel.setText(R.string.rose_event_call_cancel_start);
        tvSendCancel.setTextColor(ContextCompat.getColor(x.app(), android.R.color.white));
        ObjectAnimator display=ObjectAnimator.ofFloat(flSendingRose, "alpha", 0, 1);
        display.setDuration(700);
        display.start();
        cdPendingPanel.start(2000);
    }

    /**
     * Fades only when something is visible; the panel stays VISIBLE at alpha 0, which is why
     * showPendingPanel first sets alpha to 0.
     */
    private void hidePendingPanel(){
        if(flSendingRose.getAlpha()>0) {
            ObjectAnimator hide = ObjectAnimator.ofFloat(flSendingRose, "alpha", 1, 0);
            hide.setDuration(300);
            hide.start();
        }
    }

    /**
     * Cancels the panel timer so a later timeout does not fade it again, then hides it at once.
     */
    private void hidePendingPanelImmediately(){
        cdPendingPanel.cancel();
        {
            flSendingRose.setAlpha(0);
        }
    }

    private void hideReceivePanel(){
        flReceiveRose.setVisibility(View.GONE);
    }

    /**
     * Every call restarts the 5 s timer, so a stream of gifts keeps the panel up.
     */
    private void showReceivePanel(){
        cdReceivePanel.start(5000);
        flReceiveRose.setAlpha(1);
        flReceiveRose.setVisibility(View.VISIBLE);
    }


    /**
     * A single tap sends one rose only when the sender has one and fast mode is off. A one-shot
     * particle leaves the rose icon before the rose is used.
     */
    private void onTapGive(){
        if(roseSender.hasRose() && !roseSender.isFast()) {
            final Activity activity = com.welrorel.session.views.CallMainBodyVM.get().getActivity();
            new ParticleSystem(activity, 10, R.drawable.ic_rose_2, 2000)
                    .setSpeedModuleAndAngleRange(0.16f, 0.18f, -70, -80)
                    .setAcceleration(0.00005f, -60)
                    .setInitialRotationRange(20, 21)
                    .setRotationSpeedRange(128, 256)
                    .setFadeOut(1500)
                    .oneShot(roseIC, 1);
            roseSender.useOneRose();
        }
    }

    @Event(type = View.OnTouchListener.class,value = R.id.event_call_rose_icon)
    private boolean onTouchGive(View v, MotionEvent event) {

        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    countDown.restart();
                    if (!roseSender.hasRose()) {
                        showBuyDialog();
                        return true;
                    }
                    recordY = event.getY();
                    cancel = false;

                    // holding the button starts fast sending after a short delay
                    fastTimer = new Timer("rose_sender_timer");
                    // The TimerTask runs on the timer's own thread, so the panel and sender start
                    // are handed to ThreadHelper.run.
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
                    countDown.restart();
                    if (fastTimer != null) {
                        fastTimer.cancel();
                        fastTimer = null;
                    }

                    // In fast mode, release either drops the roses piled up so far or commits
                    // them; both paths end with stop.
                    if (roseSender.isFast()) {
                        if (cancel) {
                            hidePendingPanelImmediately();
                            roseSender.cancel();
                            roseSender.stop();
                        } else {
                            roseSender.usePendingRose();
                            roseSender.stop();
                            MobclickAgent.onEvent(MyFacade.getContext(), "event_send_rose");
                        }
                    } else {
                        hidePendingPanelImmediately();
                        onTapGive();
                        MobclickAgent.onEvent(MyFacade.getContext(), "event_send_rose");
                    }

                    break;
                // A system-cancelled gesture drops any pending roses, just like a cancelling drag.
                case MotionEvent.ACTION_CANCEL:
                    if (fastTimer != null) {
                        fastTimer.cancel();
                        fastTimer = null;
                    }
                    hidePendingPanelImmediately();
                    roseSender.cancel();
                    roseSender.stop();
                    break;
                case MotionEvent.ACTION_MOVE:
                    countDown.restart();
                    float nowY = event.getY();
                    // sliding far enough away cancels the pending roses
                    cancel = Math.abs(nowY - recordY) > 90;

                    // The threshold is 90 in event coordinates. A touch down at y=200 moved to
                    // y=95 differs by 105 and pauses sending with the red hint; moving back to
                    // y=150 differs by 50 and resumes.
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
        }catch (Exception ex){
            // Any failure while handling the touch abandons fast sending and fades the panel.
            Logger.e("e:" + ex);
            hidePendingPanel();
            roseSender.cancel();
            roseSender.stop();
        }
        return true;
    }

    @Event(R.id.event_call_rose_add)
    private void onTapBuyRose(View v) {
        try {
            FragmentActivity contextActivity = (FragmentActivity) com.welrorel.session.views.CallMainBodyVM.get().getActivity();
            buyDialog.setCurrentRose(roseSender.getBalanceCoin());
            buyDialog.show(contextActivity.getSupportFragmentManager(), "rose_buy");
        }catch (Exception ex){
            LogUtil.e("error",ex);
        }
    }

    @Event(R.id.limit_link_stop)
    private void onTapStop(View v) {
        hideHelpBubble();

        if(feature1Dlg != null) {
            feature1Dlg.hide();
            feature1Dlg = null;
        }
        feature1Dlg = new Feature1Dialog(com.welrorel.session.views.CallMainBodyVM.get().getActivity());
        feature1Dlg.setType(Feature1Dialog.DialogType.YbNy)
                .setMessage(x.app().getResources().getString(R.string.call_event_exit))
                .setOnClicked(new Feature1Dialog.OnClicked() {
                    @Override
                    public void onOkay(Feature1Dialog dlg) {
                        countDown.restart();
                        MyFacade.get().sendAsyncNotification("VideoStop");
                        MyFacade.get().sendUINotification("UiToastCallQuit");
                    }

                    @Override
                    public void onCancel(Feature1Dialog dlg) {
                    }
                }).show();
    }

    @Event(R.id.limit_link_pass)
    private void onTapPass(View v) {

        countDown.restart();
        hideHelpBubble();

        SettingProxy setting = SettingProxy.get();
        if (setting.getPassCount() < 3) {
            setting.setPassCount(setting.getPassCount() + 1);
            // The actions stay disabled while the dialog is open; only cancel re-enables them, and
            // after okay they remain disabled.
            _stopBtn.setEnabled(false);
            followIC.setEnabled(false);
            _passBtn.setEnabled(false);

            HumanEntity target = PeopleAccessor.get().find(VideoRoom.get().getTargetID());
            String someone = target != null && target.getGender() == Gender.FEMALE.getValue() ? x.app().getResources().getString(R.string.common_she) : x.app().getResources().getString(R.string.common_he);
            String eventID = VideoRoom.get().getEventID();
            MyEventEntity myEventEntity = MyEventManager.get().findBySQL(eventID);
            // The message differs depending on whether the event is found locally in
            // MyEventManager.
            String formatted = x.app().getString(myEventEntity != null ? R.string.call_event_pass_for_out : R.string.call_event_pass_for_in);

            if(feature1Dlg != null) {
                feature1Dlg.hide();
                feature1Dlg = null;
            }
            feature1Dlg = new Feature1Dialog(com.welrorel.session.views.CallMainBodyVM.get().getActivity());
            feature1Dlg.setType(Feature1Dialog.DialogType.YbNy)
                    .setMessage(String.format(Locale.getDefault(), formatted, someone))
                    .setOnClicked(new Feature1Dialog.OnClicked() {
                        @Override
                        public void onOkay(Feature1Dialog dlg) {
                            MyFacade.get().sendAsyncNotification("VideoPass");
                        }

                        @Override
                        public void onCancel(Feature1Dialog dlg) {
                            _stopBtn.setEnabled(true);
                            followIC.setEnabled(true);
                            _passBtn.setEnabled(true);
                        }
                    }).show();
        } else {
            MyFacade.get().sendAsyncNotification("VideoPass");
        }

    }

    /**
     * Remembers which action frames were visible when the overlay hid, so restoring does not bring
     * back pass after add friend hid it.
     */
    private List<View> shownView=new ArrayList<>();

    /**
     * Hiding twice in a row records nothing the second time, because both frames are already gone.
     * Rose frames depend on showRose, and the help tip on showHelp.
     */
    private void setFrameVisibility(boolean visibility) {

        if (!visibility) {
            if (likeFrame.getVisibility() == View.VISIBLE) {
                shownView.add(likeFrame);
            }

            if (passFrame.getVisibility() == View.VISIBLE) {
                shownView.add(passFrame);
            }

            likeFrame.setVisibility(View.GONE);
            passFrame.setVisibility(View.GONE);
        } else {
            for (View v : shownView) {
                v.setVisibility(View.VISIBLE);
            }
            shownView.clear();
        }
        roseGiveFrame.setVisibility(visibility&&showRose? View.VISIBLE : View.GONE);
        roseTipFrame.setVisibility(visibility&&showRose? View.VISIBLE : View.GONE);
        roseEntryFrame.setVisibility(visibility? View.VISIBLE : View.GONE);

        flFollowTip.setVisibility(visibility&&showHelp? View.VISIBLE : View.GONE);
    }

    /**
     * Shows "+N" with the given value; both callers pass the accumulated seconds. It restarts the
     * 5 s tip timer, and each call builds its own spring system.
     */
    private void startTimeAddAnim(long addMinute){

        tvTimeTip.setVisibility(View.VISIBLE);
        roseTimeAdd.setText(String.format("+%s", String.valueOf(addMinute)));
        roseTimeAdd.setVisibility(View.VISIBLE);
        timeAddedCD.start(5000);


        // Create our Rebound SpringSystem.
        SpringSystem mSpringSystem = SpringSystem.create();
        // Add a spring to the system.
        Spring mSpring = mSpringSystem.createSpring();
        // Add a listener to the spring.
        mSpring.addListener(new SimpleSpringListener() {

            @Override
            public void onSpringUpdate(Spring spring) {
                // You can observe the updates in the spring
                // state by asking its current value in onSpringUpdate.
                float value = (float) spring.getCurrentValue();
                // The spring runs from 0 toward 1, so the scale goes from 1.0 toward 0.5. Tension
                // 50 and friction 5 let it overshoot and wobble around 0.5 before settling.
                float scale = 1f - (value * 0.5f);
                roseTimeAdd.setScaleX(scale);
                roseTimeAdd.setScaleY(scale);
            }

        });

        mSpring.setSpringConfig(new SpringConfig(50, 5));


        // Set the spring in motion.
        mSpring.setEndValue(1.0);

    }

    private void updateElapseView(long elapse) {
        // Truncates milliseconds to whole seconds: 61999 shows "61".
        int sec = (int) (elapse / 1000);
        _elapseView.setText(String.valueOf(sec));
    }

    /**
     * The tip text depends on the local player's gender: female players get a target-specific
     * string, others a fixed one.
     */
    private void buildBubble() {

        String tip;
        if (PlayerProxy.get().getGender() == Gender.FEMALE.getValue()) {
            String targetID = VideoRoom.get().getTargetID();
            tip = StringTool.get().getCallEventBubbleFemale(targetID);
        } else {
            tip = x.app().getString(R.string.call_event_bubble_male);
        }
        tvFollowTip.setText(tip);
    }

    /**
     * Runs only while help is enabled. It centres the tip on the follow icon with x = left + w/2 -
     * w2/2: left 300, width 100 and tip width 200 give 250. This screen x becomes the left margin,
     * with a top margin of 40, and the tip is made visible.
     */
    private void adjustFollowPosition(){

        if(showHelp) {
            try {
                int[] location = new int[2];
                followIC.getLocationOnScreen(location);

                int left = location[0],y=location[1];
                int w=followIC.getWidth();
                // center the tip over the follow button
                int x = left + w/2;
                LogUtil.i("adjustFollowPosition:" + left + " " + y  + " " + w + " " + x);

                int w2 = flFollowTip.getWidth();

                x = x - w2 / 2;

                flFollowTip.setLeft(x);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) flFollowTip.getLayoutParams();
                lp.setMargins(x, 40, 0, 0);
                flFollowTip.setLayoutParams(lp);
                flFollowTip.setVisibility(View.VISIBLE);

                LogUtil.i(w2 + " " + x);
            } catch (Exception ex) {
                LogUtil.e("error", ex);
            }
        }
    }

    /**
     * Fades the tip in while moving it up to translationY -40, both over 200 ms.
     */
    private void startFollowAnim() {
        ObjectAnimator display = ObjectAnimator.ofFloat(flFollowTip, "alpha", 0, 1).setDuration(200);
       ObjectAnimator translation = ObjectAnimator.ofFloat(flFollowTip, "translationY", -40).setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(display, translation);
        set.start();
    }

    /**
     * Runs only if the tip is showing; it fades out while moving to translationY 40 and leaves the
     * view's visibility unchanged.
     */
    private void hideHelpBubble() {
        if (flFollowTip.getAlpha() > 0) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(flFollowTip, "alpha", 1, 0);
            ObjectAnimator translation = ObjectAnimator.ofFloat(flFollowTip, "translationY", 40);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(alpha, translation);
            animatorSet.setDuration(300);
            animatorSet.start();
        }
    }

    /**
     * The prompt is created once and only configured and shown while it is not already showing, so
     * repeated taps do not stack. Its buy button opens the same RoseCallBuyDialog as onTapBuyRose.
     */
    private void showBuyDialog(){
        Activity activity = com.welrorel.session.views.CallMainBodyVM.get().getActivity();

        String strContent = activity.getString(R.string.rose_meet_not_enough_1);

        if (null == dialog) {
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
                    try {
                        FragmentActivity contextActivity = (FragmentActivity) com.welrorel.session.views.CallMainBodyVM.get().getActivity();
                        buyDialog.setCurrentRose(roseSender.getBalanceCoin());
                        buyDialog.show(contextActivity.getSupportFragmentManager(), "rose_buy");
                    }catch (Exception ex){
                        LogUtil.e("error",ex);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * This and the other one-line handlers below only forward call outcomes as UI toast
     * notifications.
     */
    private void handleReceivePassed() {
        MyFacade.get().sendUINotification("UiToastCallReceivePass");
    }

    private void handleReceiveHangup() {
        MyFacade.get().sendUINotification("UiToastCallReceiveHangup",VideoRoom.get().getTargetID());
    }


    private void handleTimeout() {
        MyFacade.get().sendUINotification("UiToastCallTimeout");
    }

    /**
     * Follow stays unclickable after a successful like; pass stays as UiVideoLiking left it.
     */
    private void handleVideoLiked() {
        likeText.setText(StringTool.get().getCallEventWaitAction(VideoRoom.get().getTargetID()));
        followIC.setClickable(false);
    }

    private void handleReconnectFail() {
        MyFacade.get().sendUINotification("UiToastCallReconnectFail");
    }

    /**
     * The new balance is the player's coins minus roses the sender counts as sent: 120 coins with
     * 20 sent gives 100, which is stored in the sender and shown.
     */
    private void handleRechargeSuccess() {
        long oldRose=PlayerProxy.get().getCoinsNumber();
        long padding=roseSender.getSendTotalRose();
        long neo=oldRose-padding;
        roseSender.setBalanceCoin(neo);
        onUpdateBalance(neo);
    }

    /**
     * Once the bought time is used, the "+N" label, the sender's bought-rose count and buySeconds
     * are cleared, so later additions start from zero.
     */
    private void handleBuyTimeUsed() {
        roseTimeAdd.setText("");
        roseTimeAdd.setVisibility(View.GONE);
        roseSender.setCurrentBuyRose(0);
        buySeconds=0;
    }

}
