package com.welrorel.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrorel.home.HomeActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.SetPasswordReq;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

/** Job: log in by password (a known phone with a password). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class PasswordLoginJobTest {
    private static final String PHONE = "13800138031";

    @Test
    public void logInByPassword() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns other = AppDriver.otherUser(server, PHONE, "Pat", Gender.MALE);
        // The password is set through the server with the other user's token. This makes the phone
        // a known number with a password before the app is launched.
        server.SetPassword(new SetPasswordReq(other.getUid(), other.getToken(), "pass1234"));

        AppDriver.launch(null);
        Activity entry = AppDriver.follow(15000);
        tap(entry.findViewById(R.id.login_entry_btn));
        Activity input = AppDriver.follow(5000);
        ((EditText) input.findViewById(R.id.login_phone_input_edit)).setText(PHONE);
        AppDriver.idle(100);
        tap(input.findViewById(R.id.login_phone_input_confirm));
        TextView title = input.findViewById(R.id.login_phone_input_title);
        // The same activity swaps its title instead of starting a new one, so the test waits on
        // the title text.
        AppDriver.idleUntil(() -> title.getText().toString().equals("输入密码"), 10000);

        EditText password = input.findViewById(R.id.login_vc_input_edit);
        TextView tips = input.findViewById(R.id.login_phone_input_tips);
        password.setText("pass9999");
        tap(input.findViewById(R.id.login_vc_input_confirm));
        // The screen stays on the password step after a wrong password, so the same field is
        // reused below.
        AppDriver.idleUntil(() -> tips.getText().toString().equals("密码错误，请重新输入"), 10000);

        password.setText("pass1234");
        tap(input.findViewById(R.id.login_vc_input_confirm));
        Activity home = AppDriver.follow(10000);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals("Pat", PlayerProxy.get().getName());
        assertTrue(PlayerProxy.get().isPlayer());
    }

    /** A user's tap: xUtils drops a click within 300 ms of the one before. */
    private static void tap(View view) throws InterruptedException {
        // 350 ms is above the 300 ms window, so back-to-back taps are not dropped.
        Thread.sleep(350);
        assertTrue(view.performClick());
    }
}
