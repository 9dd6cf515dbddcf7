/*
 * Starts a coin recharge through Alipay and then WeChat, with the server's billing never
 * confirming payment. The app signs in online and opens the recharge screen directly, which must
 * show a zero balance and the recharge items. Each purchase has to create a new server order, the
 * Alipay one being followed by its dialog closing. Afterwards the balance must still be zero on
 * the screen and on the server.
 */
package com.welrorel.giftshop.activities;

import static org.junit.Assert.*;

import android.app.Activity;

import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.session.CallSide;
import com.welrorel.thrift.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** Job 6: recharge coins by Alipay and WeChat; billing never completes, so the balance stays. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class RechargeJobTest {
    @Test
    public void rechargeStaysUnpaid() throws Exception {
        AccessHandler server = AppDriver.standIns();
        CallSide.signInOnline(server, "13900016001", "Tom", Gender.MALE);
        String me = PlayerProxy.get().getUID();
        // Built and set up directly with Robolectric instead of being reached through the settings
        // screens.
        Activity shop = Robolectric.buildActivity(CoinRechargeActivity.class).setup().get();
        AppDriver.idle(500);
        assertTrue(AppDriver.visibleTexts(shop).containsAll(java.util.Arrays.asList("0", "6朵玫瑰", "¥6", "298朵玫瑰")));

        // Alipay: the order is made, PayTask answers "cancelled", nothing is credited
        AppDriver.click(shop.findViewById(R.id.rose_buy_alipay_select_layout));
        AppDriver.idle(400);
        AppDriver.click(shop.findViewById(R.id.rose_buy_button));
        // A non-null last order for this user shows the Alipay purchase reached the server. Its id
        // is kept so the WeChat order can be told apart from it.
        AppDriver.idleUntil(() -> server.lastOrder(me) != null, 10000);
        AppDriver.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
        String alipayOrder = server.lastOrder(me);

        // WeChat: another order, still unpaid
        AppDriver.click(shop.findViewById(R.id.rose_buy_wechat_select_layout));
        AppDriver.idle(400);
        AppDriver.click(shop.findViewById(R.id.rose_buy_button));
        // A different last order shows WeChat made a second order rather than reusing the first.
        AppDriver.idleUntil(() -> !alipayOrder.equals(server.lastOrder(me)), 10000);
        AppDriver.idle(1000);
        assertEquals("0", ((android.widget.TextView) shop.findViewById(R.id.rose_buy_count)).getText().toString());
        // The server balance is read too, so a balance changed only on the screen, or only on the
        // server, would both fail.
        assertEquals(0, server.GetBalance(new GetBalanceReq(me, PlayerProxy.get().getToken())).getCoins());
    }
}
