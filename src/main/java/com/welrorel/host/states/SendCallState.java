/*
 * The state for an outgoing call. It stores the target uid, an event id and a call type, and
 * start() registers the call view and CallSender with them. Any incoming call or date call is
 * answered with "CallBusy". Acceptance and rejection become notifications, and the other abstract
 * hooks are empty.
 */
package com.welrorel.host.states;

import com.welrorel.coredata.MyFacade;
import com.welrorel.session.model.CallSender;
import com.welrorel.session.views.CallMainBodyVM;
import com.welrorel.thrift.Msg;

public class SendCallState extends BaseState {

    private String targetID;
    private String eventID;
    private int callType;

    public SendCallState(String targetUID, String dateID) {
        targetID = targetUID;
        eventID = dateID;
        // call type used for date calls
        callType = 253;
    }

    /**
     * Without an event id, eventID becomes the empty string rather than staying null.
     */
    public SendCallState(String targetUID, int type){
        targetID = targetUID;
        callType = type;
        eventID = "";
    }


    /**
     * Both the event id and the call type come from the caller.
     */
    public SendCallState(String targetUID, String  aid, int type){
        targetID = targetUID;
        callType = type;
        eventID = aid;
    }



    @Override
    public void start() {
        CallMainBodyVM.register(targetID);
        CallSender.register(targetID, eventID, callType);
    }

    @Override
    protected void handleCall(Msg msg) {
        MyFacade.get().sendAsyncNotification("CallBusy", msg);
    }

    @Override
    protected void handleDateCall(Msg msg) {
        MyFacade.get().sendAsyncNotification("CallBusy", msg);
    }

    /**
     * Acceptance uses sendNotification without the Msg, while rejection below passes the Msg to an
     * async notification.
     */
    @Override
    protected void handleCallAccepted(Msg msg) {
        MyFacade.get().sendNotification("CallAccepted");
    }

    @Override
    protected void handleCallRejected(Msg msg) {
        MyFacade.get().sendAsyncNotification("CallRejected", msg);
    }

    @Override
    protected void handleCallCancel(Msg msg) {

    }

    @Override
    protected void handleCallHangup(Msg msg) {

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
