/*
 * Drives one outgoing audio, video or date call from the caller's side as a PureMVC mediator that
 * is registered under a single fixed name. Registering it starts a worker thread. That thread
 * prepares the video room, waits until the UI reports its call body exists, sends the call
 * request, then polls every 200 ms until the callee accepts, the wait time runs out, or the
 * running flag is cleared. Facade notifications for accept, reject, busy, cancel and UI-connected
 * steer that loop through the shared running and _waiting flags and through _needWaitTime. Each
 * outcome is written to the call-loss records and the UI ticks. close() then kills the UI, removes
 * the mediator and resets the state handler.
 */
package com.welrorel.session.model;

import android.content.Context;
import android.os.ConditionVariable;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.session.sound.ISoundListener;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.CallCancelRequest;
import com.welrorel.thrift.requests.CallRejectRequest;
import com.welrorel.thrift.requests.CallRequest;
import com.welrorel.thrift.requests.DateCallRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * Implements Runnable so the same instance is the body of the worker thread started in onRegister
 * and again on CallRetry.
 */
public class CallSender extends Mediator implements Runnable {

    public static final String NAME = "CallSender";
    /**
     * Payload a peer sends when it rejects because it is busy; both handleBusy and
     * handleCallRejected compare against it.
     */
    public static final String Busy = "user-busy";
    /**
     * Guards only the running flag; _waiting and _needWaitTime are read by the polling loops
     * without this lock.
     */
    private final Object runLock = new Object();
    /**
     * run() closes this before asking the UI to build its call body, then blocks on it until the
     * CallMainBodyCreated notification opens it.
     */
    private ConditionVariable mainbodyCV = new ConditionVariable();
    /**
     * Session id returned by sendCall; it stays 0 until then, and cancelCall sends whatever value
     * it holds at that moment.
     */
    private long sid = 0;
    private String targetID;
    private String eventID;
    /**
     * One of the CallSendType_* codes; values above Audio mean video, and values below EventCall
     * mean a plain MSG_CALL.
     */
    private int _type;
    private boolean running;
    /**
     * True from acceptance until the UI reports the link, a rejection arrives or the mediator is
     * removed; the connect-phase loop runs only while it is set.
     */
    private boolean _waiting;
    /**
     * Milliseconds the ringing loop may wait, loaded from a resource; handleAccepted sets it to 0
     * to end that loop early.
     */
    private int _needWaitTime;

    public CallSender(String targetUID, String dateID, int type) {
        super(NAME, null);
        _type = type;
        targetID = targetUID;
        eventID = dateID;
        running = false;
        _waiting = false;
    }

    /**
     * Creates a sender only if none is registered, so a second call attempt while one is active is
     * ignored and keeps the first target.
     */
    public static void register(String targetUID, String dateID, int type) {
        if (!MyFacade.get().hasMediator(NAME))
            MyFacade.get().registerMediator(new CallSender(targetUID, dateID, type));
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static CallSender get() {
        return (CallSender) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "CallMainBodyCreated",
                "CallUiConnected",
                "CallAccepted",
                "CallRejected",
                "CallSCancel",
                "CallRetry",
                "CallBusy",
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "CallMainBodyCreated":
                // Releases the block in run() that waits for the UI call body.
                mainbodyCV.open();
                break;
            case "CallUiConnected":
                handleVideoLinkOkay();
                break;
            case "CallAccepted":
                handleAccepted();
                break;
            case "CallRejected":
                handleCallRejected((Msg) notification.getBody());
                break;
            case "CallSCancel":
                // Stops the ringtone first, then sends the cancel (only while still running), then
                // close() removes the mediator, which also clears both flags through onRemove.
                SoundPlayer.get().stopPlay();
                cancelCall();
                close();
                StatUtils.callEnd();
                break;
            case "CallRetry":
                // Reruns the whole setup and send sequence on a new thread that uses this same
                // instance and its flags.
                new Thread(this).start();
                break;
            case "CallBusy":
                handleBusy((Msg) notification.getBody());
                break;

        }
    }

