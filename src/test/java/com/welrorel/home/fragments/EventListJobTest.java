/*
 * Signs in, then has another user publish 21 events and checks how the home list orders, renders
 * and pages them. The first page holds 20 rows, and the nearest event must lead it. Its row must
 * show the place, the distance and the time left. The footer's load more brings in the 21st event,
 * the first one published.
 */
package com.welrorel.home.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.event.EventDriver;
import com.welrorel.event.model.EventTimeController;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import in.srain.cube.views.ptr.PtrFrameLayout;
import standin.AccessHandler;

/** Job: browse nearby events on the home list (empty, pull to refresh, load more). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class EventListJobTest {
    @Test
    public void browseNearbyEvents() throws Exception {
        AccessHandler server = EventDriver.start();
        Activity home = AppDriver.signIn(server, "13800000310", "Tom", Gender.MALE);
        ListView list = home.findViewById(R.id.date_list);
        AppDriver.idle(3000);
        // Three seconds of idling let the first, empty load finish.
        assertEquals("nobody has published yet", 0, EventDriver.rows(list));

        LoginAns lily = AppDriver.otherUser(server, "13800000311", "Lily", Gender.FEMALE);
        String far = EventDriver.publish(server, lily, "Walk on the Bund", "外滩", 31.24, 121.49, 0).getAid();
        // Twenty events share one place; with the one below they make 21, one more than the first
        // page holds.
        for (int i = 0; i < 19; i++) EventDriver.publish(server, lily, "Shanghai walk " + i, "外滩", 31.24, 121.49, 0);
        String near = EventDriver.publish(server, lily, "Coffee at Wangfujing", "王府井百货大楼", 39.9149, 116.4109, 5).getAid();
        // published three hours ago for a day: it ends 21 hours from now
        server.backdate(near, 3 * 3600);
        // Expected end: now plus 21 × 3600 × 1000 = 75,600,000 ms, matching the backdated start.
        long end = System.currentTimeMillis() + 21 * 3600 * 1000L;
        ((PtrFrameLayout) home.findViewById(R.id.date_list_ptr)).autoRefresh();
        AppDriver.idleUntil(() -> EventDriver.rows(list) == 20, 15000);
        assertEquals("the nearest first", near, ((HomeEventEntity) list.getAdapter().getItem(0)).getEventID());
        list.setSelection(0);
        AppDriver.idle(500);
        String texts = EventDriver.texts(list).toString();
        assertTrue(texts, texts.contains("Coffee at Wangfujing") && texts.contains("王府井百货大楼") && texts.contains("1.3km"));
        // A fresh view for row 0, so its time text is read as the adapter formats it now.
        String shown = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.date_item_time)).getText().toString();
        // Seconds still to go: 75,600 less the time the refresh and checks took.
        int left = (int) ((end - System.currentTimeMillis()) / 1000);
        EventTimeController clock = EventTimeController.get();
        // Text for an instant 3 s either side passes, allowing for the gap between the adapter's
        // clock and this one.
        assertTrue(shown, shown.equals(clock.getTheDayStringAfterSomeSeconds(left - 3))
                || shown.equals(clock.getTheDayStringAfterSomeSeconds(left + 3)));

        // the load-more footer asks for the next page: the 21st, farthest and oldest event
        AppDriver.click(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list));
        AppDriver.idleUntil(() -> EventDriver.rows(list) == 21, 15000);
        // The 21st row, index 20, is the first event published.
        assertEquals(far, ((HomeEventEntity) list.getAdapter().getItem(20)).getEventID());
    }
}
