/*
 * The state while an incoming call is pending. It keeps the Msg that created it, and start()
 * registers the call view for the caller and sends "CallRStart" with that Msg. A further call or
 * date call that VideoRoom rejects as invalid is answered as busy, a cancel is forwarded, and the
 * other abstract hooks do nothing.
 */
package com.welrorel.host.states;

import com.welrorel.coredata.MyFacade;
import com.welrorel.session.model.CallLossMgr;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.views.CallMainBodyVM;
import com.welrorel.thrift.Msg;

import org.xutils.common.util.LogUtil;

public class ReceiveCallState extends BaseState {


    /**
     * The call that created this state; the handlers' own Msg parameter shadows this field, so
     * they act on the newly arrived message.
     */
    private Msg msg;

    public ReceiveCallState(Msg msg) {
        this.msg = msg;
    }

    @Override
    public void start() {
        CallMainBodyVM.register(msg.from_uid);
        MyFacade.get().sendNotification("CallRStart", msg);
    }

    @Override
    protected void handleCall(Msg msg) {
        try {
            // When checkValidate rejects the new Msg, CallLossMgr is registered before get() is
            // used, the sender is marked busy for that aid, and "CallBusy" is sent. Any exception
            // is logged and the message ignored.
            if (!VideoRoom.get().checkValidate(msg)) {
                CallLossMgr.register();
                CallLossMgr.get().handleBusy(msg.aid, msg.from_uid);
                MyFacade.get().sendAsyncNotification("CallBusy", msg);
            }
        }catch (Exception e){
            LogUtil.e("error", e);
        }


    }

    @Override
    protected void handleDateCall(Msg msg) {
        try {
            // Same busy handling as handleCall, applied to date calls.
            if (!VideoRoom.get().checkValidate(msg)) {
                CallLossMgr.register();
                CallLossMgr.get().handleBusy(msg.aid, msg.from_uid);
                MyFacade.get().sendAsyncNotification("CallBusy", msg);
            }
        }catch (Exception e){
            LogUtil.e("error", e);
        }
    }

    @Override
    protected void handleCallAccepted(Msg msg) {

    }

    @Override
    protected void handleCallRejected(Msg msg) {

    }

    @Override
    protected void handleCallCancel(Msg msg) {
        MyFacade.get().sendAsyncNotification("CallRCancel", msg);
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
