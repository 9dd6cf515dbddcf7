/*
 * A state that leaves every abstract call and chat hook empty except two: a date call is recorded
 * as busy through CallLossMgr with its aid and sender, and a hangup raises a UI notification
 * without the Msg.
 */
package com.welrorel.host.states;

import com.welrorel.coredata.MyFacade;
import com.welrorel.session.model.CallLossMgr;
import com.welrorel.thrift.Msg;

public class CallFriendState extends BaseState{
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
        MyFacade.get().sendUINotification("CallReceiveHangup");
    }

    /**
     * Empty override, so peer-channel data is discarded instead of being handed to the "Session"
     * channel.
     */
    @Override
    protected void handleCallLinkPeer(Msg msg) {

    }

    @Override
    protected void handleVideoLiked(Msg msg) {

    }

    @Override
    protected void handleVideoPassed(Msg msg) {

    }

    @Override
    protected void handleNewFriend(Msg msg) {

    }

    @Override
    protected void handleChatMessage(Msg msg) {

    }

    @Override
    protected void handleTyping(Msg msg) {

    }
}
