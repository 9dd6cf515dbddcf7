/*
 * Checks that closing an owner's event and then publishing it again creates a new event rather
 * than reopening the old one. The app signs in as the publisher and opens the event from the home
 * list. The same close button, confirmed by the dialog's 确定 choice, is used twice: first it closes
 * the event, then, once the event is closed, it republishes it. The new event id is taken from
 * MyPublishedEventVM, and the server's copy must be published with the same title and detailed
 * place while the old event stays closed.
 */
package com.welrorel.event.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** Job: close my published event, then publish it again from its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class RepublishEventJobTest {
    @Test
    public void closeAndRepublish() throws Exception {
        AccessHandler server = EventDriver.start();
        LoginAns tom = AppDriver.otherUser(server, "13800000390", "Tom", Gender.MALE);
        String aid = EventDriver.publish(server, tom, "Tea at the Forbidden City", "故宫博物院", 39.9163, 116.3972, 0).getAid();
        Activity home = AppDriver.signIn(server, "13800000390", "Tom", Gender.MALE);
        ListView homeList = home.findViewById(R.id.date_list);
        AppDriver.idleUntil(() -> EventDriver.rows(homeList) == 1, 15000);
        homeList.performItemClick(homeList.getChildAt(0), 0, 0);
        Activity mine = AppDriver.follow(5000);
        AppDriver.idle(1000);

        EventDriver.tap(mine.findViewById(R.id.my_date_detail_close));
        EventDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // The server has to report CLOSED before the second tap, so that tap acts on a closed
        // event.
        AppDriver.idleUntil(() -> server.activity(aid).getState() == ActivityState.CLOSED, 10000);
        AppDriver.idle(500);

        EventDriver.tap(mine.findViewById(R.id.my_date_detail_close));
        EventDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        // The view model's event id moving away from the old id is the sign the republish created
        // an event; its new id is what is looked up next.
        AppDriver.idleUntil(() -> !aid.equals(MyPublishedEventVM.get().getEventID()), 10000);
        com.welrorel.thrift.Activity again = server.activity(MyPublishedEventVM.get().getEventID());
        assertEquals(ActivityState.PUBLISHED, again.getState());
        assertEquals("Tea at the Forbidden City", again.getTitle());
        assertEquals("故宫博物院", again.getDetailed_place());
        // The old event is left untouched, so republishing copies the event into a new one instead
        // of changing its state.
        assertEquals(ActivityState.CLOSED, server.activity(aid).getState());
    }
}
