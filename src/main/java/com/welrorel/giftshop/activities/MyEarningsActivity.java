/*
 * Shows the player's received roses and their cash value, and links to the withdraw and
 * withdraw-history screens. The value is the rose count divided by 20 with two decimals,
 * recomputed in onCreate, onResume and refresh. MyEarningsVM is registered in onCreate and again
 * in onResume and removed in finish(). It calls refresh when the rose count notification arrives.
 */
package com.welrorel.giftshop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.ui.MyProgressDialog;
import com.umeng.analytics.MobclickAgent;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyEarningsActivity extends AppCompatActivity {

    @ViewInject(R.id.my_earnings_count)
    private TextView myRoseCount;
    @ViewInject(R.id.my_earnings_withdraw_count)
    private TextView myRoseWithdrawCount;

    private MyProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rose_activity_my_earnings);

        x.view().inject(this);
        MyFacade.setContext(this);

        MyEarningsVM.register(this);

        this.myRoseCount.setText(String.valueOf(PlayerProxy.get().getReceiveRosesNumber()));

        // E.g. 250 roses show as 12.50; "%.2f" without a Locale follows the default locale.
        this.myRoseWithdrawCount.setText(String.format("%.2f", PlayerProxy.get().getReceiveRosesNumber() / 20.0f));
    }

    @Event(R.id.my_earnings_back)
    private void onTapBack(View view) {
        this.finish();
    }

    @Event(R.id.my_earnings_withdraw)
    private void onTapWithdrawal(View view) {
        this.startActivity(new Intent(this, RoseWithdrawActivity.class));
    }

    @Event(R.id.my_earnings_history_button)
    private void onTapHistory(View view) {
        this.startActivity(new Intent(this, RoseWithdrawRecordsActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests an account check; the values shown next come from PlayerProxy as it is now, and
        // a later notification can refresh them.
        MyFacade.get().sendNotification("PlayerCheckAccount");
        this.myRoseCount.setText(String.valueOf(PlayerProxy.get().getReceiveRosesNumber()));
        this.myRoseWithdrawCount.setText(String.format("%.2f", PlayerProxy.get().getReceiveRosesNumber() / 20.0f));
        MyFacade.setContext(this);
        MobclickAgent.onResume(this);
        // Registers again in case finish() already removed the mediator; one still registered is
        // pointed at this activity.
        MyEarningsVM.register(this);
        // Any progress dialog still open is dismissed and dropped when the screen comes back.
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        // Recharge items are reloaded from the server each time the screen resumes.
        RoseManager.get().fetchRechargeItemsFromServer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The mediator is removed when the screen finishes rather than in onDestroy.
        MyEarningsVM.remove();
    }

    public void refresh() {
        this.myRoseCount.setText(String.valueOf(PlayerProxy.get().getReceiveRosesNumber()));
        this.myRoseWithdrawCount.setText(String.format("%.2f", PlayerProxy.get().getReceiveRosesNumber() / 20.0f));
    }
}
