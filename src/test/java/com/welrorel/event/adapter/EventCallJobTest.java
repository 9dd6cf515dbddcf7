package com.welrorel.event.adapter;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.session.CallSide;
import com.welrorel.thrift.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

/** Job 3: the publisher (the app) date-calls a fan (raw device) from the fan list; both like, they become friends. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class EventCallJobTest {
    @Test
    public void dateCallLikeBothMakesFriends() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; org.xutils.x.Ext.setDebug(true);
        AccessHandler server = EventDriver.start();
        LoginAns tom = AppDriver.otherUser(server, "13900013001", "Tom", Gender.MALE);
        String aid = EventDriver.publish(server, tom, "Tea at the Forbidden City", "故宫博物院", 39.9163, 116.3972, 0).getAid();
        LoginAns lily = AppDriver.otherUser(server, "13900013002", "Lily", Gender.FEMALE);
        EventDriver.giveRoses(server, lily, "rose_30");
        server.LikeActivity(new LikeActivityReq(lily.getUid(), lily.getToken(), aid, new Gift(10)));
        Activity home = CallSide.signInOnline(server, "13900013001", "Tom", Gender.MALE);
        ListView homeList = home.findViewById(R.id.date_list);
        AppDriver.idleUntil(() -> EventDriver.rows(homeList) == 1, 15000);
        homeList.performItemClick(homeList.getChildAt(0), 0, 0);
        Activity mine = AppDriver.follow(5000);
        ListView fans = mine.findViewById(R.id.my_date_detail_fans);
        AppDriver.idleUntil(() -> EventDriver.rows(fans) == 1, 10000);
        fans.setSelection(1);
        AppDriver.idle(500);
        CallSide other = new CallSide(lily.getUid());

        EventDriver.tap(fans.findViewById(R.id.item_fan_call));
        Activity session = AppDriver.follow(5000);
        Msg call = other.await(MType.MSG_DATE_CALL, 10000);
        assertEquals(aid, call.getAid());
        assertEquals(ReturnCode.Success, server.AcceptCall(new AcceptCallReq(lily.getUid(), lily.getToken(), tom.getUid(), call.getSession_id())).getRet());
        String offer = other.await(MType.MSG_PEER_CHANNEL, 10000).getPayload();
        server.PeerChannel(new PeerChannelReq(lily.getUid(), lily.getToken(), tom.getUid(), call.getSession_id(), offer.replace("offer", "answer")));
        AppDriver.idleUntil(() -> visible(session.findViewById(R.id.limit_link_like_frame)), 15000);

        EventDriver.tap(session.findViewById(R.id.limit_link_like_frame));
        assertEquals(call.getSession_id(), other.await(MType.MSG_VIDEO_LIKED, 5000).getSession_id());
        server.VideoLikeUser(new VideoLikeUserReq(lily.getUid(), lily.getToken(), aid, tom.getUid(), call.getSession_id()));
        other.await(MType.MSG_NEW_FRIEND, 5000);
        AppDriver.idleUntil(() -> PeopleAccessor.get().checkIsFriend(lily.getUid()), 10000);

        assertEquals(ReturnCode.Success, server.HangupCall(new HangupCallReq(lily.getUid(), lily.getToken(), tom.getUid(), call.getSession_id())).getRet());
        AppDriver.idleUntil(session::isFinishing, 10000);
    }

    private static boolean visible(View v) {
        return v != null && v.isShown();
    }
}
