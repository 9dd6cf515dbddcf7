package com.welrorel.home.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.Screens;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ReportJobTest {
    /** A friend reported from her profile (Done does nothing until a reason is chosen), then her event. */
    @Test
    public void reportUserAndEvent() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = AppDriver.otherUser(server, "13800000221", "Lily", Gender.FEMALE);
        Activity home = AppDriver.signIn(server, "13800000220", "Tom", Gender.MALE);
        String me = PlayerProxy.get().getUID();
        server.befriend(me, lily.getUid());
        PeopleSteps.tap(home.findViewById(R.id.home_tab_friend));
        AppDriver.idleUntil(() -> FriendJobTest.rowOf(home, "Lily") != null, 10000);
        PeopleSteps.tap(FriendJobTest.rowOf(home, "Lily").findViewById(R.id.friend_list_front_photo));
        Activity detail = AppDriver.follow(5000);
        PeopleSteps.tap(detail.findViewById(R.id.friend_detail_more));
        PeopleSteps.tapInDialog(detail.getString(R.string.people_detail_more_report_friend));
        Activity report = AppDriver.follow(5000);
        assertTrue(report instanceof ReportActivity);

        TextView done = report.findViewById(R.id.report_done);
        // Done is disabled, yet the tap still reaches a listener, since tap asserts that; nothing
        // may be sent and the screen must stay open.
        assertFalse(done.isEnabled());
        PeopleSteps.tap(done);
        // A second of idling gives any send time to land before the empty report list is checked.
        AppDriver.idle(1000);
        assertTrue(server.reports.isEmpty());
        assertFalse(report.isFinishing());

        PeopleSteps.tap(report.findViewById(R.id.report_content_layout_2));
        assertTrue(done.isEnabled());
        PeopleSteps.tap(done);
        Activity thanks = AppDriver.follow(5000);
        assertTrue(thanks instanceof ReportDoneActivity);
        // The expected reason is whatever the second option's text reads, so the check holds for
        // any wording.
        String reason = ((TextView) report.findViewById(R.id.report_content_text_2)).getText().toString();
        assertEquals(java.util.List.of(me + " user " + lily.getUid() + ": " + reason), server.reports);
        PeopleSteps.tap(thanks.findViewById(R.id.report_done));
        // The thanks screen's Done closes the report screen too.
        assertTrue(thanks.isFinishing() && report.isFinishing());

        com.welrorel.thrift.Activity event = EventDriver.publish(server, lily, "Tea at noon", "天安门广场", EventDriver.LAT, EventDriver.LNG, 0);
        // IS_USER set to false, with the event's aid as ID, opens the form for an event instead of
        // a user.
        Activity eventReport = Screens.open(Screens.intent(ReportActivity.class, "IS_USER", false, "ID", event.getAid()));
        PeopleSteps.tap(eventReport.findViewById(R.id.report_content_layout_1));
        PeopleSteps.tap(eventReport.findViewById(R.id.report_done));
        AppDriver.follow(5000);
        reason = ((TextView) eventReport.findViewById(R.id.report_content_text_1)).getText().toString();
        // Records are appended in order, so the event report is the second entry.
        assertEquals(me + " activity " + event.getAid() + ": " + reason, server.reports.get(1));
    }
}
