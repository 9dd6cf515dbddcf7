/*
 * Runs the first stage of an incoming call as a PureMVC mediator, driven by the call notification
 * Msg. Registering it prepares ICE servers, sound and the channel engine, then calls run directly.
 * run asks the UI to build the call main body and blocks until the UI reports success or failure.
 * It then shows the receive frame, starts the ringtone and blocks again for the permission result.
 * Denial, a setup failure or an exception tears the call UI down and sends a reject to the caller.
 * On success it initialises VideoRoom, stores a call message and hands control to CallWaiter.
 */
package com.welrorel.session.model.receiver;

import android.os.ConditionVariable;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.session.model.CallLossMgr;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.CallRejectRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * <p>Description: 接收者当前状态信息托管到MVC上下文并启动
 * 呼叫开始，过后消失
 * </p>
 *
 */
public class CallStarter extends Mediator implements Runnable {
    /**
     * Every static helper looks the single instance up by this name, so only one CallStarter can
     * be registered at a time.
     */
    public static final String NAME = "CallStarter";

    private Msg msg;

    /**
     * Holds the calling thread in checkPermission until onGranted or onDenied opens it, or until
     * maxWaitTime elapses.
     */
    private ConditionVariable permissionCV;
    /**
     * Holds run until a CallMainBodyCreated or CallMainBodyCreateFail notification opens it.
     */
    private ConditionVariable mainBodyCV;
    /**
     * Result of the latest permission callback: 1 granted, 0 denied, -1 sent to the settings
     * screen.
     */
    private int grantedPermission = 0;
    /**
     * Comes from the call_receive_duration resource and is passed to ConditionVariable.block, so
     * it is read as milliseconds.
     */
    private long maxWaitTime;
    /**
     * Set by onCancel. The next UiVideoResume consumes it to ring again and repeat the check.
     */
    private boolean isSetting=false;
    /**
     * Written on the thread that delivers the notification and read by run after block returns, so
     * it is volatile.
     */
    private volatile boolean mainBodyFailed=false;


