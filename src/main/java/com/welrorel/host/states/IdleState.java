/*
 * The default state. An incoming call makes a ReceiveCallState current and starts it, and a date
 * call opens the event detail screen. Chat-type messages are forwarded, a rejection marks the call
 * refused, and typing payloads become typing updates.
 */
package com.welrorel.host.states;

import android.content.Intent;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.event.activity.EventDetailActivity;
import com.welrorel.thrift.Msg;
import com.melnedor.ThreadHelper;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class IdleState extends BaseState {




    @Override
    protected void handleCall(final Msg msg) {
        // The new state is installed before its start() runs, so messages arriving in between are
        // already routed to it; start() is then run through ThreadHelper rather than inline.
        StateHandler.set(new ReceiveCallState(msg));
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                StateHandler.get().start();
            }
        });
    }

    @Override
    protected void handleDateCall(final Msg msg) {
        final Intent intent = new Intent(x.app(), EventDetailActivity.class);
        // NEW_TASK is needed because the activity is launched from the application context, not
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The screen receives the whole Msg as "call", its aid as "eID" and "single" set to true.
        intent.putExtra("call", msg);
        intent.putExtra("eID", msg.getAid());
        intent.putExtra("single", true);
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                x.app().startActivity(intent);
            }
        });
    }

    @Override
    protected void handleChatMessage(final Msg msg) {
        MyFacade.get().sendAsyncNotification("MESSAGE_RECEIVE", msg);
    }

    @Override
    protected void handleCallAccepted(Msg msg) {

    }

    @Override
    protected void handleCallRejected(Msg msg) {
        // The refused call type is recorded before the rejection notification goes out.
        MessageDataProxy.get().setCallType(MessageDataProxy.RTCType.kREFUSED);
        MyFacade.get().sendAsyncNotification("CallRejected", msg);
    }

    @Override
    protected void handleCallCancel(Msg msg) {

    }

    @Override
    protected void handleVideoLiked(Msg msg) {

    }

    @Override
    protected void handleVideoPassed(Msg msg) {

    }

    @Override
    protected void handleTyping(final Msg msg) {
        String payload = msg.getPayload();
        // A typing message without a payload is logged and dropped.
        if (payload == null) {
            LogUtil.e("typing payload missing");
            return;
        }
        boolean stop = false;
        try {
            JSONObject object = new JSONObject(payload);
            // getBoolean throws JSONException when "stop" is missing or not a boolean, which drops
            // the message; a payload of {"stop":true} gives stop = true.
            stop = object.getBoolean("stop");
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
            return;
        }
        // send time is in microseconds, the proxy keeps milliseconds
        MessageDataProxy.get().receiveTypingMessage(msg.getFrom_uid(), msg.getSend_time()/1000, stop);

    }

    @Override
    protected void handleCallHangup(Msg msg) {

    }

    @Override
    protected void handleNewFriend(Msg msg) {

    }
}
