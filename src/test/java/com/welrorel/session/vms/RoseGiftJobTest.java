package com.welrorel.session.vms;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.rose.views.RoseCallBuyDialog;
import com.welrorel.session.DateCallSteps;
import com.welrorel.thrift.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** Job 4: roses during a date call: the app gives its 6 roses one tap each, then gets the buy dialog; the fan's roses show. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class RoseGiftJobTest {
    @Test
    public void giveRosesUntilBuyDialogAndReceive() throws Exception {
        AccessHandler server = EventDriver.start();
        // Lily likes with 0 roses, so Tom's credit afterwards comes only from her gift here.
        DateCallSteps s = DateCallSteps.start(server, "13900014001", "13900014002", 0, "rose_6");
        String tom = s.tom.getUid(), lily = s.lily.getUid();
        long sid = s.call.getSession_id();

        EventDriver.tap(s.session.findViewById(R.id.limit_link_rose));
        View rose = s.session.findViewById(R.id.event_call_rose_icon);
        assertTrue(rose.isShown());
        // rose_6 gives Tom 6 roses; each tap sends one, so after six taps his coins are 0.
        for (int i = 0; i < 6; i++) {
            tap(rose);
            assertEquals(1, s.other.await(MType.MSG_GIFT_DURING_VIDEO, 5000).getGift().getRoses());
        }
        // The balance is polled because the last gift is settled asynchronously.
        AppDriver.idleUntil(() -> balance(server, s.tom).getCoins() == 0, 5000);
        // no roses left: the app offers to buy, then opens the buy dialog
        tap(rose);
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // the dialog puts its blue button on the left, with the yellow one's role: buy
        TextView buy = ask.findViewById(R.id.dialog_blue_btn);
        assertEquals("购买玫瑰", buy.getText().toString());
        EventDriver.tap(buy);
        AppDriver.idleUntil(() -> ((FragmentActivity) s.session).getSupportFragmentManager().findFragmentByTag("rose_buy") instanceof RoseCallBuyDialog, 5000);

        // Lily gives 20 roses: the app shows them
        assertEquals(ReturnCode.Success, server.SendGiftDuringVideo(new SendGiftDuringVideoReq(lily, s.lily.getToken(), tom, sid, new Gift(20), 1)
                .setAid(s.aid)).getRet());
        TextView received = s.session.findViewById(R.id.limit_link_receive_rose);
        // The label reads "X" and the count, and Tom's credit rises by the same 20.
        AppDriver.idleUntil(() -> "X20".equals(received.getText().toString()) && received.isShown(), 10000);
        assertEquals(20, balance(server, s.tom).getCredit());
    }

    /** user's balance, asked with the app's token (its sign-in replaced the first one). */
    private static GetBalanceAns balance(AccessHandler server, LoginAns user) {
        try {
            return server.GetBalance(new GetBalanceReq(user.getUid(), PlayerProxy.get().getToken()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A raw down and up 100 ms apart at (10, 10) inside the view, with idles so the app handles
     * each tap before the next.
     */
    private static void tap(View v) {
        AppDriver.idle(200);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 10, 0));
        AppDriver.idle(100);
    }
}
