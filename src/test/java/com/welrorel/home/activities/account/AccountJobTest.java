/*
 * Runs one signed-in session through the my-account screen: set a password, use it to reach the
 * phone change, move the account to a new number, then log out. The account screen stays
 * underneath throughout. Each child screen is followed, filled in and waited on until it finishes.
 * The AccessHandler is then asked directly whether the change took effect. NullTextToast is
 * installed so that a toast made with null text does not throw.
 */
package com.welrorel.home.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.app.Dialog;
import android.widget.EditText;

import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.activity.entry.LoginEntryActivity;
import com.welrorel.login.model.player.PlayerKey;
import com.welrorel.thrift.CheckPhoneReq;
import com.welrorel.thrift.CheckStatusReq;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.ReturnCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** Job: my account: set a password, change the phone after the password check, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", shadows = NullTextToast.class)
public class AccountJobTest {
    /**
     * Two distinct numbers: the account starts on PHONE and ends on NEW_PHONE.
     */
    private static final String PHONE = "13800138061";
    private static final String NEW_PHONE = "13900139062";

    @Test
    public void setPasswordChangePhoneAndLogOut() throws Exception {
        AccessHandler server = AppDriver.standIns();
        Activity home = AppDriver.signIn(server, PHONE, "Ann", Gender.FEMALE);
        // As after a fresh start (MainActivity -> Launcher -> home): no login screen registered it.
        PlayerKey.remove();

        tap(home.findViewById(R.id.home_tab_setting));
        // Lets the settings tab lay out before its my-account row is looked up.
        AppDriver.idle(300);
        tap(home.findViewById(R.id.setting_myAccount));
        Activity account = AppDriver.follow(5000);
        assertEquals(MyAccountActivity.class, account.getClass());

        tap(account.findViewById(R.id.setting_my_account_change_password));
        Activity setPw = AppDriver.follow(5000);
        assertEquals(SetPWActivity.class, setPw.getClass());
        ((EditText) setPw.findViewById(R.id.set_pwd_edit)).setText("abc12345");
        tap(setPw.findViewById(R.id.set_pwd_done));
        // Waiting for the screen to finish, rather than for a fixed delay, keeps the server check
        // below from running before the request is done.
        AppDriver.idleUntil(setPw::isFinishing, 10000);
        assertTrue(server.CheckPhone(new CheckPhoneReq(PHONE, "86")).isHas_password());

        // Changing the phone first asks for the password just set; the right one leads on to
        // ChangePhoneActivity.
        tap(account.findViewById(R.id.setting_my_account_reset_phone));
        Activity byPw = AppDriver.follow(5000);
        assertEquals(ChangeInfoByPWActivity.class, byPw.getClass());
        ((EditText) byPw.findViewById(R.id.change_pw_by_pw_edit)).setText("abc12345");
        tap(byPw.findViewById(R.id.change_pw_by_pw_done));
        Activity change = AppDriver.follow(10000);
        assertEquals(ChangePhoneActivity.class, change.getClass());

        ((EditText) change.findViewById(R.id.change_phone_input)).setText(NEW_PHONE);
        AppDriver.idle(200);
        tap(change.findViewById(R.id.change_phone_input_confirm));
        // NEW_PHONE has never been sent a code, so lastCode stays null until the app's request
        // reaches the server.
        AppDriver.idleUntil(() -> server.lastCode(NEW_PHONE) != null, 10000);
        ((EditText) change.findViewById(R.id.change_phone_code_input)).setText(server.lastCode(NEW_PHONE));
        tap(change.findViewById(R.id.change_phone_code_input_confirm));
        AppDriver.idleUntil(change::isFinishing, 10000);
        assertTrue(server.CheckPhone(new CheckPhoneReq(NEW_PHONE, "86")).isRegistered());
        // The old number is released once the new one is verified.
        assertFalse(server.CheckPhone(new CheckPhoneReq(PHONE, "86")).isRegistered());

        // Read after the phone change, so this is the token that logging out must make invalid.
        String uid = PlayerProxy.get().getUID(), token = PlayerProxy.get().getToken();
        tap(account.findViewById(R.id.setting_my_account_change_log_out));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTexts(dialog.getWindow().getDecorView()).contains("退出登录"));
        tap(dialog.findViewById(R.id.dialog_blue_btn));
        Activity entry = AppDriver.follow(10000);
        assertEquals(LoginEntryActivity.class, entry.getClass());
        assertEquals(ReturnCode.AuthFailed, server.CheckStatus(new CheckStatusReq(uid, token)).getRet());
    }

    /** A user's tap: xUtils drops a click within 300 ms of the one before. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        // performClick is true only when the view has a click listener, so tapping an unwired view
        // fails the test.
        assertTrue(view.performClick());
    }
}
