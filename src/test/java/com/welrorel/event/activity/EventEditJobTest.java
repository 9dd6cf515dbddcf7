package com.welrorel.event.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;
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

import standin.AccessHandler;

/** Job: edit my published event: new description, place and added roses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class EventEditJobTest {
    @Test
    public void editMyEvent() throws Exception {
        AccessHandler server = EventDriver.start();
        LoginAns tom = AppDriver.otherUser(server, "13800000350", "Tom", Gender.MALE);
        String aid = EventDriver.publish(server, tom, "Tea at the Forbidden City", "故宫博物院", 39.9163, 116.3972, 0).getAid();
        EventDriver.giveRoses(server, tom, "rose_298");
        Activity home = AppDriver.signIn(server, "13800000350", "Tom", Gender.MALE);
        ListView homeList = home.findViewById(R.id.date_list);
        // The home list has to show exactly the one published event before row 0 is clicked;
        // clicking earlier could hit an empty list.
        AppDriver.idleUntil(() -> EventDriver.rows(homeList) == 1, 15000);
        homeList.performItemClick(homeList.getChildAt(0), 0, 0);
        // Because the signed-in user published this event, the row leads to the owner's screen,
        // which holds the edit button.
        Activity mine = AppDriver.follow(5000);
        AppDriver.idle(1500);

        EventDriver.tap(mine.findViewById(R.id.my_date_detail_edit));
        Activity edit = AppDriver.follow(5000);
        // Fails here if the edit button opens a different screen, before any field lookups could
        // throw on a missing view.
        assertEquals(EventEditActivity.class, edit.getClass());
        AppDriver.idle(1000);
        ((EditText) edit.findViewById(R.id.event_edit_description_editor)).setText("Bring an umbrella");
        ((EditText) edit.findViewById(R.id.event_edit_place_editor)).setText("天安门广场");
        ((EditText) edit.findViewById(R.id.date_edit_rose_text)).setText("99");
        // The three fields are filled as plain text before done, so the screen has to read the
        // editors' current text when done is tapped.
        EventDriver.tap(edit.findViewById(R.id.event_edit_done));
        // Server values are read only once the edit screen is finishing, so the assertions below
        // see the saved edit rather than the old values.
        AppDriver.idleUntil(edit::isFinishing, 10000);
        // Fully qualified because the name Activity already refers to the imported Android class
        // in this file.
        com.welrorel.thrift.Activity a = server.activity(aid);
        assertEquals("Bring an umbrella", a.getDesc());
        assertEquals("天安门广场", a.getPlace());
        assertEquals(99, a.getGift().getRoses());
    }
}
