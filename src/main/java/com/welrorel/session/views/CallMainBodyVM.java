/*
 * Carries call-screen notifications from the facade to the main thread and on to the call window
 * and the session activity. handleNotification wraps each notification in a UiCommand and posts it
 * to a main-looper Handler created in onRegister. mainBody and activity, set later through the
 * setters, are therefore only touched on the UI thread. UiCommand.run dispatches on the
 * notification name: it starts the activity, builds frames, reacts to likes and friendship, or
 * tears everything down. getBlurOpt separately works out the r and l blur flags from the call
 * role, the call type and both genders.
 */
package com.welrorel.session.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.session.model.CallSender;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.vms.CallEventVM;
import com.welrorel.thrift.Gender;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 定义可操作UI数据
 * as : SessionActivity
 */
public class CallMainBodyVM extends Mediator {
    public static final String NAME = "CallMainBodyVM";
    private CallMainBodyWindow mainBody;
    private String targetID;//呼叫对象/收听对象
    private SessionActivity activity;
    /**
     * Main-looper handler, created in onRegister, through which every notification reaches
     * UiCommand.
     */
    private Handler handler;

    /**
     * Only the first call creates the mediator; later calls with another targetID are ignored and
     * the first target is kept.
     */
    public static void register(String targetID) {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new CallMainBodyVM(targetID));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Unlike register, this only looks the mediator up and does not create it.
     */
    public static CallMainBodyVM get() {
        return (CallMainBodyVM) MyFacade.get().retrieveMediator(NAME);
    }

    public CallMainBodyVM(String targetID) {
        super(NAME, null);
        this.targetID = targetID;
    }

