/*
 * Covers the owner's side of a published event with one fan. One user publishes; another is given
 * a rose pack and likes the event with a gift of 99. The app signs in as the publisher, opens the
 * event, and finds the fan's row with her name and the 99. It then hides the publisher's dates
 * from that fan and allows them again, then closes and deletes the event. Each step is confirmed
 * on the server: the count of users hidden from, then the event's state.
 */
package com.welrorel.event.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.Gift;
import com.welrorel.thrift.GetUsersHiddenFromReq;
import com.welrorel.thrift.LikeActivityReq;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** Job: my published event: its fans, hiding me from a fan and back, close and delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MyPublishedEventJobTest {
    @Test
    public void fansHideMeCloseDelete() throws Exception {
        AccessHandler server = EventDriver.start();
        LoginAns tom = AppDriver.otherUser(server, "13800000330", "Tom", Gender.MALE);
        String aid = EventDriver.publish(server, tom, "Tea at the Forbidden City", "故宫博物院", 39.9163, 116.3972, 0).getAid();
        LoginAns lily = AppDriver.otherUser(server, "13800000331", "Lily", Gender.FEMALE);
        EventDriver.giveRoses(server, lily, "rose_298");
        // The like's 99 gift is the number that has to show later in the fan row.
        server.LikeActivity(new LikeActivityReq(lily.getUid(), lily.getToken(), aid, new Gift(99)));

        Activity home = AppDriver.signIn(server, "13800000330", "Tom", Gender.MALE);
        ListView homeList = home.findViewById(R.id.date_list);
        AppDriver.idleUntil(() -> EventDriver.rows(homeList) == 1, 15000);
        homeList.performItemClick(homeList.getChildAt(0), 0, 0);
        Activity mine = AppDriver.follow(5000);
        assertEquals(MyPublishedEventActivity.class, mine.getClass());
        ListView fans = mine.findViewById(R.id.my_date_detail_fans);
        // Before the fan is scrolled to, the one listed row shows the event title. Position 1 is
        // then selected and the row's texts are read again for the fan's name and gift.
        AppDriver.idleUntil(() -> EventDriver.rows(fans) == 1, 10000);
        assertTrue(EventDriver.texts(fans).toString().contains("Tea at the Forbidden City"));
        fans.setSelection(1);
        AppDriver.idle(500);
        String texts = EventDriver.texts(fans).toString();
        assertTrue(texts, texts.contains("Lily") && texts.contains("99"));

        // hide me from Lily, then change my mind: the same choice now reads "allow" and cancels
        View options = fans.findViewById(R.id.item_fan_options);
        EventDriver.tap(options);
        EventDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "不让她看我的约会");
        // The hidden-from count goes from 0 to 1 here, then back to 0 after allowing, so both
        // directions reach the server.
        AppDriver.idleUntil(() -> hiddenFrom(server, tom) == 1, 10000);
        EventDriver.tap(options);
        EventDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "允许她看我的约会");
        AppDriver.idleUntil(() -> hiddenFrom(server, tom) == 0, 10000);

        // close, then delete
        EventDriver.tap(mine.findViewById(R.id.my_date_detail_close));
        EventDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        AppDriver.idleUntil(() -> server.activity(aid).getState() == ActivityState.CLOSED, 10000);
        EventDriver.tap(mine.findViewById(R.id.my_date_detail_remove));
        EventDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        AppDriver.idleUntil(() -> server.activity(aid).getState() == ActivityState.DELETED, 10000);
    }

    /**
     * Counts the users the given account is hidden from. It uses that account's uid with the app's
     * current token, which is valid because the app is signed in as the same user. Checked
     * exceptions from the server call are rethrown as AssertionError so the helper can run inside
     * the wait conditions' lambdas and still fail the test.
     */
    private static int hiddenFrom(AccessHandler server, LoginAns user) {
        try {
            return server.GetUsersHiddenFrom(new GetUsersHiddenFromReq(user.getUid(), PlayerProxy.get().getToken())).getUsers().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
