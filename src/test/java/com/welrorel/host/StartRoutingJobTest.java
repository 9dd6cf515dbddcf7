package com.welrorel.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.welrorel.home.HomeActivity;
import com.welrorel.login.activity.entry.LoginEntryActivity;
import com.welrorel.thrift.Gender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

/** Start: a fresh install opens the login entry; a player signed in earlier opens home on the next launch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class StartRoutingJobTest {

    @Test
    public void launcherRoutesByTheSavedPlayer() throws Exception {
        AccessHandler server = AppDriver.standIns();
        AppDriver.launch(null);
        assertEquals(LoginEntryActivity.class, AppDriver.follow(15000).getClass());

        assertEquals(HomeActivity.class, AppDriver.signIn(server, "13800138081", "Lea", Gender.FEMALE).getClass());

        // Same launch as before; only the saved player differs.
        AppDriver.launch(null);
        Activity next = AppDriver.follow(15000);
        assertEquals(HomeActivity.class, next.getClass());
    }
}
