/*
 * Checks two push rules under Robolectric. A call message handled while the app is stopped must
 * start MainActivity with the message attached, but only while its send time is within thirty
 * seconds of the fetch's "now". A push client removed right after it registers with the facade
 * must turn its loop off. Both call cases go through one helper, which builds the message and
 * reads back the next started activity.
 */
package com.welrorel.host.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.melnedor.AppUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.MainActivity;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The call window of fetched push messages (send_time and the fetch answer's "now" are
 * microseconds), and the push client's loop stopping when its mediator is removed.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {
    /**
     * Fixed once for the whole class, so each message's send time and the "now" passed to the
     * handler share one base.
     */
    private static final long NOW_US = System.currentTimeMillis() * 1000;

    @Test
    public void fetchedCallWithinThirtySecondsRings() {
        // Five seconds old is inside the window, so an activity must have started. Without that,
        // getComponent would fail on a null intent.
        Intent started = fetchedCall(5);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MType.MSG_CALL, ((Msg) started.getSerializableExtra("msg")).getType());
    }

    @Test
    public void fetchedCallOlderThanThirtySecondsIsDropped() {
        // At 31 seconds the message is outside the window, so the handler starts nothing and the
        // helper returns null.
        assertNull(fetchedCall(31));
    }

    @Test
    public void clientRemovedRightAfterRegisteringStops() throws Exception {
        PushClient client = new PushClient(Robolectric.buildService(PushService.class).get(), "100001", "device",
                new String[]{"127.0.0.1"}, new int[]{1});
        MyFacade.get().registerMediator(client);
        // remove is static and is called right after registerMediator, so the client is stopped
        // before it has run for long.
        PushClient.remove();
        // Gives the client's loop half a second to see the removal before isTurnOn is read.
        Thread.sleep(500);
        assertFalse(client.isTurnOn());
    }

    /** A call sent secondsAgo before the fetch, handled with the app stopped. */
    private static Intent fetchedCall(int secondsAgo) {
        Application app = RuntimeEnvironment.getApplication();
        // The long literal keeps the product in long arithmetic. For example, 31 seconds becomes
        // 31,000,000 microseconds before the subtraction.
        Msg msg = new Msg().setType(MType.MSG_CALL).setFrom_uid("100001").setSend_time(NOW_US - secondsAgo * 1000000L);
        PushReceiver.handle(app, msg, AppUtils.State.STOP, NOW_US);
        // Returns null when the handler started no activity.
        return shadowOf(app).getNextStartedActivity();
    }
}
