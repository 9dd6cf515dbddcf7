/*
 * Publishes an event from the home screen and checks what the server stored. EventDriver.start
 * fixes the device at a known location with the app in the foreground. The test then opens the
 * create screen and checks that an empty title and a 31-character title are each refused with a
 * dialog. It fills the title, picks a place from the inline search list, adds a description and
 * sets the time wheel to tomorrow at 20:00. After publishing, it follows the app to the
 * published-event screen and reads the stored activity by its eID extra.
 */
package com.welrorel.event.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.EditText;
import android.widget.ListView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.thrift.Gender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import standin.AccessHandler;

/** Job: create and publish an event from the home screen (title empty / too long refused). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class CreateEventJobTest {
    @Test
    public void createAndPublish() throws Exception {
        AccessHandler server = EventDriver.start();
        Activity home = AppDriver.signIn(server, "13800000340", "Tom", Gender.MALE);
        AppDriver.idle(2000);
        // EventDriver.tap waits 350 ms before clicking, so the click is not dropped as too soon
        // after the last one.
        EventDriver.tap(home.findViewById(R.id.home_add_date));
        Activity create = AppDriver.follow(5000);
        assertEquals(CreateEventActivity.class, create.getClass());
        AppDriver.idle(1500);

        // an empty title is refused, so is one over the limit
        EventDriver.tap(create.findViewById(R.id.create_date_publish));
        AppDriver.idle(500);
        assertTrue(AppDriver.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("约会标题不能为空"));
        ShadowDialog.getLatestDialog().dismiss();
        EditText title = create.findViewById(R.id.create_event_title);
        // The title is thirty characters plus one more, 31 in all, and must be refused.
        title.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一");
        EventDriver.tap(create.findViewById(R.id.create_date_publish));
        AppDriver.idle(500);
        assertTrue(AppDriver.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("约会标题超出字数限制"));
        ShadowDialog.getLatestDialog().dismiss();

        // a title, a place picked from the inline search list, a description
        title.setText("Tea at Wangfujing");
        EditText place = create.findViewById(R.id.create_event_place_edit);
        place.requestFocus();
        place.setText("王府井");
        ListView places = create.findViewById(R.id.location_search_list_view);
        // The search list fills after the place text changes; the test waits up to 10 s for it to
        // be visible and non-empty before clicking its first row.
        AppDriver.idleUntil(() -> places.getVisibility() == android.view.View.VISIBLE && places.getCount() > 0, 10000);
        places.performItemClick(places.getChildAt(0), 0, 0);
        ((EditText) create.findViewById(R.id.create_event_desc_edit)).setText("A pot of jasmine");
        // the time picker opens on tomorrow; the wheel is turned to 20:00
        EventDriver.tap(create.findViewById(R.id.config_date_period_layout));
        // The dialog's custom view holds the wheels in its first child: the day wheel at index 0
        // and the hour wheel at index 1.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
        NumberPicker day = (NumberPicker) wheels.getChildAt(0), hour = (NumberPicker) wheels.getChildAt(1);
        assertEquals("明天", day.getDisplayedValues()[day.getValue()]);
        // Setting value 20 must display "20:00", so the hour wheel's index equals the hour.
        hour.setValue(20);
        assertEquals("20:00", hour.getDisplayedValues()[hour.getValue()]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, 1);
        at.set(Calendar.HOUR_OF_DAY, 20);
        at.set(Calendar.MINUTE, 0);
        at.set(Calendar.SECOND, 0);
        // The expected value is the number of seconds from now to tomorrow at 20:00:00. For
        // example, at 10:00 today it is 34 h, which is 122400 s.
        long expected = (at.getTimeInMillis() - System.currentTimeMillis()) / 1000;
        EventDriver.tap(create.findViewById(R.id.create_date_publish));

        Activity mine = AppDriver.follow(20000);
        assertEquals(MyPublishedEventActivity.class, mine.getClass());
        // The eID extra of the screen the app opened is the id of the stored activity.
        com.welrorel.thrift.Activity a = server.activity(mine.getIntent().getStringExtra("eID"));
        assertEquals("Tea at Wangfujing", a.getTitle());
        assertEquals("A pot of jasmine", a.getDesc());
        // The detailed place and latitude come from the first search result for 王府井.
        assertEquals("北京市东城区王府井大街255号", a.getDetailed_place());
        assertEquals(39.9149, a.getPlace_latitude(), 1e-6);
        assertTrue(a.getCover().length() > 0);
        // The 60 s tolerance absorbs the time between computing the expected value and publishing,
        // and the milliseconds left unset on the calendar.
        assertEquals(expected, a.getDuration(), 60);
    }
}
