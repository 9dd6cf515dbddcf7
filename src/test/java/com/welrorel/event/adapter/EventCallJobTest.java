/*
 * Checks that a date call ending in likes from both sides turns the two users into friends.
 * DateCallSteps sets up an ongoing call from the app, as the publisher, to a fan whose side is
 * driven through the server. The app's like has to reach the fan with the same session id. Her
 * like back has to produce a new-friend message, a friend entry on the app, and a friend-call
 * mediator. Her hangup then has to close the session screen.
 */
package com.welrorel.event.adapter;

import static org.junit.Assert.*;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.session.DateCallSteps;
import com.welrorel.session.model.FriendCallController;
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
        AccessHandler server = EventDriver.start();
        DateCallSteps s = DateCallSteps.start(server, "13900013001", "13900013002", 10, null);
        String tom = s.tom.getUid(), lily = s.lily.getUid();
        long sid = s.call.getSession_id();

        EventDriver.tap(s.session.findViewById(R.id.limit_link_like_frame));
        // The like message has to carry the current call's session id, not some other session.
        assertEquals(sid, s.other.await(MType.MSG_VIDEO_LIKED, 5000).getSession_id());
        server.VideoLikeUser(new VideoLikeUserReq(lily, s.lily.getToken(), s.aid, tom, sid));
        s.other.await(MType.MSG_NEW_FRIEND, 5000);
        // The friend has to show in the app's local data, not only in the server's message.
        AppDriver.idleUntil(() -> PeopleAccessor.get().checkIsFriend(lily), 10000);
        // the call goes on as a friends' call
        AppDriver.idleUntil(() -> MyFacade.get().hasMediator(FriendCallController.NAME), 5000);

        // Only her hangup is sent; the app's session screen has to finish in response.
        assertEquals(ReturnCode.Success, server.HangupCall(new HangupCallReq(lily, s.lily.getToken(), tom, sid)).getRet());
        AppDriver.idleUntil(s.session::isFinishing, 10000);
    }
}
