/*
 * Walks through a friend's screens from the friend tab. The list shows a friend made on the
 * server, and an error frame appears while the server is away and hides again when it returns. Tom
 * then opens her detail and intimacy screens, hides his dates from her, blocks her and deletes
 * her. Each server-side effect is polled for instead of being read once, and rowOf is also used by
 * the report test.
 */
package com.welrorel.home.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.GetBlockedUsersReq;
import com.welrorel.thrift.GetUsersHiddenFromReq;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.ServerMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", shadows = RegionDecoderShadow.class)
public class FriendJobTest {
    @Test
    public void friendList() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = AppDriver.otherUser(server, "13800000201", "Lily", Gender.FEMALE);
        Activity home = AppDriver.signIn(server, "13800000200", "Tom", Gender.MALE);
        String me = PlayerProxy.get().getUID(), token = PlayerProxy.get().getToken();
        // The friendship is made directly on the server after sign-in, so the list must fetch it
        // when the tab opens.
        server.befriend(me, lily.getUid());

        PeopleSteps.tap(home.findViewById(R.id.home_tab_friend));
        AppDriver.idleUntil(() -> rowOf(home, "Lily") != null, 10000);

        View error = home.findViewById(R.id.friend_list_error_frame);
        // Stopping access and pinging makes the app notice that the server is gone; starting it
        // again and pinging must clear the error frame.
        StandIns.stopAccess();
        ServerMonitor.get().sendPing();
        AppDriver.idleUntil(() -> error.getVisibility() == View.VISIBLE, 10000);
        StandIns.start();
        ServerMonitor.get().sendPing();
        AppDriver.idleUntil(() -> error.getVisibility() == View.GONE, 10000);

        PeopleSteps.tap(rowOf(home, "Lily").findViewById(R.id.friend_list_front_photo));
        Activity detail = AppDriver.follow(5000);
        assertTrue(detail instanceof FriendDetailActivity);
        AppDriver.idle(500);
        // The detail screen must show her name and the intimacy line formatted with 100.
        assertTrue(AppDriver.visibleTexts(detail).containsAll(java.util.List.of("Lily", detail.getString(R.string.friend_detail_intimacy, 100))));

        PeopleSteps.tap(detail.findViewById(R.id.friend_detail_intimacy));
        Activity intimacy = AppDriver.follow(5000);
        assertTrue(intimacy instanceof IntimacyActivity);
        assertNotNull(((android.widget.ImageView) intimacy.findViewById(R.id.intimacy_1)).getDrawable());
        PeopleSteps.tap(intimacy.findViewById(R.id.intimacy_back));
        assertTrue(intimacy.isFinishing());

        PeopleSteps.tap(detail.findViewById(R.id.friend_detail_more));
        // Menu texts depend on the friend's gender, so they are fetched from StringTool for a
        // female.
        PeopleSteps.tapInDialog(StringTool.get().getEventHideMeFrom(Gender.FEMALE.getValue()));
        AppDriver.idleUntil(() -> server.GetUsersHiddenFrom(new GetUsersHiddenFromReq(me, token)).getUsersSize() == 1, 10000);
        PeopleSteps.tap(detail.findViewById(R.id.friend_detail_more));
        PeopleSteps.tapInDialog(StringTool.get().getEventBlock(Gender.FEMALE.getValue()));
        AppDriver.idleUntil(() -> server.GetBlockedUsers(new GetBlockedUsersReq(me, token)).getUsersSize() == 1, 10000);

        PeopleSteps.tap(detail.findViewById(R.id.friend_detail_more));
        PeopleSteps.tapInDialog(detail.getString(R.string.people_detail_more_delete_friend));
        PeopleSteps.tapInDialog(detail.getString(R.string.common_yes));
        AppDriver.idleUntil(detail::isFinishing, 10000);
        AppDriver.idleUntil(() -> rowOf(home, "Lily") == null, 10000);
    }

    /**
     * Looks only at the rows the ListView has laid out, so a row scrolled out of view is not
     * found. It returns null when no row's name view matches, which callers use to wait for a row
     * to appear or to go.
     */
    static View rowOf(Activity home, String name) {
        ListView list = home.findViewById(R.id.friend_list_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.friend_list_front_name);
            if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }
}
