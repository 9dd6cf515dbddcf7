/*
 * Checks that the rose and coin screens reached from the settings list show their expected views.
 * It then shows three rose dialogs directly on the coin purchase screen. The tap helper returns
 * the screen each tap opens, which later taps start from. The call-buy dialog is shown only after
 * the rose manager holds at least two recharge items. Picking its first option has to raise a
 * payment-method dialog with WeChat and Alipay choices. The meet-success dialog gets a real other
 * user's id, and the recharge state dialog is shown with the application context.
 */
package com.welrorel.giftshop.activities;

import static com.welrorel.host.Screens.assertShown;
import static com.welrorel.host.Screens.intent;
import static com.welrorel.host.Screens.open;
import static com.welrorel.host.Screens.tap;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.RechargeStateDialog;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.home.activities.SettingMoreActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.rose.views.RoseCallBuyDialog;
import com.welrorel.rose.views.RoseMeetSuccessDialog;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** The rose shop's screens from the settings list, and the rose dialogs as the call and meet flows show them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class GiftShopScreensTest {
    @Test
    public void roseScreensAndDialogsShow() throws Exception {
        // Only a second user and a sign-in are needed here, so no event is published.
        AccessHandler server = AppDriver.standIns();
        LoginAns other = AppDriver.otherUser(server, "13900001502", "Rosa", Gender.FEMALE);
        AppDriver.signIn(server, "13900001501", "Gus", Gender.MALE);

        Activity more = open(intent(SettingMoreActivity.class), R.id.setting_my_coin, R.id.setting_my_rose, R.id.setting_my_scores);
        // The purchase screen opened here also serves as the host for the dialog fragments further
        // down.
        Activity buy = tap(more, R.id.setting_my_coin, R.id.rose_buy_count, R.id.rose_buy_items);
        tap(buy, R.id.rose_buy_history_button, R.id.rose_buy_none);
        Activity earnings = tap(more, R.id.setting_my_rose, R.id.my_earnings_count, R.id.my_earnings_withdraw);
        tap(earnings, R.id.my_earnings_withdraw, R.id.rose_withdrawal_input, R.id.rose_withdrawal_sum);
        tap(earnings, R.id.my_earnings_history_button, R.id.rose_withdraw_none);
        tap(more, R.id.setting_my_scores, R.id.my_scores_charm, R.id.my_scores_sincerity);

        // The call-buy dialog's options depend on the rose manager's recharge items, so it waits
        // for at least two before showing.
        AppDriver.idleUntil(() -> RoseManager.get().getRechargeItems().size() >= 2, 5000);
        RoseCallBuyDialog callBuy = new RoseCallBuyDialog();
        callBuy.setCurrentRose(0);
        show(buy, callBuy, "rose_buy", R.id.rose_call_buy_count, R.id.rose_call_buy_option_1, R.id.rose_call_buy_option_3);
        AppDriver.click(callBuy.getDialog().findViewById(R.id.rose_call_buy_option_1));
        AppDriver.idle(200);
        // Choosing an option in the call-buy dialog has to lead straight to a payment-method
        // dialog, which is read as the latest dialog.
        assertShown(ShadowDialog.getLatestDialog(), R.id.recharge_method_dialog_wechat_layout, R.id.recharge_method_dialog_alipay_layout);

        RoseMeetSuccessDialog success = new RoseMeetSuccessDialog();
        success.setTargetID(other.getUid());
        success.setEventID("");
        // The user id comes from the account created at the start, so the dialog refers to an
        // existing user.
        success.setGetRose(5);
        show(buy, success, "meet_success", R.id.rose_success_meet_title, R.id.rose_success_meet_get_rose);

        // Built with the application context rather than an activity.
        new RechargeStateDialog(MyFacade.getContext()).show();
        assertShown(ShadowDialog.getLatestDialog(), R.id.recharge_dialog_text);
    }

    /**
     * Shows a dialog fragment on the host activity, waits briefly, and checks its dialog for the
     * given view ids. The host has to be a FragmentActivity, or the cast throws. getDialog is read
     * only after show has had time to run, because the fragment creates its dialog then.
     */
    private static void show(Activity host, DialogFragment dialog, String tag, int... shownIds) {
        dialog.show(((FragmentActivity) host).getSupportFragmentManager(), tag);
        AppDriver.idle(300);
        assertShown(dialog.getDialog(), shownIds);
    }
}
