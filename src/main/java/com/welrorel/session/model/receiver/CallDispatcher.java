/*
 * Receives incoming call start and cancel notifications and handles them on one HandlerThread, so
 * starts and cancels are processed in arrival order. A cancel with no active starter leaves a
 * CallKiller holding the message, and a matching start that comes later is dropped. A start with
 * no killer resets the stats and fills VideoRoom from the message when no starter exists, then
 * registers a CallStarter. A cancel that matches the current room records the loss, broadcasts
 * "CallKill" and removes the starter. get registers the mediator on demand, and onRegister sets up
 * the session channel, loss manager and VideoRoom before starting the thread.
 */
package com.welrorel.session.model.receiver;

import android.os.Handler;
import android.os.HandlerThread;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.coredata.MyFacade;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.session.model.CallLossMgr;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class CallDispatcher extends Mediator {
    public static final String NAME = CallDispatcher.class.getSimpleName();
    /**
     * Started in onRegister, where handler is created on its looper; handler stays null until
     * then.
     */
    private HandlerThread thread = new HandlerThread(NAME);
    private Handler handler;

    public CallDispatcher() {
        super(NAME, null);
    }

    public static void register() {
        MyFacade facade = MyFacade.get();
        if (!facade.hasMediator(CallDispatcher.NAME))
            facade.registerMediator(new CallDispatcher());
    }

    public static void remove() {
        MyFacade.get().removeMediator(CallDispatcher.NAME);
    }

    public static CallDispatcher get() {
        register();
        // Registers first, so the lookup finds an instance.
        CallDispatcher mdr = (CallDispatcher) MyFacade.get().retrieveMediator(CallDispatcher.NAME);
        return mdr;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"CallRCancel", "CallRStart"};
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "CallRStart": {
                Msg msg = (Msg) notification.getBody();
                LogUtil.d(msg.toString());

                // Both cases only post work; running it on the single handler thread keeps each
                // start and cancel in arrival order.
                handler.post(new CallStart(msg));
                break;
            }


            case "CallRCancel": {// Msg
                handler.post(new CallStop((Msg) notification.getBody()));
                break;
            }

            default:
                break;
        }
    }

    private class CallStart implements Runnable {
        private Msg msg;

        public CallStart(Msg msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            // A live killer means a cancel came with no call running. A start that matches it
            // removes the killer and starts nothing, and a start that does not match is dropped.
            if (CallKiller.get() == null) {
                if (CallStarter.get() == null) {
                    // The call state is reset and filled in on the handler thread, only when no
                    // call is already active.
                    StatAccessor.get().receiveRoseInVideo = 0;
                    StatAccessor.get().sendRoseInVideo = 0;

                    VideoRoom.get().setCaller(false);
                    VideoRoom.get().setCallType(msg.type);
                    VideoRoom.get().setEventID(msg.aid);
                    VideoRoom.get().setTargetID(msg.getFrom_uid());
                    VideoRoom.get().setSID(msg.getSession_id());
                    VideoRoom.get().setRewardRose(0);//初始化通话奖励为0
                    VideoRoom.get().setSendRose(0);//初始化通话消耗为0
                    // Date calls are always video. For example, MSG_DATE_CALL with is_video_call
                    // false gives true, while MSG_CALL uses the flag as sent.
                    boolean video = msg.type == MType.MSG_DATE_CALL ? true : msg.is_video_call;
                    VideoRoom.get().setVideoType(video);
                    // 通话统计 -- 开始, read from the VideoRoom state just set
                    StatUtils.call();
                }
                // Reached whether or not a starter exists; the room state is reset only when none
                // did.
                CallStarter.register(msg);
            } else {
                if (CallKiller.get().checkValidate(msg)) {
                    CallKiller.remove();
                }
            }
        }
    }

    private class CallStop implements Runnable {
        private Msg msg;

        public CallStop(Msg msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            // With no active starter, the cancel is kept as a CallKiller, which stays registered
            // for about 30 seconds unless a matching start removes it.
            if (CallStarter.get() == null) {
                CallKiller.register(msg);
            } else {
                // Only a cancel whose sender and session id match the room acts. The loss is
                // recorded when an event id is set, then "CallKill" is sent asynchronously for
                // CallConnector to tear down, and the starter is removed.
                if (VideoRoom.get().checkValidate(msg)) {
                    String eventId = VideoRoom.get().getEventID();
                    if (eventId != null) {
                        LogUtil.d(eventId);
                        MType type = VideoRoom.get().getCallType();
                        CallLossMgr.get().handleRCancel(eventId, msg.from_uid, type);
                    }
                    MyFacade.get().sendAsyncNotification("CallKill");
                    CallStarter.remove();
                }
            }
        }
    }

    @Override
    public void onRegister() {
        // Dependencies are registered before the thread starts, so VideoRoom exists when posted
        // work reads it.
        ChannelEngine.register("Session");
        CallLossMgr.register();
        VideoRoom.register();

        // Thread
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public void onRemove() {
    }
}
