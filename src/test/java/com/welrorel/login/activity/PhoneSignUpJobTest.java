/*
 * Signs up a new number from the entry through the code step to the profile screen. On the way it
 * checks the phone input's behaviour: the empty field, the number formatting, the sent-code tip, a
 * wrong code and the voice-code fallback. Codes are read back from the server with lastCode after
 * each send, and the final correct code opens SetPlayerDataActivity.
 */
package com.welrorel.login.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

/** Job: sign up by phone (a new number) from the login entry, up to the profile screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class PhoneSignUpJobTest {
    private static final String PHONE = "13800138011";

    @Test
    public void signUpByPhoneWithSmsAndVoiceCode() throws Exception {
        AccessHandler server = AppDriver.standIns();
        AppDriver.launch(null);
        Activity entry = AppDriver.follow(15000);
        tap(entry.findViewById(R.id.login_entry_btn));
        Activity input = AppDriver.follow(5000);
        assertEquals(PhoneInputActivity.class, input.getClass());
        assertEquals("+86", ((TextView) input.findViewById(R.id.login_phone_input_code)).getText().toString());
        TextView tips = input.findViewById(R.id.login_phone_input_tips);

        // An empty field sends nothing.
        tap(input.findViewById(R.id.login_phone_input_confirm));
        AppDriver.idle(500);
        // After a short idle, a null from lastCode shows that no code request reached the server.
        assertNull(server.lastCode(PHONE));

        EditText phone = input.findViewById(R.id.login_phone_input_edit);
        phone.setText(PHONE);
        AppDriver.idle(100);
        // The field formats the 11 digits as 3-4-4 with dashes, and the tips quote that formatted
        // form.
        assertEquals("138-0013-8011", phone.getText().toString());
        tap(input.findViewById(R.id.login_phone_input_confirm));
        AppDriver.idleUntil(() -> server.lastCode(PHONE) != null, 10000);
        AppDriver.idleUntil(() -> tips.getText().toString().contains("138-0013-8011"), 5000);
        assertTrue(tips.getText().toString(), tips.getText().toString().startsWith("已发送4位验证码"));

        EditText code = input.findViewById(R.id.login_vc_input_edit);
        String sms = server.lastCode(PHONE);
        // Builds a wrong code of the same width. It adds one, wraps at 10000, adds 10000 and drops
        // the leading digit to zero-pad to four digits. So 0042 gives 10043 and then 0043, and
        // 9999 gives 10000 and then 0000.
        code.setText(String.valueOf((Integer.parseInt(sms) + 1) % 10000 + 10000).substring(1));
        tap(input.findViewById(R.id.login_vc_input_confirm));
        AppDriver.idleUntil(() -> tips.getText().toString().equals("验证码错误，请重新输入"), 10000);

        // The countdown's end offers the voice code and the app calls for it.
        MyFacade.get().sendUINotification("UiWillCall");
        // A lastCode that differs from the SMS code shows that a new code was requested for the
        // call.
        AppDriver.idleUntil(() -> !sms.equals(server.lastCode(PHONE)), 10000);
        AppDriver.idleUntil(() -> tips.getText().toString().startsWith("已拨打电话至"), 5000);

        // Only the latest code, the voice one, is entered now.
        code.setText(server.lastCode(PHONE));
        tap(input.findViewById(R.id.login_vc_input_confirm));
        Activity next = AppDriver.follow(10000);
        assertEquals(SetPlayerDataActivity.class, next.getClass());
        assertEquals(View.VISIBLE, next.findViewById(R.id.set_player_top_done).getVisibility());
    }

    /** A user's tap: xUtils drops a click within 300 ms of the one before. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        assertTrue(view.performClick());
    }
}
