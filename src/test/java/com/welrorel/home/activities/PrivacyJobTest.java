/*
 * Releases a blocked user and a user Tom's dates are hidden from, each through its own privacy
 * screen. Both relations are set on the server right after sign-in. On each screen letGo removes
 * the user in edit mode, Done closes the screen, and the server is polled until its list is empty.
 * The blocked screen also checks that Back asks first and that Cancel keeps the screen open.
 */
package com.welrorel.home.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.BlockUserReq;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.GetBlockedUsersReq;
import com.welrorel.thrift.GetUsersHiddenFromReq;
import com.welrorel.thrift.HideMeReq;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class PrivacyJobTest {
    /** Settings > more > privacy: a blocked user and a user my dates are hidden from are listed and let go. */
    @Test
    public void blockedAndHiddenFromLists() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = AppDriver.otherUser(server, "13800000231", "Lily", Gender.FEMALE);
        LoginAns ann = AppDriver.otherUser(server, "13800000232", "Ann", Gender.FEMALE);
        Activity home = AppDriver.signIn(server, "13800000230", "Tom", Gender.MALE);
        String me = PlayerProxy.get().getUID(), token = PlayerProxy.get().getToken();
        server.BlockUser(new BlockUserReq(me, token, lily.getUid()));
        server.HideMe(new HideMeReq(me, token, ann.getUid()));

        PeopleSteps.tap(home.findViewById(R.id.home_tab_setting));
        // The setting tab's pages repeat ids, so the setting_more view that is actually shown is
        // the one picked.
        PeopleSteps.tap(PeopleSteps.shown(home.getWindow().getDecorView(), R.id.setting_more));
        Activity more = AppDriver.follow(5000);
        PeopleSteps.tap(more.findViewById(R.id.setting_my_privacy));
        Activity privacy = AppDriver.follow(5000);

        PeopleSteps.tap(privacy.findViewById(R.id.privacy_apply_for_visit));
        Activity blocked = AppDriver.follow(5000);
        letGo(blocked, R.id.setting_privacy_blocked_grid, "Lily");
        PeopleSteps.tap(blocked.findViewById(R.id.blocked_users_back));
        // Back raises a dialog here, and Cancel must leave the screen open.
        PeopleSteps.tapInDialog(blocked.getString(R.string.common_cancel));
        assertFalse(blocked.isFinishing());
        PeopleSteps.tap(blocked.findViewById(R.id.setting_privacy_blocked_done));
        AppDriver.idleUntil(blocked::isFinishing, 10000);
        // the unblock is sent on its own thread with no listener: the closed screen doesn't mean the server has it
        AppDriver.idleUntil(() -> server.GetBlockedUsers(new GetBlockedUsersReq(me, token)).getUsersSize() == 0, 10000);
        // The local blocked-user list must drop her as well as the server's.
        assertFalse(BlockedUserManager.get().checkAlreadyBlocked(lily.getUid()));

        PeopleSteps.tap(privacy.findViewById(R.id.privacy_hidden_me_from));
        Activity hidden = AppDriver.follow(5000);
        letGo(hidden, R.id.setting_privacy_users_hidden_from_grid, "Ann");
        PeopleSteps.tap(hidden.findViewById(R.id.setting_privacy_users_hidden_from_done));
        AppDriver.idleUntil(hidden::isFinishing, 10000);
        // The hidden-from screen has no Back prompt step; Done alone sends the change, which is
        // then polled for on the server.
        AppDriver.idleUntil(() -> server.GetUsersHiddenFrom(new GetUsersHiddenFromReq(me, token)).getUsersSize() == 0, 10000);
    }

    /** Waits for the one user in the grid, turns on editing (the last cell) and removes the user. */
    private static void letGo(Activity screen, int gridId, String name) {
        GridView grid = screen.findViewById(gridId);
        AppDriver.idleUntil(() -> PeopleSteps.withText(grid, name) != null, 10000);
        // Two cells means one user plus the trailing edit cell; a second user would shift the edit
        // cell and break the clicks below.
        assertEquals(2, grid.getChildCount());
        // Clicking position 1, the edit cell, must show the delete mark on the user's cell.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        AppDriver.idle(100);
        View del = grid.getChildAt(0).findViewById(R.id.setting_privacy_item_del);
        assertTrue(del.isShown());
        PeopleSteps.tap(del);
        AppDriver.idle(100);
        // After the delete, no visible text in the grid matches the name.
        assertNull(PeopleSteps.withText(grid, name));
    }
}