    /**
     * When an instance is already registered, the new msg is dropped and the current call goes on.
     */
    public static void register(Msg msg) {
        if(!MyFacade.get().hasMediator(NAME))
            MyFacade.get().registerMediator(new CallStarter(msg));
    }


    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }


    public static CallStarter get() {
        return (CallStarter) MyFacade.get().retrieveMediator(NAME);
    }


    public CallStarter(Msg msg) {
        super(NAME, null);
        this.msg = msg;

        this.permissionCV = new ConditionVariable();
        this.mainBodyCV = new ConditionVariable();
        this.maxWaitTime = x.app().getResources().getInteger(R.integer.call_receive_duration);
    }

    public  String getDateTitle(){
      return  msg.getActivity().getTitle();
    }


    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "CallMainBodyCreated",
                "CallMainBodyCreateFail",
                "CallBusy",
                "UiVideoResume"
        };
    }


    @Override
    public void handleNotification(INotification iNotification) {
        switch (iNotification.getName())
        {
            //main body创建完成
            case "CallMainBodyCreated":
                this.mainBodyCV.open();
                break;

            //main body创建失败
            case "CallMainBodyCreateFail":
                // The flag is set before the latch opens, so the woken run sees it and returns.
                // release has already removed the mediator and killed the UI.
                this.release();
                this.mainBodyFailed=true;
                this.mainBodyCV.open();
                break;

            //Busy
            case "CallBusy":
                // The body is the Msg of a second incoming call, which is rejected while this call
                // goes on.
                this.handleBusy((Msg)iNotification.getBody());
                break;

                //UI change to Resumed state after permission setting
            case "UiVideoResume":
                //Setting->back to app
                if(isSetting)
                {
                    this.isSetting=false;
                    //since stopPlay at before, after setting give another chance
                    SoundPlayer.get().play(R.raw.call_in, true,true);
                    // onCancel stopped the ringtone, so it is restarted before the user is asked
                    // again.
                    checkPermissionAgain();
                }
                break;
        }
    }


    @Override
    public void onRegister() {
        VideoRoom.setupICEServer();
        SoundPlayer.register();
        ChannelEngine.register("Session");
        // run is invoked on the registering thread, so registration returns only after the main
        // body wait, which has no timeout, and the permission wait.
        run();
    }


    @Override
    public void onRemove() {
        // Removal stops the ringtone, and release removes this mediator.
        SoundPlayer.get().stopPlay();
    }


    @Override
    public void run() {
        try
        {
            //更新用户信息
            Activity activity=msg.getActivity();
            if (activity != null)
            {
                PeopleAccessor.get().updateOrCreate(activity.getAuthor());
            }
            //查找用户信息, 以备墙通过通知显示
            HumanEntity callerEntity = PeopleAccessor.get().find(msg.getFrom_uid());
            //创建呼叫接收UI框架, 这时UI层接收并创建后发送通知->mainBodyCreated(contact entity)
            this.mainBodyCV.close();
            // The latch was closed before this send, so an open caused by a quick reply is not
            // wiped out afterwards. block then waits for created or fail.
            MyFacade.get().sendUINotification("CallUiMainBodyWillCreate");
            this.mainBodyCV.block();
            if (this.mainBodyFailed)
                return;

            //创建底部导航栏：接收
            MyFacade.get().sendUINotification("CallUiInstallReceiveFrame", callerEntity);
            //播放呼叫来电音乐
            SoundPlayer.get().play(R.raw.call_in, true,true);
            //检查权限
            this.permissionCV.close();
            // Preset before the check. A callback that runs before block returns overwrites it.
            this.grantedPermission=1;
            int grantedVal=this.checkPermission();

            //Accepted Granted
            switch (grantedVal) {
                // Cancelled to settings: the UI is torn down but no reject is sent.
                case -1:
                    //pending
                    this.release();
                    break;

                // Denied: the UI is torn down and the caller is told the call was refused.
                case 0:
                    this.release();
                    //send reject request
                    this.sendRejectCall();
                    break;

                // Any other value, in practice 1, continues with the call.
                default: {
                    //等待1秒再继续, 免得太突兀
                        ThreadHelper.sleep(1000);
                        //发送打开camera状态
                        MyFacade.get().sendUINotification("CallUiOpenCamera");
                        //初始化PC连接对象
                        if (!VideoRoom.get().initialRoom(msg.getFrom_uid())) {
                            // If VideoRoom cannot be set up for the caller, the call is handled
                            // like a denial.
                            this.release();
                            //send reject request
                            this.sendRejectCall();
                            break;
                        }
                        // CallStarter stays registered after CallWaiter takes over.
                        // CallWaiter.release removes it later.
                        StatAccessor.get().setConnectStatus(0);
                        //在本地数据库中创建新的消息
                        this.createCallMessage();
                        //启动等待呼叫中心
                        CallWaiter.register();

                }
                break;
            }
        }
        catch (Exception ex)
        {
            // Any failure on the way gets the same teardown and reject as a denial.
            LogUtil.e("error", ex);
            this.release();
            //send reject request
            this.sendRejectCall();
        }
    }


    private void release() {
        // Removal runs onRemove, which stops the ringtone before the UI kill notifications go out.
        remove();
        //自毁本UI
        MyFacade.get().sendUINotification("CallUiKill");
        //销毁整个呼叫托管MVC框架
        MyFacade.get().sendUINotification("CallUiKillParent");
    }


    /**
     * 正忙, 拒绝, 通知后台
     *
     * @param msg call notify msg
     */
    private void handleBusy(Msg msg) {
        LogUtil.i("当前正忙，拒绝呼入..");
        // Rejects with the busy Msg's from_uid and session_id and the reason "user-busy", not with
        // this call's msg.
        CallRejectRequest request = new CallRejectRequest(
                PlayerProxy.get().getUID(),
                PlayerProxy.get().getToken(),
                msg.from_uid,
                msg.session_id,
                "user-busy",
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> data) {
                        LogUtil.i("当前正忙，拒绝呼入...");
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("当前正忙, 拒绝呼入..." + code);
                    }
                });
        // Runs on the notifying thread, unlike sendRejectCall, which posts its request on a new
        // thread.
        request.run();
        // The event and target ids are taken from VideoRoom, not from the busy Msg.
        String targetID = VideoRoom.get().getTargetID();
        String eventID = VideoRoom.get().getEventID();
        //为事件呼叫与即时呼叫的可重播进行处理: 记录拒绝记录
        CallLossMgr.get().handleBusy(eventID, targetID);
    }


    /**
     * check record audio permission, plus camera permission for video calls
     *
     * @return 1 granted, 0 denied, -1 pending
     */
    private int checkPermission() {
        // Video calls check both groups and voice calls check only the second.
        int[] groups=VideoRoom.get().isVideo()?
        new int[]{3002,3003}:
                new int[]{3003};

        PermissionController.get().startCheck((android.app.Activity) MyFacade.getContext(), false, groups, new IPermission() {
            @Override
            public void onGranted() {
                grantedPermission=1;
                //release this thread
                permissionCV.open();
            }

            @Override
            public void onDenied() {
                grantedPermission=0;
                permissionCV.open();
            }

            @Override
            public void onCancel() {
                grantedPermission=-1;
                // onCancel does not open the latch, so checkPermission waits the full maxWaitTime
                // and then returns -1.
                isSetting=true;
                SoundPlayer.get().stopPlay();
            }
        });
        // Returns once a callback opens the latch or maxWaitTime elapses.
        permissionCV.block(this.maxWaitTime);
        return grantedPermission;
    }

    /**
     * called by UIResumed only
     *
     */
    private void checkPermissionAgain()
    {
        // Same groups as checkPermission, but nothing waits here. The callbacks only set
        // grantedPermission and open permissionCV.
        int[] groups=VideoRoom.get().isVideo()?
                new int[]{3002,3003}:
                new int[]{3003};

        PermissionController.get().startCheck((android.app.Activity) MyFacade.getContext(), false, groups, new IPermission() {
            @Override
            public void onGranted() {
                grantedPermission=1;
                //release this thread
                permissionCV.open();
            }

            @Override
            public void onDenied() {
                grantedPermission=0;
                permissionCV.open();
            }

            @Override
            public void onCancel() {
                grantedPermission=-1;
                isSetting=true;
                SoundPlayer.get().stopPlay();
            }
        });
    }


    /**
     * 发送拒绝呼叫请求
     */
    private void sendRejectCall() {
        //cache call type
        MessageDataProxy.get().setCallType(MessageDataProxy.RTCType.kREFUSED);
        LogUtil.i("拒绝呼入..");
        PlayerProxy player = PlayerProxy.get();
        // The reason is empty, unlike the "user-busy" reject. The request runs on its own thread
        // so the caller does not wait on the network.
        CallRejectRequest request = new CallRejectRequest(
                player.getUID(),
                player.getToken(),
                msg.getFrom_uid(),
                msg.getSession_id(),
                "",
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> data) {
                        LogUtil.i("拒绝呼入...OK");
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("拒绝呼入..." + code);
                    }
                });
        // post the request
        new Thread(request).start();
    }


    /**
     * 创建呼叫消息
     * 只保存联系人的来电消息.
     */
    private void createCallMessage() {
        // A call message is stored only when the caller is a friend. It is stamped with the
        // current time and marked as owned by the target.
        if (PeopleAccessor.get().checkIsFriend(msg.from_uid)) {
            String me = PlayerProxy.get().getUID();

            long createTime = System.currentTimeMillis();
            MessageDataProxy.get().createCall(me, msg.from_uid, createTime, msg.is_video_call, MessageDataProxy.MsgOwnType.kTARGET);
        }
    }

}
