/*
 * A state in which a date call is reported busy through CallLossMgr with its aid and sender.
 * Hangup, pass and new-friend messages become async notifications carrying the Msg, and a like
 * becomes a UI notification; ordinary calls, accept, reject, cancel, chat and typing are dropped.
 */
package com.welrorel.host.states;

import com.welrorel.coredata.MyFacade;
import com.welrorel.session.model.CallLossMgr;
import com.welrorel.thrift.Msg;

public class CallEventState extends BaseState{
    @Override
    protected void handleCall(Msg msg) {

    }

    @Override
    protected void handleDateCall(Msg msg) {
        CallLossMgr.get().handleBusy(msg.aid, msg.from_uid);
    }

    @Override
    protected void handleCallAccepted(Msg msg) {

    }

    @Override
    protected void handleCallRejected(Msg msg) {

    }

    @Override
    protected void handleCallCancel(Msg msg) {

    }

    @Override
    protected void handleCallHangup(Msg msg) {
        MyFacade.get().sendAsyncNotification("CallReceiveHangup", msg);
    }

    /**
     * Overrides the base handler with an empty body, so peer-channel data never reaches the
     * "Session" channel in this state.
     */
    @Override
    protected void handleCallLinkPeer(Msg msg) {

    }

    @Override
    protected void handleVideoLiked(Msg msg) {
        MyFacade.get().sendUINotification("UiReceiveLike", msg);
    }

    @Override
    protected void handleVideoPassed(Msg msg) {
        MyFacade.get().sendAsyncNotification("CallReceivePassed", msg);
    }

    @Override
    protected void handleNewFriend(Msg msg) {
        MyFacade.get().sendAsyncNotification("CreateNewFriend", msg);
    }

    @Override
    protected void handleChatMessage(Msg msg) {

    }

    @Override
    protected void handleTyping(Msg msg) {

    }
}
