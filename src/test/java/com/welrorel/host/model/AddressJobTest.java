/*
 * Publishes an event at a point the map SDK cannot name and signs a second user in so that home
 * lists it. It then polls the stored entity until it is marked decoded and checks the region names
 * that the web geocoder filled in.
 */
package com.welrorel.host.model;

import static org.junit.Assert.*;

import android.widget.ListView;

import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.event.EventDriver;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AddressJobTest {
    /** An event where the map SDK names no region (乐山, far from every known place) is decoded by Baidu's web geocoder. */
    @Test
    public void eventAddressByWebGeocoder() throws Exception {
        AccessHandler server = EventDriver.start();
        LoginAns lily = AppDriver.otherUser(server, "13800000271", "Lily", Gender.FEMALE);
        // Lily publishes the event, so it shows in Tom's list. The coordinates 29.5446, 103.7703
        // are the point whose region is looked up.
        String aid = EventDriver.publish(server, lily, "Tea by the Buddha", "乐山大佛", 29.5446, 103.7703, 0).getAid();
        android.app.Activity home = AppDriver.signIn(server, "13800000270", "Tom", Gender.MALE);
        ListView list = home.findViewById(R.id.date_list);
        AppDriver.idleUntil(() -> EventDriver.rows(list) == 1, 15000);

        // A decode value of 1 is the flag polled for, and the region fields are read only after it
        // is set. Reading them earlier could catch the entity before the geocoder has filled them.
        AppDriver.idleUntil(() -> {
            GhostEventEntity e = GhostEventManager.get().findEntity(aid);
            return e != null && e.getDecode() == 1;
        }, 20000);
        GhostEventEntity event = GhostEventManager.get().findEntity(aid);
        // the web geocoder's nearest place is in 成都
        assertEquals("中国", event.getCountry());
        assertEquals("四川省", event.getProvince());
        assertEquals("成都市", event.getCity());
    }
}
