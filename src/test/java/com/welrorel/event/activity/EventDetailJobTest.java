/*
 * Walks through one event from the viewer's side. Lily publishes an event, and Tom is registered
 * and given roses through a paid recharge before the device signs in with Tom's number. The test
 * waits for the single event row, opens its detail and checks its texts. It follows the event with
 * 99 roses and checks the like on the server, then taps again to unfollow until the like is gone.
 * From the options sheet, report must start ReportActivity with the event id, and block must leave
 * Tom with one blocked user.
 */
package com.welrorel.event.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.welrorel.event.EventDriver;
import com.welrorel.home.activities.ReportActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.GetBlockedUsersReq;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** Job: view an event, follow it with roses, unfollow; block the publisher, report the event. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class EventDetailJobTest {
    @Test
    public void viewFollowUnfollowBlockReport() throws Exception {
        AccessHandler server = EventDriver.start();
        LoginAns lily = AppDriver.otherUser(server, "13800000321", "Lily", Gender.FEMALE);
        String aid = EventDriver.publish(server, lily, "Coffee at Wangfujing", "王府井百货大楼", 39.9149, 116.4109, 0).getAid();
        LoginAns tom = AppDriver.otherUser(server, "13800000320", "Tom", Gender.MALE);
        // The roses are given before Tom signs in on the device, so the balance is already on the
        // server when the detail screen reads it.
        EventDriver.giveRoses(server, tom, "rose_298");
        Activity home = AppDriver.signIn(server, "13800000320", "Tom", Gender.MALE);
        ListView list = home.findViewById(R.id.date_list);
        // EventDriver.rows leaves out header and footer views, so a count of 1 means only Lily's
        // event is listed.
        AppDriver.idleUntil(() -> EventDriver.rows(list) == 1, 15000);

        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity detail = AppDriver.follow(5000);
        AppDriver.idle(2000);
        String texts = AppDriver.visibleTexts(detail).toString();
        assertTrue(texts, texts.contains("Coffee at Wangfujing") && texts.contains("Come along"));

        // follow with 99 roses
        EventDriver.tap(detail.findViewById(R.id.date_detail_interest_btn_container));
        AppDriver.idle(500);
        // The rose dialog is a DialogFragment tagged "rose_follow" in the support fragment
        // manager, so the detail screen must be an AppCompatActivity.
        Dialog roses = ((DialogFragment) ((AppCompatActivity) detail).getSupportFragmentManager().findFragmentByTag("rose_follow")).getDialog();
        // The first choice is the 99-rose option checked after the server records the like.
        EventDriver.tap(roses.findViewById(R.id.rose_follow_sel_1));
        EventDriver.tap(roses.findViewById(R.id.rose_follow_yes));
        AppDriver.idleUntil(() -> server.liked(aid, tom.getUid()) != null, 10000);
        assertEquals(99, server.liked(aid, tom.getUid()).roses);

        // unfollow: the like goes
        EventDriver.tap(detail.findViewById(R.id.date_detail_interest_btn_container));
        AppDriver.idleUntil(() -> server.liked(aid, tom.getUid()) == null, 10000);

        // the sheet: report opens the report screen for this event, block blocks the publisher
        EventDriver.tap(detail.findViewById(R.id.date_detail_options));
        AppDriver.idle(1000);
        // EventDriver.click prefers a text that matches exactly and falls back to one that
        // contains it.
        EventDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "举报");
        // The report screen is read from the queue of started intents, because Robolectric does
        // not run it.
        Intent report = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(aid, report.getStringExtra("ID"));
        EventDriver.tap(detail.findViewById(R.id.date_detail_options));
        AppDriver.idle(1000);
        EventDriver.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "不看她的约会");
        AppDriver.idleUntil(() -> blocked(server, tom) == 1, 10000);
    }

    /**
     * The checked exception is rethrown as an AssertionError so the call can sit in an idleUntil
     * lambda. The token comes from the signed-in player, which is Tom after signIn.
     */
    private static int blocked(AccessHandler server, LoginAns user) {
        try {
            return server.GetBlockedUsers(new GetBlockedUsersReq(user.getUid(), PlayerProxy.get().getToken())).getUsers().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
