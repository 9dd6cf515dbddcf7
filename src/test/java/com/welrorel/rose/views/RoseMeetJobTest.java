/*
 * Runs the meet flow end to end: the app's user publishes a 10-rose event and the other user likes
 * it with 6 roses. Both start with 30 coins. The app opens its own event's fan list, starts the
 * radar, and finds the fan whose position the server has. It then sends a meet request, which the
 * fan accepts through the server. The test then checks both balances against the payment made at
 * the meet.
 */
package com.welrorel.rose.views;

import static org.junit.Assert.*;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.session.CallSide;
import com.welrorel.thrift.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

/** Job 5: the publisher (the app) meets a fan nearby (raw device): radar, request, the fan accepts, both pay. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class RoseMeetJobTest {
    @Test
    public void meetNearbyFanAccepts() throws Exception {
        // `EventDriver.start()` supplies the server handler that every later request and balance
        // query goes through.
        AccessHandler server = EventDriver.start();
        LoginAns tom = AppDriver.otherUser(server, "13900015001", "Tom", Gender.MALE);
        // The last argument, 10, is the rose count the accepted meet later carries in its MSG_MEET
        // gift.
        String aid = EventDriver.publish(server, tom, "Tea at the Forbidden City", "故宫博物院", EventDriver.LAT, EventDriver.LNG, 10).getAid();
        EventDriver.giveRoses(server, tom, "rose_30");
        LoginAns lily = AppDriver.otherUser(server, "13900015002", "Lily", Gender.FEMALE);
        EventDriver.giveRoses(server, lily, "rose_30");
        // The like is sent with a 6-rose gift, but it is not charged yet: the app's user must
        // still have 30 coins on sign-in, and the fan's coins drop only at the meet.
        server.LikeActivity(new LikeActivityReq(lily.getUid(), lily.getToken(), aid, new Gift(6)));
        FragmentActivity home = (FragmentActivity) CallSide.signInOnline(server, "13900015001", "Tom", Gender.MALE);
        // This waits for both the 30 coins and a non-zero latitude, since the radar search needs
        // the app's own position.
        AppDriver.idleUntil(() -> PlayerProxy.get().getCoinsNumber() == 30 && PlayerProxy.get().getLatitude() != 0, 10000);
        ListView homeList = home.findViewById(R.id.date_list);
        // Only one event exists, so exactly one row is expected before row 0 is clicked.
        AppDriver.idleUntil(() -> EventDriver.rows(homeList) == 1, 15000);
        homeList.performItemClick(homeList.getChildAt(0), 0, 0);
        FragmentActivity mine = (FragmentActivity) AppDriver.follow(5000);
        ListView fans = mine.findViewById(R.id.my_date_detail_fans);
        // The fan list must show the one fan who liked the event before the meet button is used.
        AppDriver.idleUntil(() -> EventDriver.rows(fans) == 1, 10000);
        CallSide other = new CallSide(lily.getUid());

        // Lily's radar is on next to the place; Tom's finds her
        server.BroadcastForMeet(new BroadcastForMeetReq(lily.getUid(), lily.getToken(), aid, EventDriver.LNG + 0.001, EventDriver.LAT));
        EventDriver.tap(mine.findViewById(R.id.my_event_detail_meet));
        AppDriver.idleUntil(() -> mine.getSupportFragmentManager().findFragmentByTag("match") != null, 5000);
        // Dialog views are not part of the activity's view tree, so lookups go through the dialog
        // window's decor view.
        View radar = ((DialogFragment) mine.getSupportFragmentManager().findFragmentByTag("match")).getDialog().getWindow().getDecorView();
        // The radar result photo appears only once the fan is found, which can take up to 15 s.
        AppDriver.idleUntil(() -> radar.findViewById(R.id.rose_meet_photo) != null, 15000);
        EventDriver.tap(radar.findViewById(R.id.rose_meet_photo));
        // The request pushed to the fan must name this event; its meet id is what the acceptance
        // below must quote.
        Msg request = other.await(MType.MSG_MEET_REQUEST, 5000);
        assertEquals(aid, request.getAid());

        // The final `true` accepts the meet, and the server must answer Success.
        assertEquals(ReturnCode.Success, server.RespondMeet(new RespondMeetReq(lily.getUid(), lily.getToken(), tom.getUid(), aid, request.getMeet_id(), true)).getRet());
        // The MSG_MEET gift carries the event's 10 roses, the price set when it was published.
        assertEquals(10, other.await(MType.MSG_MEET, 5000).getGift().getRoses());
        AppDriver.idleUntil(() -> mine.getSupportFragmentManager().findFragmentByTag("meet_success") != null, 10000);
        // each paid at the meet, from coins to the other's earnings: Tom his 10-rose gift, Lily the 6 roses of her like
        GetBalanceAns tomBalance = server.GetBalance(new GetBalanceReq(tom.getUid(), PlayerProxy.get().getToken()));
        GetBalanceAns hers = server.GetBalance(new GetBalanceReq(lily.getUid(), lily.getToken()));
        // Worked numbers: the app's user goes 30 − 10 = 20 coins and earns the fan's 6; the fan
        // goes 30 − 6 = 24 coins and earns 10.
        assertEquals(20, tomBalance.getCoins());
        assertEquals(6, tomBalance.getCredit());
        assertEquals(24, hers.getCoins());
        assertEquals(10, hers.getCredit());
    }
}
