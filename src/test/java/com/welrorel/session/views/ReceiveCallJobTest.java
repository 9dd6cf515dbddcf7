/*
 * Covers an incoming video call: a friend calls through the server, and the app must show the
 * ringing screen with the caller's name. While it rings, a second friend's call must be answered
 * busy. The app then accepts, the offer is answered, and the call connects. When the first caller
 * hangs up through the server, the screen must close.
 */
package com.welrorel.session.views;

import static org.junit.Assert.*;

import android.app.Activity;

import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.session.CallSide;
import com.welrorel.coredata.MyFacade;
import com.welrorel.session.model.CallSender;
import com.welrorel.session.model.receiver.CallWaiter;
import com.welrorel.thrift.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

/** Job 2: a friend (raw device) calls the app; the app a second caller meanwhile gets busy; the app accepts, the friend hangs up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ReceiveCallJobTest {
    @Test
    public void receiveCallAcceptBusyAndHangup() throws Exception {
        // Both callers and the app's user are made, and befriended, through this handler.
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = AppDriver.otherUser(server, "13900012002", "Lily", Gender.FEMALE);
        LoginAns ann = AppDriver.otherUser(server, "13900012003", "Ann", Gender.FEMALE);
        String me = AppDriver.otherUser(server, "13900012001", "Tom", Gender.MALE).getUid();
        server.befriend(me, lily.getUid());
        server.befriend(me, ann.getUid());
        CallSide.signInOnline(server, "13900012001", "Tom", Gender.MALE);
        CallSide other = new CallSide(lily.getUid());

        // The first caller places a video call (`true`); its session id is what the accept and
        // hang-up below must quote.
        long sid = server.Call(new CallReq(lily.getUid(), lily.getToken(), me, true)).getSession_id();
        // The incoming call opens the session screen; up to 10 s is allowed for the push to reach
        // the app.
        Activity session = AppDriver.follow(10000);
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(session).contains("Lily"), 5000);
        // The CallWaiter mediator must be registered before the second call, or the busy reply
        // could not come from it.
        AppDriver.idleUntil(() -> MyFacade.get().hasMediator(CallWaiter.NAME), 5000);
        assertTrue(AppDriver.visibleTexts(session).contains("接听"));
        // a second caller while this one rings is answered busy
        CallSide third = new CallSide(ann.getUid());
        // This second call is audio-only (`false`) and arrives while the first still rings.
        server.Call(new CallReq(ann.getUid(), ann.getToken(), me, false));
        // The busy answer comes back as a MSG_REJECT_CALL whose payload is CallSender.Busy.
        assertEquals(CallSender.Busy, third.await(MType.MSG_REJECT_CALL, 5000).getPayload());
        // This button accepts the ringing call: the caller then gets MSG_ACCEPT_CALL for the same
        // sid.
        AppDriver.click(session.findViewById(R.id.call_video_retry));
        assertEquals(sid, other.await(MType.MSG_ACCEPT_CALL, 5000).getSession_id());
        assertEquals("offer 11", other.await(MType.MSG_PEER_CHANNEL, 10000).getPayload());
        // The answer must quote the same sid for the connection to complete.
        server.PeerChannel(new PeerChannelReq(lily.getUid(), lily.getToken(), me, sid, "answer 11"));
        AppDriver.idleUntil(() -> session.findViewById(R.id.friend_link_hangup) != null, 10000);


        // The hang-up comes from the caller's side through the server, and the app must close its
        // screen in response.
        assertEquals(ReturnCode.Success, server.HangupCall(new HangupCallReq(lily.getUid(), lily.getToken(), me, sid)).getRet());
        AppDriver.idleUntil(session::isFinishing, 5000);
    }
}
