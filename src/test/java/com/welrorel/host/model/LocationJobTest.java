package com.welrorel.host.model;

import static org.junit.Assert.*;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LocationJobTest {
    /** Home in the foreground with a device fix: the position reaches the server and the player's city is known. */
    @Test
    public void positionUpload() throws Exception {
        AccessHandler server = EventDriver.start();
        AppDriver.appState(true, true);
        android.app.Activity home = AppDriver.signIn(server, "13800000250", "Tom", Gender.MALE);
        String me = PlayerProxy.get().getUID();
        // The user leaves home and comes back: pausing stops the GPS round, resuming starts a new one.
        android.app.Instrumentation device = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        device.callActivityOnPause(home);
        device.callActivityOnResume(home);
        // A latitude of 0 counts as "not uploaded yet", so the wait ends on the first stored fix
        // or fails after 15 s.
        AppDriver.idleUntil(() -> server.location(me)[0] != 0, 15000);
        assertEquals(EventDriver.LAT, server.location(me)[0], 1e-6);
        assertEquals(EventDriver.LNG, server.location(me)[1], 1e-6);
        // This is checked only after the upload wait, so the city is read once the new location
        // round has finished.
        assertEquals("北京市", PlayerProxy.get().getCity());
    }
}
