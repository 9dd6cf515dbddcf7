/*
 * Turns each call outcome into a missed-call record. Each handle method picks a fan-side and an
 * author-side code for the outcome, and record chooses between them by whether the event is found
 * among the player's own events. It then writes through CallLossProxy and posts "LossUiRefresh" so
 * screens reload their counts. The class is a PureMVC proxy held by MyFacade and is registered
 * lazily by get().
 */
package com.welrorel.session.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.thrift.MType;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;

/**
 * Records the outcome of incoming event calls. A call about one of the player's own events is a
 * fan's reply (MissSIn codes); a call about another event comes from its author (MissRin codes).
 */
public class CallLossMgr extends Proxy {

    public static final String NAME = "CallLossMgr";

    public CallLossMgr() {
        super(NAME);
    }

    /**
     * Guarded by hasProxy, so repeated calls keep the one registered instance instead of
     * registering a second.
     */
    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new CallLossMgr());
        }
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Registers on first use, so it never returns null.
     */
    public static CallLossMgr get() {
        register();
        return (CallLossMgr) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    /**
     * True when the event is one of the player's own, so the incoming call replies to the player.
     */
    public boolean checkIsReplayCall(String eventID) {
        // A null id short-circuits to false; otherwise the MyEventManager lookup decides, so an
        // event missing from the local store is treated as someone else's.
        return eventID != null && MyEventManager.get().findBySQL(eventID) != null;
    }

    public void handleBusy(String eventID, String targetID) {
        record(eventID, targetID, Constant.MissSIn_Busy, Constant.MissRin_Busy, 2);
    }

    public void handleRCancel(String eventID, String targetID, MType type) {
        // Only MSG_DATE_CALL outcomes are recorded; other message types are ignored, as in
        // handleTimeout and handleConnected.
        if (MType.MSG_DATE_CALL.equals(type)) {
            record(eventID, targetID, Constant.MissSIn_Cancel, Constant.MissRin_Cancel, 2);
        }
    }

    public void handleEventCallReject(String eventID, String targetID) {
        record(eventID, targetID, Constant.MissSIn_Reject, Constant.MissRin_Reject, 2);
    }

    public void handleRelayReject(String eventID, String targetID) {
        record(eventID, targetID, Constant.MissSIn_Reject, Constant.MissRin_Reject, 2);
    }

    public void handleTimeout(String eventID, String targetID, MType type) {
        if (MType.MSG_DATE_CALL.equals(type)) {
            record(eventID, targetID, Constant.MissSIn_NoReply, Constant.MissRin_NoReply, 2);
        }
    }

    public void handleInterrupt(String eventID, String targetID) {
        record(eventID, targetID, Constant.MissSIn_Interrupt, Constant.MissRin_Interrupt, 2);
    }

    public void handleConnected(String eventID, String targetID, MType type) {
        if (MType.MSG_DATE_CALL.equals(type)) {
            // Visible 0 makes CallLossProxy set the record's unread count to 0 and drop it from
            // the visible counts, so a connected call clears the missed-call badge for that event
            // and target.
            record(eventID, targetID, Constant.MissSIn_Okay, Constant.MissRin_Okay, 0);
        }
    }

    private void record(String eventID, String targetID, int replyState, int receiveState, int visible) {
        // Missing ids drop the outcome silently, with no record and no UI notification.
        if (eventID == null || targetID == null) {
            return;
        }
        if (checkIsReplayCall(eventID)) {
            CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissSIn, replyState, visible);
        } else {
            CallLossProxy.get().updateOrCreate(eventID, targetID, Constant.MissRin, receiveState, visible);
        }
        // Sent after every stored outcome, whichever side was written.
        MyFacade.get().sendUINotification("LossUiRefresh");
    }
}
