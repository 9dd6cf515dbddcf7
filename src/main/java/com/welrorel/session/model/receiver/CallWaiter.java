/*
 * Waits for the callee to answer, decline or let an incoming call expire, as a mediator that
 * CallStarter registers. onRegister starts a timer thread that ticks the UI and connect duration
 * once a second and calls handleTimeout after call_receive_duration milliseconds. UI notifications
 * for accept, reject or kill stop that loop through turnOn or removal. Each branch tells the
 * server, records loss or replay data through CallLossMgr for date calls, and tears down both
 * receiver mediators and the state machine. A successful accept hands over to CallConnector.
 */
package com.welrorel.session.model.receiver;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.session.model.CallLossMgr;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.sound.ISoundListener;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.CallAcceptRequest;
import com.welrorel.thrift.requests.CallRejectRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * <p>Description: 呼叫接收等待中心,等待着接听,拒绝,超时
 * </p>
 *
 */
public class CallWaiter extends Mediator implements Runnable {
    public static final String NAME = "CallWaiter";

    /**
     * Controls the timer loop: onRegister sets it, and onRemove and handleCallKill clear it.
     */
    private boolean turnOn;


    /**
     * When an instance is already registered, the call is ignored, so only one timer thread runs.
     */
    public static void register() {
        if(!MyFacade.get().hasMediator(NAME))
            MyFacade.get().registerMediator(new CallWaiter());
    }


    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }


    public static CallWaiter get() {
        return (CallWaiter) MyFacade.get().retrieveMediator(NAME);
    }


    public CallWaiter() {
        super(NAME, null);
    }


    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "CallRejectTarget",
                "CallAcceptTarget",
                "CallKill"
        };
    }


    @Override
    public void handleNotification(INotification iNotification) {
        switch (iNotification.getName()) {
            // The ringtone stops before the request is sent and is not restarted if the accept
            // fails.
            case "CallAcceptTarget":
                //停止铃声
                SoundPlayer.get().stopPlay();
                //发送同意呼叫消息
                this.sendAcceptCall();
                break;
            case "CallRejectTarget":
                this.handleRejectCall();
                break;
            case "CallKill":
                handleCallKill();
                break;
        }
    }

    @Override
    public void onRegister() {
        // The timer runs on its own thread so notifications keep being handled while it waits.
        this.turnOn = true;
        //正式启动呼叫等待计时
        new Thread(this).start();
    }


    @Override
    public void onRemove() {
        this.turnOn = false;
        // Clearing turnOn ends the run loop at its next check.
        SoundPlayer.get().stopPlay();
    }


    @Override
    public void run() {
        // Compared with elapsed wall-clock time, so the value is in milliseconds.
        long maxWaitTime = x.app().getResources().getInteger(R.integer.call_receive_duration);
        long total = 0;
        long beginTime = System.currentTimeMillis();
        StatAccessor.get().setConnectDuration(0);
        StatAccessor.get().setCallDuration(0);
        while (this.turnOn) {
            // diff is taken before the sleep, so each check sees elapsed time from about 200 ms
            // earlier.
            long diff = System.currentTimeMillis() - beginTime;
            ThreadHelper.sleep(200);
            total += 200;
            // Five 200 ms steps reset the counter: 200, 400, 600, 800, 1000 gives one tick per
            // second and adds 1 to the connect duration.
            if (total >= 1000) {
                total=0;
                StatAccessor.get().increaseConnectDuration(1);
                LogUtil.v("有个呼入在等待..." + diff / 1000);
                //更新通话倒计时
                MyFacade.get().sendUINotification("UiVideoUpdateTick", Integer.valueOf(6), VideoRoom.get().getTargetID());
            }
            // With maxWaitTime 30000, this fires on the first pass whose diff is above 30000. That
            // is roughly 150 passes, and then the loop stops.
            if (diff > maxWaitTime) {
                //处理丢失消息
                this.handleTimeout();
                break;
            }
        }
    }


    /**
     * Removing this mediator stops the loop and the ringtone. StateHandler is reset and
     * CallStarter, which stays registered until now, is removed as well.
     */
    private void release() {
        //自毁本UI
        MyFacade.get().sendUINotification("CallUiKill");
        //移除自己
        CallWaiter.remove();
        //初始化状态机状态
        StateHandler.reset();
        CallStarter.remove();
    }

    private void handleCallKill()
    {
        StatUtils.callEnd();
        //添加取消事件通话提示 target get it
        MyFacade.get().sendUINotification("ToastRejectEventCall");
        // The loop stops at once, while the hangup sound still plays. Cleanup waits for that sound
        // to finish.
        this.turnOn = false;
        if (VideoRoom.get().getCallType().equals(MType.MSG_DATE_CALL))
        {
            //回到事件详细信息,然后执行清理
            MyFacade.get().sendUINotification("EventDetailUiInstall");
            // release runs 500 ms after the hangup sound finishes.
            SoundPlayer.get().play(R.raw.call_hangup, false,false,new ISoundListener() {
                @Override
                public void onFinished() {
                    ThreadHelper.runDelay(500,new Runnable() {
                        @Override
                        public void run() {
                            release();
                            //处理可重播呼叫
                            String eventID=VideoRoom.get().getEventID();
                            // The replay check reads VideoRoom after release has run.
                            if(CallLossMgr.get().checkIsReplayCall(eventID))
                                MyFacade.get().sendUINotification("CallUiReplyKill",eventID);
                        }
                    });
                }
            });
        }
        else
            SoundPlayer.get().play(R.raw.call_hangup,false,false,new ISoundListener() {
                @Override
                public void onFinished() {
                    ThreadHelper.runDelay(500,new Runnable() {
                        @Override
                        public void run() {
                            release();
                            //清除托管在UI上下文
                            MyFacade.get().sendUINotification("CallUiKillParent");
                        }
                    });
                }
            });
    }

    private void handleRejectCall()
    {
        StatUtils.callEnd();
        if (VideoRoom.get().getCallType().equals(MType.MSG_DATE_CALL))
        {
            //执行清理
            this.release();
            //response event call reject
            this.sendRejectCall();
            //为事件呼叫与即时呼叫的可重播进行处理: 记录待重播记录
            String targetID = VideoRoom.get().getTargetID();
            String eventID = VideoRoom.get().getEventID();
            // For a date call that is not a replay, the app returns to the event details and the
            // reject is recorded after a 500 ms pause on the notifying thread.
            if (!CallLossMgr.get().checkIsReplayCall(eventID)) {
                //回到事件详细信息
                MyFacade.get().sendUINotification("EventDetailUiInstall");

                ThreadHelper.sleep(500);
                CallLossMgr.get().handleEventCallReject(eventID, targetID);
                //事件呼叫提示
                MyFacade.get().sendUINotification("ToastRejectEventCall");
            } else {
                //注意顺序: 先添加到对话,再启动页面,这样页面启动时就有对话列表
                CallLossMgr.get().handleRelayReject(eventID, targetID);
                //回到消息页面
                MyFacade.get().sendUINotification("CallUiKillParent");
                //添加回话列表
                MyFacade.get().sendUINotification("UiAddShortcut");
            }
        }
        else
        {
            //执行清理
            this.release();
            //通知添加回话列表
            MyFacade.get().sendUINotification("UiAddShortcut");
            //通知返回
            MyFacade.get().sendUINotification("CallUiKillParent");
            //发送拒绝呼叫请求
            this.sendRejectCall();
        }
    }

    /**
     * 同意呼叫
     */
    private void sendAcceptCall() {
        PlayerProxy player = PlayerProxy.get();
        // Accepts using VideoRoom's target and SID rather than the original Msg.
        CallAcceptRequest request = new CallAcceptRequest(
                player.getUID(),
                player.getToken(),
                VideoRoom.get().getTargetID(),
                VideoRoom.get().getSID(),
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> data) {
                        LogUtil.i("同意呼入...OK");
                        // Runs on the request thread once the server confirms the accept.
                        handleAcceptTarget();
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        // Failure is only logged. The timer loop is still running, so the call can
                        // still time out.
                        LogUtil.e("同意呼入..." + code);
                    }
                });
        // post the request
        new Thread(request).start();
    }


    /**
     * 发送拒绝呼叫请求
     */
    private void sendRejectCall() {
        //cache call type
        MessageDataProxy.get().setCallType(MessageDataProxy.RTCType.kREFUSED);
        PlayerProxy player = PlayerProxy.get();
        // Same reject as in CallStarter, with ids from VideoRoom and an empty reason.
        CallRejectRequest request = new CallRejectRequest(player.getUID(),
                player.getToken(),
                VideoRoom.get().getTargetID(),
                VideoRoom.get().getSID(),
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
     * 处理丢失消息
     */
    private void handleTimeout() {
        //Call lose
        if (VideoRoom.get().getCallType().equals(MType.MSG_DATE_CALL)) {
            String targetID = VideoRoom.get().getTargetID();
            String eventID = VideoRoom.get().getEventID();
            MType type = VideoRoom.get().getCallType();

            // Date calls record the loss with the event, target and call type, so CallLossMgr can
            // handle replays.
            CallLossMgr.get().handleTimeout(eventID, targetID, type);

            //添加未接电话提示
            MyFacade.get().sendUINotification("ToastRejectEventCall");
            this.release();

            //回到事件详细信息
            MyFacade.get().sendUINotification("EventDetailUiInstall");
        } else {
            //cache call type
            MessageDataProxy.get().setCallType(MessageDataProxy.RTCType.kCallInNoAnswer);
            //执行清理
            this.release();
            //通知返回
            MyFacade.get().sendUINotification("CallUiKillParent");
            //通知添加回话列表
            MyFacade.get().sendUINotification("UiAddShortcut");
        }
    }


    /**
     * 同意, 则启动通话主程序
     */
    private void handleAcceptTarget() {
        // Removal runs onRemove, which stops the timer loop and the ringtone before CallConnector
        // takes over.
        this.remove();
        MyFacade.get().sendUINotification("CallUiAcceptTarget");
        CallConnector.register();
    }
}
