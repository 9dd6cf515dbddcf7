/*
 * Takes a date call from publishing an event to a connected event call screen, and returns every
 * value a later test needs. The published event is liked by a fan, the app's user signs in online,
 * and he opens his event's fan list and calls the fan. The fan's side then accepts over the server
 * and answers the app's peer-channel offer. Each step waits on the one before, so the order cannot
 * change.
 */
package com.welrorel.session;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.thrift.*;

import standin.AccessHandler;

/** A date call from the app (Tom, the publisher) to a fan of his event (Lily, a raw device), up to the event call screen. */
public final class DateCallSteps {
    /**
     * The fields are filled only by `start` and read by the caller afterwards.
     */
    public LoginAns tom, lily;
    public String aid;
    public Msg call;
    public Activity session;
    /**
     * This receives every message the server pushes to the fan's uid; it is created before the
     * call so that no push is missed.
     */
    public CallSide other;

    /** Lily likes Tom's event with likeRoses; Tom (with tomItem recharged, or null) calls her from his fan list; she accepts. */
    public static DateCallSteps start(AccessHandler server, String tomPhone, String lilyPhone, int likeRoses, String tomItem) throws Exception {
        // Each call to `start` builds a fresh instance, so two calls share nothing.
        DateCallSteps s = new DateCallSteps();
        s.tom = AppDriver.otherUser(server, tomPhone, "Tom", Gender.MALE);
        // The event is published with a price of 0, unlike the meet test's 10.
        s.aid = EventDriver.publish(server, s.tom, "Tea at the Forbidden City", "故宫博物院", 39.9163, 116.3972, 0).getAid();
        // A null item skips the recharge, so the app's user starts without roses.
        if (tomItem != null) EventDriver.giveRoses(server, s.tom, tomItem);
        s.lily = AppDriver.otherUser(server, lilyPhone, "Lily", Gender.FEMALE);
        EventDriver.giveRoses(server, s.lily, "rose_30");
        // likeRoses becomes the gift on the fan's like; a caller can pass 0.
        server.LikeActivity(new LikeActivityReq(s.lily.getUid(), s.lily.getToken(), s.aid, new Gift(likeRoses)));
        Activity home = CallSide.signInOnline(server, tomPhone, "Tom", Gender.MALE);
        ListView homeList = home.findViewById(R.id.date_list);
        // Up to 15 s is allowed for the single event row before row 0 is clicked.
        AppDriver.idleUntil(() -> EventDriver.rows(homeList) == 1, 15000);
        homeList.performItemClick(homeList.getChildAt(0), 0, 0);
        Activity mine = AppDriver.follow(5000);
        ListView fans = mine.findViewById(R.id.my_date_detail_fans);
        AppDriver.idleUntil(() -> EventDriver.rows(fans) == 1, 10000);
        // The list is moved to position 1 and given 500 ms before its call button is looked up
        // among the laid-out rows.
        fans.setSelection(1);
        AppDriver.idle(500);
        s.other = new CallSide(s.lily.getUid());

        // `findViewById` on the ListView returns the first laid-out row's call button, which is
        // the single fan's.
        EventDriver.tap(fans.findViewById(R.id.item_fan_call));
        s.session = AppDriver.follow(5000);
        s.call = s.other.await(MType.MSG_DATE_CALL, 10000);
        assertEquals(s.aid, s.call.getAid());
        // The fan accepts with the session id taken from the pushed MSG_DATE_CALL.
        server.AcceptCall(new AcceptCallReq(s.lily.getUid(), s.lily.getToken(), s.tom.getUid(), s.call.getSession_id()));
        String offer = s.other.await(MType.MSG_PEER_CHANNEL, 10000).getPayload();
        // The fan answers by reusing the offer text with "offer" replaced: "offer 11" becomes
        // "answer 11".
        server.PeerChannel(new PeerChannelReq(s.lily.getUid(), s.lily.getToken(), s.tom.getUid(), s.call.getSession_id(), offer.replace("offer", "answer")));
        // The call counts as connected once the like frame is shown on the session screen.
        AppDriver.idleUntil(() -> visible(s.session.findViewById(R.id.limit_link_like_frame)), 15000);
        return s;
    }

    public static boolean visible(View v) {
        // `isShown` also needs every ancestor to be visible and attached; null counts as not
        // visible.
        return v != null && v.isShown();
    }
}
