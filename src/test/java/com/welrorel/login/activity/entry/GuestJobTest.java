/*
 * Enters as a guest from the login entry and checks that home opens with settings already
 * configured and pointing at the loopback access server. It then opens the setting tab and taps
 * the guest's login button, which must open phone input with the login-now flag set.
 */
package com.welrorel.login.activity.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.content.Intent;

import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.home.HomeActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.activity.PhoneInputActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job: enter as a guest (default settings, home), then "login now" from the setting tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class GuestJobTest {

    @Test
    public void enterAsGuestThenLoginNow() throws Exception {
        AppDriver.standIns();
        AppDriver.launch(null);
        Activity entry = AppDriver.follow(15000);
        assertEquals(LoginEntryActivity.class, entry.getClass());
        assertTrue(AppDriver.visibleTexts(entry).contains("随便看看"));

        tap(entry.findViewById(R.id.login_entry_guest));
        Activity home = AppDriver.follow(5000);
        assertEquals(HomeActivity.class, home.getClass());
        assertEquals(PlayerProxy.PlayerMode.GUEST, PlayerProxy.get().getPlayerMode());
        // hadConfig being true together with a loopback access server shows that the guest path
        // finished a settings pull before reaching home.
        assertTrue(SettingProxy.get().hadConfig());
        assertEquals("127.0.0.1", SettingProxy.get().getAccessServer(0).getName());

        tap(home.findViewById(R.id.home_tab_setting));
        // Switching tabs gets time to show the guest login button before that button is tapped.
        AppDriver.idle(300);
        tap(home.findViewById(R.id.guest_btn_login_now));
        Activity input = AppDriver.follow(5000);
        assertEquals(PhoneInputActivity.class, input.getClass());
        Intent intent = input.getIntent();
        // The extra defaults to false here, so this passes only if the caller set LOGIN_NOW to
        // true.
        assertTrue(intent.getBooleanExtra(PhoneInputActivity.LOGIN_NOW, false));
    }

    /** A user's tap: xUtils drops a click within 300 ms of the one before. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        assertTrue(view.performClick());
    }
}
