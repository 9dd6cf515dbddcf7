package com.welrorel.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welrorel.login.activity.entry.LoginEntryActivity;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.handlers.DefaultHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** Job: kicked (the account signed in on another device) and banned: back to the login entry with the message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class KickedJobTest {
    private static final String PHONE = "13800138071";

    @Test
    public void kickedThenBannedShowLoginEntryWithMessage() throws Exception {
        AccessHandler server = AppDriver.standIns();
        Activity home = AppDriver.signIn(server, PHONE, "Kim", Gender.MALE);
        // The same phone signs in on another device: the app's token is no longer valid.
        AppDriver.otherUser(server, PHONE, "Kim", Gender.MALE);

        // Pausing and resuming makes home send requests with the token the other sign-in has made
        // invalid. Lifecycle calls run on the main thread.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        });
        Activity entry = AppDriver.follow(15000);
        assertEquals(LoginEntryActivity.class, entry.getClass());
        // type 1 is the kicked case; type 2 below is banned.
        assertEquals(1, entry.getIntent().getIntExtra("type", 0));
        // a new task that clears the old one, so back does not return to the signed-out home
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                entry.getIntent().getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        Dialog kicked = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTexts(kicked.getWindow().getDecorView()).contains("你的账号已在其他设备登录，请重新登录"));

        // Every request of the resumed home that was refused kicks again; those screens are the same.
        AppDriver.idle(1000);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        // A request answered Banned goes to the same handler.
        new DefaultHandler().onBanned();
        // Earlier started screens were drained, so this is the one that onBanned starts.
        Activity banned = AppDriver.follow(5000);
        assertEquals(2, banned.getIntent().getIntExtra("type", 0));
        assertTrue(AppDriver.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("你的账号因违规已被封禁"));
    }
}
