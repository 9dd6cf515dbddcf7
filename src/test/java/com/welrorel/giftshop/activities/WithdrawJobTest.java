package com.welrorel.giftshop.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.event.EventDriver;
import com.welrorel.home.activities.SettingMoreActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

/** Job 7: earnings and scores, a withdraw, its record; an amount above the roses held is cut to them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class WithdrawJobTest {
    @Test
    public void earningsScoresWithdrawAndRecords() throws Exception {
        AccessHandler server = AppDriver.standIns();
        String me = AppDriver.otherUser(server, "13900017001", "Tom", Gender.MALE).getUid();
        // Lily gives Tom 300 roses in a video call Tom never sees (his app is not online yet)
        LoginAns lily = AppDriver.otherUser(server, "13900017002", "Lily", Gender.FEMALE);
        // The two purchases give Lily the roses she spends on the gift below.
        EventDriver.giveRoses(server, lily, "rose_298");
        EventDriver.giveRoses(server, lily, "rose_6");
        // A call session is opened only so the gift can name its session id, and the call is
        // cancelled once the gift has gone through.
        long sid = server.Call(new CallReq(lily.getUid(), lily.getToken(), me, true)).getSession_id();
        assertEquals(ReturnCode.Success, server.SendGiftDuringVideo(new SendGiftDuringVideoReq(lily.getUid(), lily.getToken(), me, sid, new Gift(300), 1)).getRet());
        server.CancelCall(new CancelCallReq(lily.getUid(), lily.getToken(), me, sid));

        AppDriver.signIn(server, "13900017001", "Tom", Gender.MALE);
        // Player data arrives after sign-in, not with it, so the test waits for the 300 roses from
        // the gift before it opens any screen.
        AppDriver.idleUntil(() -> PlayerProxy.get().getReceiveRosesNumber() == 300, 10000);
        Activity settings = Robolectric.buildActivity(SettingMoreActivity.class).setup().get();
        AppDriver.click(settings.findViewById(R.id.setting_my_scores));
        Activity scores = AppDriver.follow(5000);
        // The scores screen fills in from the server, so its charm count is polled instead of
        // being read at once.
        AppDriver.idleUntil(() -> "300".equals(text(scores, R.id.my_scores_charm)), 10000);
        scores.finish();
        // Idling 400 ms keeps the next click outside the 300 ms window in which a click that
        // follows another is dropped.
        AppDriver.idle(400);
        AppDriver.click(settings.findViewById(R.id.setting_my_rose));
        Activity earnings = AppDriver.follow(5000);
        assertEquals("300", text(earnings, R.id.my_earnings_count));
        // The earnings screen is expected to value the 300 roses at 15.00.
        assertEquals("15.00", text(earnings, R.id.my_earnings_withdraw_count));

        AppDriver.idle(400);
        AppDriver.click(earnings.findViewById(R.id.my_earnings_withdraw));
        Activity withdraw = AppDriver.follow(5000);
        ((EditText) withdraw.findViewById(R.id.rose_withdrawal_name)).setText("Tom Li");
        ((EditText) withdraw.findViewById(R.id.rose_withdrawal_account)).setText("tom@alipay");
        // more than held is cut to the 300 held
        EditText amount = withdraw.findViewById(R.id.rose_withdrawal_input);
        amount.setText("500");
        assertEquals("300", amount.getText().toString());
        // Withdrawing 200 of the 300 leaves 100, which both the local count and the server credit
        // must show afterwards.
        amount.setText("200");
        AppDriver.idle(400);
        AppDriver.click(withdraw.findViewById(R.id.rose_withdrawal_button));
        AppDriver.idleUntil(() -> PlayerProxy.get().getReceiveRosesNumber() == 100, 10000);
        AppDriver.idleUntil(() -> "100".equals(text(withdraw, R.id.rose_withdrawal_count)), 5000);
        assertEquals(100, server.GetBalance(new GetBalanceReq(me, PlayerProxy.get().getToken())).getCredit());

        AppDriver.idle(2500);
        AppDriver.click(withdraw.findViewById(R.id.rose_withdraw_button_history));
        Activity records = AppDriver.follow(5000);
        ListView list = records.findViewById(R.id.rose_withdrawal_history_list_view);
        AppDriver.idleUntil(() -> EventDriver.rows(list) == 1, 10000);
        assertTrue(EventDriver.texts(list).toString(), EventDriver.texts(list).toString().contains("200"));
    }

    /**
     * Reads a view's text by id. The id must name a TextView on that screen, or the cast fails.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
