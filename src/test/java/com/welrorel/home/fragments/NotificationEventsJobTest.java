package com.welrorel.home.fragments;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.Gift;
import com.welrorel.thrift.LikeActivityReq;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;
import standin.StandIns;

/** Job: the notification tab's lists: my events, events I follow, events recommended to me. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class NotificationEventsJobTest {
    @Test
    public void myFollowedAndRecommendedEvents() throws Exception {
        AccessHandler server = EventDriver.start();
        // Tom's first login, his events and his like all happen on the server before the app signs
        // in as the same phone number.
        LoginAns tom = AppDriver.otherUser(server, "13800000370", "Tom", Gender.MALE);
        EventDriver.publish(server, tom, "Tea at the Forbidden City", "故宫博物院", 39.9163, 116.3972, 0);
        LoginAns lily = AppDriver.otherUser(server, "13800000371", "Lily", Gender.FEMALE);
        String liked = EventDriver.publish(server, lily, "Coffee at Wangfujing", "王府井百货大楼", 39.9149, 116.4109, 0).getAid();
        String recommended = EventDriver.publish(server, lily, "Kites on the square", "天安门广场", 39.9087, 116.3975, 0).getAid();
        server.LikeActivity(new LikeActivityReq(tom.getUid(), tom.getToken(), liked, new Gift(0)));
        Activity home = AppDriver.signIn(server, "13800000370", "Tom", Gender.MALE);
        // Push delivery needs the services running and Tom's push connection up, which is waited
        // for up to 10 s.
        AppDriver.appState(true, true);
        AppDriver.startServices();
        AppDriver.idleUntil(() -> StandIns.push().isConnected(PlayerUid.of()), 10000);

        // the server recommends one of Lily's events by push
        Msg msg = new Msg().setType(MType.MSG_RECOMMEND).setFrom_uid("0").setAid(recommended)
                .setSend_time(System.currentTimeMillis() * 1000).setMsg_id(System.nanoTime());
        StandIns.push().deliver(PlayerUid.of(), msg);

        // each list shows its event as published today
        String today = "发布于 " + new SimpleDateFormat("MM-dd", Locale.getDefault()).format(new Date());
        EventDriver.tap(home.findViewById(R.id.home_tab_notification));
        ListView mine = home.findViewById(R.id.my_publish_event_list);
        AppDriver.idleUntil(() -> EventDriver.texts(mine).toString().contains("Tea at the Forbidden City"), 10000);
        // The joined texts are passed as the assertion message so a failure shows what the list
        // held.
        assertTrue(EventDriver.texts(mine).toString(), EventDriver.texts(mine).contains(today));

        EventDriver.tap(home.findViewById(R.id.notification_tab_my_interested_tab));
        ListView followed = home.findViewById(R.id.my_interested_list);
        AppDriver.idleUntil(() -> EventDriver.texts(followed).toString().contains("Coffee at Wangfujing"), 10000);
        assertTrue(EventDriver.texts(followed).toString(), EventDriver.texts(followed).contains(today));
        // he follows 30 of Ann's walks on another phone: a pull shows a page of them, loading more the rest
        LoginAns ann = AppDriver.otherUser(server, "13800000372", "Ann", Gender.FEMALE);
        for (int i = 1; i <= 30; i++) {
            String walk = EventDriver.publish(server, ann, "Walk " + i, "景山公园", 39.9254, 116.3967, 0).getAid();
            // The likes use the token of the app's current session, taken from PlayerProxy.
            server.LikeActivity(new LikeActivityReq(tom.getUid(), PlayerProxy.get().getToken(), walk, new Gift(0)));
        }
        // A pull loads 20 rows. Load-more then reaches 31, which is the 30 walks plus the
        // Wangfujing coffee liked earlier.
        MyFacade.get().sendAsyncNotification("FollowEventPN");
        AppDriver.idleUntil(() -> EventDriver.rows(followed) == 20, 10000);
        MyFacade.get().sendAsyncNotification("FollowEventLM");
        AppDriver.idleUntil(() -> EventDriver.rows(followed) == 31, 10000);

        EventDriver.tap(home.findViewById(R.id.notification_tab_recommended_tab));
        ListView recommends = home.findViewById(R.id.recommended_list);
        AppDriver.idleUntil(() -> EventDriver.texts(recommends).toString().contains("Kites on the square"), 10000);
        // Only the one pushed recommendation appears.
        assertTrue(EventDriver.rows(recommends) == 1);
        assertTrue(EventDriver.texts(recommends).toString(), EventDriver.texts(recommends).contains(today));
    }

    private static final class PlayerUid {
        /**
         * The uid is read from PlayerProxy at each call, so it reflects whoever is signed in at
         * that moment.
         */
        static String of() {
            return com.welrorel.host.model.player.PlayerProxy.get().getUID();
        }
    }
}