    @Override
    public void handleNotification(INotification notification) {
        // Posting moves the work to the main thread and runs commands in the order their
        // notifications arrive.
        handler.post(new UiCommand(notification));
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "CallUiMainBodyWillCreate",
                "CallUiKill",
                "CallUiRemoteWillStart",
                "CallUiInstallEventFrame",
                "UiInstallSendFrame",
                "CallUiInstallReceiveFrame",
                "CallUiInstallFriendFrame",
                "UiCallBecomeFriend",
                "UiVideoZoomIn",
                "UiVideoTick",
                "UiReceiveLike",
                "UiVideoLikeSuccess",
                "CallUiOpenCamera",
        };
    }

    @Override
    public void onRegister() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onRemove() {
        //防止UI空引用
        try {
            // Commands already posted can still run after removal; they find mainBody null and
            // either skip or log.
            mainBody = null;
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void setMainBody(CallMainBodyWindow mainBody) {
        this.mainBody = mainBody;
    }

    public void setActivity(SessionActivity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * 获得渲染视图的模糊度
     */
    public Bundle getBlurOpt() {
        // Every path below sets both keys, r and l.
        Bundle bundle = new android.os.Bundle();

        /**
         * APP 邀请方(自己是视频通话方), 语音邀请方
         */
        if (VideoRoom.get().isCaller()) {
            switch (CallSender.get().getType()) {
                case 251:
                case 252:
                    bundle.putBoolean("r", false);
                    bundle.putBoolean("l", false);
                    return bundle;
            }
        } else {
            /**
             * APP被邀请方(自己是视频接听方), 语音接听方
             */
            switch (VideoRoom.get().getCallType()) {
                // As callee, an MSG_CALL call turns both flags off; other call types fall through
                // to the gender rule.
                case MSG_CALL:
                    bundle.putBoolean("r", false);
                    bundle.putBoolean("l", false);
                    return bundle;
            }
        }
        //自己男对方女模糊远端, 自己女对方男模糊本地, 双方都是女两端都模糊, 其余不模糊
        HumanEntity target = PeopleAccessor.get().find(targetID);
        // A null from findByValue becomes UNSET, and any pairing involving UNSET, like male with
        // male, reaches the final else.
        Gender targetSex = Gender.findByValue((int) target.getGender());
        if (targetSex == null) targetSex = Gender.UNSET;
        Gender gender = Gender.findByValue(PlayerProxy.get().getGender());
        if (gender == null) gender = Gender.UNSET;
        if (gender.equals(Gender.MALE) && targetSex.equals(Gender.FEMALE)) {
            bundle.putBoolean("r", true);
            bundle.putBoolean("l", false);
        } else if (gender.equals(Gender.FEMALE) && targetSex.equals(Gender.MALE)) {
            bundle.putBoolean("r", false);
            bundle.putBoolean("l", true);
        } else if (gender.equals(Gender.FEMALE) && targetSex.equals(Gender.FEMALE)) {
            bundle.putBoolean("r", true);
            bundle.putBoolean("l", true);
        } else {
            bundle.putBoolean("r", false);
            bundle.putBoolean("l", false);
        }
        return bundle;
    }

    /**
     * Built once per notification; it keeps only that notification and reads mainBody and activity
     * when it runs, not when it is posted.
     */
    private class UiCommand implements Runnable {
        private INotification notification;

        public UiCommand(INotification notification) {
            this.notification = notification;
        }

        //业务便利方法

        private void showCallBody() {
            //启动Activity UI等待(主线程)
            try {
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context, not from an activity.
                Intent intent = new Intent(x.app(), SessionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                x.app().startActivity(intent);
            } catch (Exception e) {
                LogUtil.e("error", e);
            }
        }

        @Override
        public void run() {
            switch (notification.getName()) {
                // Starts SessionActivity; mainBody and activity stay null until setMainBody and
                // setActivity are called.
                case "CallUiMainBodyWillCreate": {
                    //启动通话界面
                    showCallBody();
                }
                break;
                case "CallUiOpenCamera":
                    try {
                        // Cases without a null check rely on the catch, so a missing mainBody only
                        // logs.
                        mainBody.openCamera();
                    } catch (Exception ex) {
                        LogUtil.e(ex.getMessage());
                    }
                    break;
                case "UiInstallSendFrame":
                    try {
                        mainBody.installSendFrame(CallSender.get().getType());
                    } catch (Exception ex) {
                        LogUtil.e(ex.getMessage());
                    }
                    break;
                case "CallUiRemoteWillStart":
                    try {
                        mainBody.startRemoteRenderer();
                    } catch (Exception ex) {
                        LogUtil.e(ex.getMessage());
                    }
                    break;
                case "CallUiInstallReceiveFrame":
                    try {
                        // The body must be a HumanEntity; anything else ends in the catch.
                        HumanEntity entity = (HumanEntity) notification.getBody();
                        mainBody.installReceiveFrame(VideoRoom.get().getCallType(), VideoRoom.get().isVideo(), entity);
                    } catch (Exception ex) {
                        LogUtil.e(ex.getMessage());
                    }
                    break;
                case "CallUiInstallEventFrame":
                    try {
                        mainBody.installEventCallFrame();
                    } catch (Exception ex) {
                        LogUtil.e(ex.getMessage());
                    }
                    break;
                case "CallUiKill": {
                    try {
                        // Destroys the window before finishing the activity, then drops both
                        // references so later commands find them null.
                        if (mainBody != null) {
                            mainBody.destroy();
                        }
                        mainBody = null;
                        //先kill, 再移除
                        activity.finish();
                        activity = null;
                    } catch (Exception ex) {
                        LogUtil.e(ex.getMessage());
                    }

                }
                break;
                case "CallUiInstallFriendFrame":
                    try {
                        // Picks the video or audio friend frame from the room's call type at the
                        // moment the command runs.
                        if (VideoRoom.get().isVideo()) {
                            mainBody.installFriendVideoFrame();
                        } else {
                            mainBody.installFriendAudioFrame();
                        }
                    } catch (Exception ex) {
                        LogUtil.e(ex.getMessage());
                    }
                    break;
                case "UiVideoTick":
                    if (mainBody != null) {
                        // Forwards the tick's Long body, but only while a window exists.
                        mainBody.notifyBlurChanged((Long) notification.getBody());
                    }
                    break;
                case "UiCallBecomeFriend":
                    //移除事件窗口
                    CallEventVM.remove();
                    // The toast notification is sent even when no window exists; only
                    // onBecomeFriend needs mainBody.
                    MyFacade.get().sendUINotification("UiToastFriend");
                    if (mainBody != null) {
                        mainBody.onBecomeFriend();
                    }
                    break;
                case "UiReceiveLike":
                    if (mainBody != null) {
                        //根据对方性别显示
                        HumanEntity target = PeopleAccessor.get().find(VideoRoom.get().getTargetID());
                        // Uses the room's current target, not the targetID given at registration.
                        long targetSex = target.getGender();
                        mainBody.onLikeMe(targetSex);
                    }
                    break;
                case "UiVideoLikeSuccess":
                    if (mainBody != null) {
                        //根据自己性别显示
                        mainBody.onLikeSuccess(PlayerProxy.get().getGender());
                    }
                    break;
            }
        }
    }
}