    /**
     * Configures the room before the worker starts. For example, type 252 gives video on and
     * MSG_CALL because 252 is below 253, while 253 or 254 gives video on and MSG_DATE_CALL.
     */
    @Override
    public void onRegister() {
        ChannelEngine.register("Session");
        VideoRoom.register();
        VideoRoom.get().setEventID(eventID);
        VideoRoom.get().setTargetID(targetID);
        VideoRoom.get().setVideoType(_type > Constant.CallSendType_Audio);
        VideoRoom.get().setCaller(true);
        VideoRoom.get().setRewardRose(0);
        VideoRoom.get().setSendRose(0);
        VideoRoom.get().setCallType(_type < Constant.CallSendType_EventCall ? MType.MSG_CALL : MType.MSG_DATE_CALL);
        new Thread(this).start();
    }

    @Override
    public void onRemove() {
        // Clearing both flags ends whichever polling loop is active at its next 200 ms check.
        setRunning(false);
        _waiting = false;
    }

    public void run() {
        try {
            Context context = x.app();
            // Resets the per-call rose counters before anything else can report on this call.
            StatAccessor.get().receiveRoseInVideo = 0;
            StatAccessor.get().sendRoseInVideo = 0;
            VideoRoom.setupICEServer();
            // Running must be true before the ringing loop starts; any removal during setup clears
            // it again.
            setRunning(true);

            if (!VideoRoom.get().initialRoom(targetID)) {
                close();
                return;
            }

            StatAccessor.get().setConnectStatus(Constant.CallType_Send);
            // Closing first means an open left over from an earlier call cannot let block() pass
            // before the new UI body exists.
            mainbodyCV.close();
            MyFacade.get().sendUINotification("CallUiMainBodyWillCreate");
            mainbodyCV.block();
            SoundPlayer.get().play(R.raw.outgoing_call, true, false);
            MyFacade.get().sendUINotification("CallUiOpenCamera");
            MyFacade.get().sendUINotification("UiInstallSendFrame", targetID);

            // Blocks until the request finishes or its 6000 ms timeout expires; -1 means no sid
            // was received.
            sid = sendCall();
            if (sid < 0) {
                close();
                return;
            }

            VideoRoom.get().setSID(sid);
            StatAccessor.get().setConnectDuration(0);
            StatAccessor.get().setCallDuration(0);
            StatUtils.call();
            _needWaitTime = context.getResources().getInteger(R.integer.call_sending_duration);

            // elapse is measured before each sleep, so the timeout check lags up to 200 ms. tick
            // adds up the sleeps, so every fifth pass counts one second, logs, and sends a tick to
            // the UI.
            long elapse;
            long tick = 0L;
            long t = System.currentTimeMillis();
            while (isRunning()) {
                elapse = System.currentTimeMillis() - t;
                ThreadHelper.sleep(200);
                tick += 200L;
                if (tick >= 1000L) {
                    tick = 0;
                    StatAccessor.get().increaseConnectDuration(1);
                    LogUtil.v("正在等待对方接听..." + elapse / 1000L);
                    MyFacade.get().sendUINotification("UiVideoUpdateTick", Constant.CallType_Send, targetID);
                }
                // handleAccepted zeroes this, which leaves the loop with running still true so the
                // connect phase follows.
                if (_needWaitTime == 0)
                    break;
                // With a wait of 30000 ms, the check first passes when elapse exceeds 30000, about
                // 150 passes in; the loss record and the no-answer call type are then written.
                if (elapse > _needWaitTime) {
                    setRunning(false);
                    handleTimeout();
                    MessageDataProxy.get().setCallType(MessageDataProxy.RTCType.kNoAnswer);
                    return;
                }
            }

            // Reached with running false when a rejection, cancel or removal stopped the ringing
            // loop, so there is nothing more to do.
            if (!isRunning())
                return;

            // Starts the media link; the next loop waits for CallUiConnected to clear _waiting,
            // bounded by the connect-timeout resource m in milliseconds.
            VideoRoom.get().start();
            t = System.currentTimeMillis();
            tick = 0L;
            int m = context.getResources().getInteger(R.integer.call_receive_connect);
            while (_waiting) {
                elapse = System.currentTimeMillis() - t;
                ThreadHelper.sleep(200);
                tick += 200L;
                if (tick >= 1000L) {
                    tick = 0;
                    StatAccessor.get().increaseConnectDuration(1);
                    LogUtil.v("正在等待视频链接..." + elapse / 1000L);
                    MyFacade.get().sendUINotification("UiVideoUpdateTick", Constant.CallType_Connecting, targetID);
                }
                // Connecting took longer than m, so the call is marked as not connected and the UI
                // is told the setup timed out.
                if (elapse > m) {
                    setRunning(false);
                    handleConnectFailed();
                    MessageDataProxy.get().setCallType(MessageDataProxy.RTCType.kNOT_CONNECTED);
                    MyFacade.get().sendUINotification("UiSetupVideoSendTimeOut");
                    break;
                }
            }
            return;
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        } finally {
            SoundPlayer.get().stopPlay();
        }
    }

