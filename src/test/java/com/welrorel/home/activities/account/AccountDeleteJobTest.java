/*
 * Signs a user in, deletes the account from the my-account screen, then signs in again with the
 * same phone and checks that the deletion was withdrawn. The uid and token read right after
 * sign-in are kept to query the AccessHandler directly. The old token must be refused once the app
 * is back at the login entry, and the uid must come back unchanged after the second login.
 */
package com.welrorel.home.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.welrorel.home.HomeActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.activity.entry.LoginEntryActivity;
import com.welrorel.thrift.CheckStatusReq;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.GetUserInfoReq;
import com.welrorel.thrift.ReturnCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** Job: delete my account (deferred) from my account; logging in again before it is due cancels it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class AccountDeleteJobTest {
    private static final String PHONE = "13800138081";

    @Test
    public void deleteAccountThenLoginCancelsIt() throws Exception {
        AccessHandler server = AppDriver.standIns();
        Activity home = AppDriver.signIn(server, PHONE, "Dan", Gender.MALE);
        // Read while signed in; the later checks against the server and PlayerProxy compare with
        // these values.
        String uid = PlayerProxy.get().getUID(), token = PlayerProxy.get().getToken();
        tap(home.findViewById(R.id.home_tab_setting));
        // Gives the settings tab time to lay out before its my-account row is looked up.
        AppDriver.idle(300);
        tap(home.findViewById(R.id.setting_myAccount));
        Activity account = AppDriver.follow(5000);
        assertEquals(MyAccountActivity.class, account.getClass());

        tap(account.findViewById(R.id.setting_my_account_change_delete_account));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTexts(dialog.getWindow().getDecorView()).contains("确定要注销账号吗？"));
        tap(dialog.findViewById(R.id.dialog_blue_btn));
        Activity entry = AppDriver.follow(10000);
        assertEquals(LoginEntryActivity.class, entry.getClass());
        // The token of the deleted session is now refused by the server.
        assertEquals(ReturnCode.AuthFailed, server.CheckStatus(new CheckStatusReq(uid, token)).getRet());

        // The code last sent to this phone, set during signIn; the wait below ends only when a
        // different code arrives, so a stale code is never typed.
        String before = server.lastCode(PHONE);
        tap(entry.findViewById(R.id.login_entry_btn));
        Activity input = AppDriver.follow(5000);
        ((EditText) input.findViewById(R.id.login_phone_input_edit)).setText(PHONE);
        AppDriver.idle(100);
        tap(input.findViewById(R.id.login_phone_input_confirm));
        AppDriver.idleUntil(() -> !before.equals(server.lastCode(PHONE)), 10000);
        ((EditText) input.findViewById(R.id.login_vc_input_edit)).setText(server.lastCode(PHONE));
        tap(input.findViewById(R.id.login_vc_input_confirm));
        assertEquals(HomeActivity.class, AppDriver.follow(10000).getClass());
        assertEquals(uid, PlayerProxy.get().getUID());
        // The second login flags the pending deletion as cancelled, and the profile keeps its
        // nickname.
        assertTrue(PlayerProxy.get().getDelAccountCancel());
        assertEquals("Dan", server.GetUserInfo(new GetUserInfoReq(uid)).getUserinfo().getNickname());
    }

    /** A user's tap: xUtils drops a click within 300 ms of the one before. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        // performClick returns true only when a click listener is attached, so a row wired to
        // nothing fails here.
        assertTrue(view.performClick());
    }
}
