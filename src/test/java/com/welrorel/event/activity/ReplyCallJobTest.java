/*
 * Runs the missed-call reply flow, with the app signed in as a fan and the publisher driven
 * through direct server calls. The publisher date-calls the fan, which opens the event and then a
 * ringing screen. She cancels, the ringing screen finishes, and the event shows a reply button.
 * Tapping it places a call back, which her CallSide has to receive for the same event. She
 * accepts, the peer channel offer is answered, and she passes. The pass has to succeed and close
 * the app's session screen.
 */
package com.welrorel.event.activity;

import static org.junit.Assert.*;

import android.app.Activity;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.session.CallSide;
import com.welrorel.session.DateCallSteps;
import com.welrorel.thrift.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.AccessHandler;

/** Job 3, reply call (254): the app (a fan) misses the publisher's date call, calls back from the event; she passes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ReplyCallJobTest {
    @Test
    public void missedDateCallReplyThenPassed() throws Exception {
        // the device's sounds play out (the app closes some screens when a sound ends)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        AccessHandler server = EventDriver.start();
        LoginAns lily = AppDriver.otherUser(server, "13900013102", "Lily", Gender.FEMALE);
        String aid = EventDriver.publish(server, lily, "Coffee at Wangfujing", "王府井百货大楼", 39.9149, 116.4109, 0).getAid();
        LoginAns tom = AppDriver.otherUser(server, "13900013101", "Tom", Gender.MALE);
        // The like with a zero gift is what makes the app's user a fan of the event before any
        // call.
        server.LikeActivity(new LikeActivityReq(tom.getUid(), tom.getToken(), aid, new Gift(0)));
        CallSide.signInOnline(server, "13900013101", "Tom", Gender.MALE);
        String me = tom.getUid();
        // Stands for the publisher's device; await reads the messages that device receives.
        CallSide other = new CallSide(lily.getUid());

        // Lily's date call opens her event on the app, ringing; she gives up and the event offers a reply
        long missed = server.DateCall(new DateCallReq(lily.getUid(), lily.getToken(), aid, me)).getSession_id();
        Activity detail = AppDriver.follow(10000);
        assertEquals(EventDetailActivity.class, detail.getClass());
        Activity ringing = AppDriver.follow(5000);
        AppDriver.idle(1000);
        // Cancelling is what ends the ringing screen and makes the event offer the reply button,
        // in that order, as the two waits below expect.
        server.CancelCall(new CancelCallReq(lily.getUid(), lily.getToken(), me, missed));
        AppDriver.idleUntil(ringing::isFinishing, 10000);
        AppDriver.idleUntil(() -> DateCallSteps.visible(detail.findViewById(R.id.date_detail_miss_replay)), 15000);
        EventDriver.tap(detail.findViewById(R.id.date_detail_miss_replay));
        Activity session = AppDriver.follow(5000);
        // The reply has to reach the publisher as a date call tied to the same event.
        Msg call = other.await(MType.MSG_DATE_CALL, 10000);
        assertEquals(aid, call.getAid());
        server.AcceptCall(new AcceptCallReq(lily.getUid(), lily.getToken(), me, call.getSession_id()));
        String offer = other.await(MType.MSG_PEER_CHANNEL, 10000).getPayload();
        // The answer is the offer payload with "offer" replaced by "answer", which is enough for
        // the app's side of the channel to count as connected and show the pass control.
        server.PeerChannel(new PeerChannelReq(lily.getUid(), lily.getToken(), me, call.getSession_id(), offer.replace("offer", "answer")));
        AppDriver.idleUntil(() -> DateCallSteps.visible(session.findViewById(R.id.limit_link_pass)), 15000);

        // Passing has to succeed on the server and then finish the session screen.
        assertEquals(ReturnCode.Success, server.VideoPassUser(new VideoPassUserReq(lily.getUid(), lily.getToken(), aid, me, call.getSession_id())).getRet());
        AppDriver.idleUntil(session::isFinishing, 15000);
    }
}
