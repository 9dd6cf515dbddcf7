/*
 * Checks that a statistics post which fails is kept and sent later. One user publishes an event
 * and the app's user, given roses, opens it. The stat server is then made to fail while he follows
 * the event with roses, so the follow's record stays pending. With the server back, unfollowing
 * posts its own record first and then the kept follow record, which must carry the event id and
 * rose count.
 */
package com.welrorel.statistics;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import standin.AccessHandler;
import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class StatJobTest {
    /** A stat post that fails is kept, and sent again after the next post that succeeds. */
    @Test
    public void failedPostResent() throws Exception {
        // `EventDriver.start()` supplies the server handler that the publish, the rose purchase
        // and the sign-in use.
        AccessHandler server = EventDriver.start();
        LoginAns lily = AppDriver.otherUser(server, "13800000261", "Lily", Gender.FEMALE);
        String aid = EventDriver.publish(server, lily, "Coffee at Wangfujing", "王府井百货大楼", 39.9149, 116.4109, 0).getAid();
        LoginAns tom = AppDriver.otherUser(server, "13800000260", "Tom", Gender.MALE);
        // The app's user needs roses, because following the event charges a rose gift.
        EventDriver.giveRoses(server, tom, "rose_298");
        Activity home = AppDriver.signIn(server, "13800000260", "Tom", Gender.MALE);
        ListView list = home.findViewById(R.id.date_list);
        AppDriver.idleUntil(() -> EventDriver.rows(list) == 1, 15000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Activity detail = AppDriver.follow(5000);
        // The 2 s idle lets posts from opening the screen settle, so nothing is pending at the
        // start.
        AppDriver.idle(2000);
        assertNull(StatAccessor.get().getStatContent());
        // Posts are counted from here, so earlier successful posts do not affect the checks.
        int before = HttpStandIn.statPosts.size();

        // the stat server fails while the user follows the event: the follow's record is kept
        HttpStandIn.failStat = true;
        EventDriver.tap(detail.findViewById(R.id.date_detail_interest_btn_container));
        AppDriver.idle(500);
        // The rose-choice dialog is a DialogFragment tagged "rose_follow"; its views are reached
        // through its Dialog.
        Dialog roses = ((DialogFragment) ((AppCompatActivity) detail).getSupportFragmentManager().findFragmentByTag("rose_follow")).getDialog();
        EventDriver.tap(roses.findViewById(R.id.rose_follow_sel_1));
        EventDriver.tap(roses.findViewById(R.id.rose_follow_yes));
        // Pending content appearing shows the failed follow record was kept.
        AppDriver.idleUntil(() -> StatAccessor.get().getStatContent() != null, 10000);
        assertEquals(before, HttpStandIn.statPosts.size());

        // it is back: the unfollow's record goes, then the kept one
        HttpStandIn.failStat = false;
        EventDriver.tap(detail.findViewById(R.id.date_detail_interest_btn_container));
        // Exactly two new posts are expected, and pending content must clear, so the kept record
        // was sent and not kept twice.
        AppDriver.idleUntil(() -> HttpStandIn.statPosts.size() == before + 2 && StatAccessor.get().getStatContent() == null, 10000);
        // The new unfollow post comes first and the resent follow second; a swapped order fails
        // the cmd checks.
        Map<String, String> unfollow = HttpStandIn.statPosts.get(before), resent = HttpStandIn.statPosts.get(before + 1);
        assertEquals(String.valueOf(StatType.CancelFollowEvent.getValue()), unfollow.get("cmd"));
        assertEquals(String.valueOf(StatType.FollowEvent.getValue()), resent.get("cmd"));
        assertEquals(aid, resent.get("activity_id"));
        // The resent record keeps the rose count chosen in the dialog, 99.
        assertEquals("99", resent.get("rose_number"));
    }
}