    /**
     * Rejects a second incoming call with the busy payload. It runs the reject request
     * synchronously on the thread that delivered the notification, then reports it to stats with
     * code 5.
     */
    private void handleBusy(final Msg msg) {
        LogUtil.i("当前正忙，拒绝呼入...");
        CallRejectRequest request = new CallRejectRequest(
                PlayerProxy.get().getUID(),
                PlayerProxy.get().getToken(),
                msg.from_uid,
                msg.session_id,
                Busy,
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        LogUtil.i("当前正忙，拒绝呼入...");
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("当前正忙, 拒绝呼入..." + code);
                    }
                });
        request.run(); //阻塞调用
        StatUtils.respondCall(msg, 5);
        // For a date call, an event found locally is recorded under the MissSIn group with the
        // final argument 2; otherwise it is recorded under MissRin with the final argument 1.
        if (msg.type.equals(MType.MSG_DATE_CALL)) {
            if (MyEventManager.get().findBySQL(msg.aid) != null) {
                MyFacade.get().sendUINotification("ToastUiEventCallBusy", msg.from_uid);
                CallLossProxy.get().updateOrCreate(msg.aid, msg.from_uid, Constant.MissSIn, Constant.MissSIn_Busy, 2);
            } else {
                CallLossProxy.get().updateOrCreate(msg.aid, msg.from_uid, Constant.MissRin, Constant.MissRin_Busy, 1);
            }
            MyFacade.get().sendUINotification("LossUiRefresh");
        }
    }

    private void handleCallRejected(Msg msg) {
        // A busy payload maps to CallType_Busy and kBusy; any other payload maps to
        // CallType_Rejected and kREFUSED.
        int callType = msg.payload.equals(Busy) ?
                Constant.CallType_Busy :
                Constant.CallType_Rejected;

        MessageDataProxy.get().setCallType(msg.payload.equals(Busy)
                ? MessageDataProxy.RTCType.kBusy
                : MessageDataProxy.RTCType.kREFUSED
        );

        // Only event calls and replies write a loss record here; plain audio and video calls fall
        // through to the shared steps below.
        switch (_type) {
            case Constant.CallSendType_EventCall: {//邀约失败-拒接
                int type = msg.payload.equals(Busy) ? Constant.MissSOut_Busy : Constant.MissSOut_Reject;
                CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissSOut, type, 1);
                MyFacade.get().sendUINotification("LossUiRefresh");
                MyFacade.get().sendUINotification("ToastEventCallRejected", msg.from_uid);
            }
            break;
            case Constant.CallSendType_Reply: {//回复失败-忙&拒接
                int code = msg.payload.equals(Busy) ? Constant.MissROut_Busy : Constant.MissROut_Reject;
                CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissROut, code, 0);
                MyFacade.get().sendUINotification("LossUiRefresh");
            }
            break;
        }
        MyFacade.get().sendUINotification("LossUiRefresh");

        StatUtils.respondCall(msg, Constant.CallType_ConnectFailed);
        // Clearing both flags stops either polling loop. The UI tick then shows the busy or
        // rejected state.
        setRunning(false);
        _waiting = false;
        ThreadHelper.sleep(500);
        MyFacade.get().sendUINotification("UiVideoUpdateTick", callType, targetID);
        // close() runs 2000 ms after the hang-up sound reports it has finished.
        SoundPlayer.get().play(R.raw.call_hangup, false, false, new ISoundListener() {
            @Override
            public void onFinished() {
                ThreadHelper.runDelay(2000, new Runnable() {
                    @Override
                    public void run() {
                        close();
                    }
                });
            }
        });
    }

    /**
     * Runs on the worker thread after the ringing timeout. Only the reply branch calls close()
     * itself, after the blocking hang-up sound and a further 1000 ms.
     */
    private void handleTimeout() {
        StatUtils.respondCall(0);
        switch (_type) {
            case Constant.CallSendType_Reply: {//回复失败-无应答
                MyFacade.get().sendUINotification("UiVideoUpdateTick", Constant.CallType_NoReply, targetID);
                // A reply timeout is recorded under MissROut with the MissROut_Busy code.
                CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissROut, Constant.MissROut_Busy, 0);
                MyFacade.get().sendUINotification("LossUiRefresh");
                SoundPlayer.get().playWithBlock(R.raw.call_hangup, false);
                ThreadHelper.sleep(1000);
                close();
            }
            break;
            default: {//邀约未应答
                MyFacade.get().sendUINotification("UiVideoUpdateTick", Constant.CallType_NoReply, targetID);
                CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissSOut, Constant.MissSOut_NoReply, 1);
                MyFacade.get().sendUINotification("LossUiRefresh");
                MyFacade.get().sendUINotification("UiSetupVideoSendTimeOut");
                SoundPlayer.get().playWithBlock(R.raw.call_hangup, false);
            }
            break;
        }
    }

    /**
     * Runs on the worker thread when the media link is not reported within m. It ends the call's
     * stats, writes the event or reply loss record, and plays the hang-up sound blocking.
     */
    private void handleConnectFailed() {
        StatUtils.respondCall(4);
        StatAccessor.get().setConnectStatus(Constant.CallType_ConnectFailed);
        StatUtils.callEnd();

        switch (_type) {
            case Constant.CallSendType_EventCall: {//邀约失败-中断
                CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissSOut, Constant.MissSOut_Interrupt, 1);
                MyFacade.get().sendUINotification("ToastUiEventCallConnectFailed", targetID);
            }
            break;
            case Constant.CallSendType_Reply: {//回复失败-中断
                CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissROut, Constant.MissROut_Interrupt, 0);
            }
            break;
        }
        MyFacade.get().sendUINotification("LossUiRefresh");
        MyFacade.get().sendUINotification("UiVideoUpdateTick", Constant.CallType_ConnectFailed, targetID);
        SoundPlayer.get().playWithBlock(R.raw.call_hangup, false);
    }

    public String getUID() {
        return targetID;
    }

    public int getType() {
        return _type;
    }

    public String getDateID() {
        return eventID;
    }

    private boolean isRunning() {
        synchronized (runLock) {
            return running;
        }
    }

    private void setRunning(boolean b) {
        synchronized (runLock) {
            running = b;
        }
    }

    /**
     * Removing the mediator triggers onRemove, which stops any polling loop before the state
     * handler is reset.
     */
    private void close() {
        MyFacade.get().sendUINotification("CallUiKill");
        CallSender.remove();
        StateHandler.reset();
    }

    /**
     * The one-element array lets the anonymous listener pass the sid back, because request.run()
     * blocks until the listener has been invoked.
     */
    private long sendCall() {

        final long[] ret = {-1L};
        PlayerProxy player = PlayerProxy.get();

        boolean isVideo = _type > Constant.CallSendType_Audio;
        // Event calls and replies use the date-call request carrying the event id; plain audio and
        // video calls first store a local call record and then send a CallRequest.
        if ((_type == Constant.CallSendType_EventCall) || (_type == Constant.CallSendType_Reply)) {
            LogUtil.d("发送DateCall命令...");
            DateCallRequest request = new DateCallRequest(
                    player.getUID(),
                    player.getToken(),
                    targetID,
                    eventID,
                    new RequestBase.OnResultListener() {
                        @Override
                        public void onSuccess(HashMap<String, Object> results) {
                            // The sid value must be a boxed Long for this cast; any other type
                            // throws, and run() catches it.
                            ret[0] = (long) results.get("sid");
                            LogUtil.i("发送DateCall命令...OK");
                        }

                        @Override
                        public void onFailure(ReturnCode code) {
                            LogUtil.e("发送DateCall命令..." + code);
                        }
                    }
            );

            request.setTimeout(6000);
            request.run();
        } else {
            LogUtil.d("发送Call命令...");
            MessageHistoryEntity callEntity = MessageDataProxy.get().createCall(
                    PlayerProxy.get().getUID(),
                    targetID,
                    System.currentTimeMillis(),
                    isVideo,
                    MessageDataProxy.MsgOwnType.kME
            );
            // show the call record at once when the chat with the target is open
            HumanEntity select = PeopleAccessor.get().getSelectFriend();
            // Adds the new record to memory only when the selected friend is this target.
            if (select != null && select.getUid().equals(targetID)) {
                MessageDataProxy.get().addEntityToMemory(callEntity);
            }

            CallRequest request = new CallRequest(
                    player.getUID(),
                    player.getToken(),
                    targetID,
                    isVideo,
                    new RequestBase.OnResultListener() {
                        @Override
                        public void onSuccess(HashMap<String, Object> results) {
                            ret[0] = (long) results.get("sid");
                            // SEND_TIME is divided by 1000 before the call record's time is
                            // updated.
                            MessageDataProxy.get().updateRTCEntityTime(
                                    targetID,
                                    (long) results.get("SEND_TIME") / 1000
                            );
                            LogUtil.i("发送Call命令...OK");
                        }

                        @Override
                        public void onFailure(ReturnCode code) {
                            LogUtil.e("发送Call命令..." + code);
                        }
                    }
            );

            request.setTimeout(6000);
            request.run(); //阻塞调用
        }
        return ret[0];
    }

    private void cancelCall() {
        // Acts only while the call is still running, so a cancel after a rejection, timeout or
        // removal sends nothing.
        if (isRunning()) {
            StatUtils.respondCall(1);
            LogUtil.d("发送取消Call命令...");
            PlayerProxy player = PlayerProxy.get();
            CallCancelRequest request = new CallCancelRequest(
                    player.getUID(),
                    player.getToken(),
                    targetID,
                    sid,
                    new RequestBase.OnResultListener() {
                        @Override
                        public void onSuccess(HashMap<String, Object> results) {
                            LogUtil.i("发送取消Call命令...OK");
                        }

                        @Override
                        public void onFailure(ReturnCode code) {
                            LogUtil.e("发送取消Call命令..." + code);
                        }
                    }
            );
            // The cancel request runs on its own thread so the notification handler does not wait
            // for the network.
            new Thread(request).start();

            switch (_type) {
                case Constant.CallSendType_EventCall: {//邀约失败-取消
                    CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissSOut, Constant.MissSOut_Cancel, 2);
                    MyFacade.get().sendUINotification("ToastUiCancelEventCall", targetID);
                }
                break;
                case Constant.CallSendType_Reply: {//回复失败-取消
                    CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissROut, Constant.MissROut_Cancel, 0);
                }
                break;
            }

            MyFacade.get().sendUINotification("LossUiRefresh");
        }
    }

    /**
     * _waiting is set before _needWaitTime is zeroed, so once the ringing loop breaks, the connect
     * loop already sees _waiting true and does not skip the connect phase.
     */
    private void handleAccepted() {
        _waiting = true;
        _needWaitTime = 0;
        SoundPlayer.get().stopPlay();
        StatUtils.respondCall(3);
        // Status 1 equals CallType_Connecting.
        StatAccessor.get().setConnectStatus(1);
    }

    /**
     * Clearing _waiting ends the connect loop; after a 1000 ms pause the sender removes itself and
     * hands the live call to a controller.
     */
    private void handleVideoLinkOkay() {
        _waiting = false;
        ThreadHelper.sleep(1000);
        CallSender.remove();
        StatAccessor.get().setConnectStatus(Constant.CallType_NoReply);
        switch (_type) {
            case Constant.CallSendType_Audio:
            case Constant.CallSendType_Video:
                //发送Call返回后
                FriendCallController.register(false);
                break;
            case Constant.CallSendType_EventCall:
                //发送DateCall 后
                CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissSOut, Constant.MissSOut_Okay, 1);
                MyFacade.get().sendUINotification("LossUiRefresh");
                // For event calls and replies, friends go to the friend controller and anyone else
                // goes to the event controller with the event id.
                if (PeopleAccessor.get().checkIsFriend(targetID))
                    FriendCallController.register(false);
                else
                    EventCallController.register(targetID, eventID);
                break;
            case Constant.CallSendType_Reply:
                CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissROut, Constant.MissROut_Okay, 0);
                MyFacade.get().sendUINotification("LossUiRefresh");
                //发送DateCall 后
                if (PeopleAccessor.get().checkIsFriend(targetID))
                    FriendCallController.register(false);
                else
                    EventCallController.register(targetID, eventID);
                break;
        }
    }
}
