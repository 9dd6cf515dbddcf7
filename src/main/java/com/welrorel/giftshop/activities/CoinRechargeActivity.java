/*
 * Screen for buying coins. It shows the player's coin balance, a grid of recharge items from
 * RoseManager and a choice between WeChat and Alipay, then hands the selected item to RoseManager
 * for the chosen payment. CoinRechargeVM is registered in onCreate and removed in onDestroy, and
 * it relays recharge and balance notifications back to rechargeSuccess, rechargeFailure, refresh
 * or finish. When opened with EXTRA_CE set, the screen flips in and out with its own animations
 * and passes that flag on with each purchase.
 */
package com.welrorel.giftshop.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorel.chat.ChatActivity;
import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.CoinRechargeItemsGridAdapter;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.host.R;
import com.welrorel.host.model.PlayerGPS;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.util.LocalDisplay;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CoinRechargeActivity extends AppCompatActivity {

    /**
     * Boolean intent extra, read once in onCreate into creatingEvent; defaults to false when
     * absent.
     */
    public final static String EXTRA_CE = "EXTRA_CE";
    private boolean creatingEvent = false;

    @ViewInject(R.id.rose_buy_items)
    private GridView gridView;
    private CoinRechargeItemsGridAdapter adapter;
    @ViewInject(R.id.rose_buy_contact_admin)
    private TextView contactAdmin;
    @ViewInject(R.id.rose_buy_count)
    private TextView myRoseCount;
    //记录选择的支付方法(0 表示选择微信 1表示选择支付宝)
    private int selectedPayWay = 0;
    @ViewInject(R.id.rose_buy_alipay_select)
    private ImageView selectBuyAlipay;
    @ViewInject(R.id.rose_buy_alipay_select_bg)
    private ImageView selectBuyAlipayBG;
    @ViewInject(R.id.rose_buy_wechat_select)
    private ImageView selectBuyWechat;
    @ViewInject(R.id.rose_buy_wechat_select_bg)
    private ImageView selectBuyWechatBG;
    @ViewInject(R.id.rose_buy_wechat_select_layout)
    private View selectBuyWechatLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rose_activity_buy);
        // Read before any animation call so the opening transition matches how the screen was
        // started.
        this.creatingEvent = this.getIntent().getBooleanExtra(EXTRA_CE, false);
        if (creatingEvent) {
            this.overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
        }

        // View fields and @Event handlers are bound here; the views used below would be null
        // before this call.
        x.view().inject(this);
        MyFacade.setContext(this);

        // Adds the mediator only if none is registered under its name, so notifications can reach
        // an activity from here on.
        CoinRechargeVM.register(this);

        this.adapter = new CoinRechargeItemsGridAdapter();
        this.gridView.setAdapter(this.adapter);
        // Shows the cached balance at once; onResume shows it again after asking for an account
        // check.
        this.myRoseCount.setText(String.valueOf(PlayerProxy.get().getCoinsNumber()));
        // Wraps the label's existing text in u tags so it renders underlined.
        this.contactAdmin.setText(Html.fromHtml("<u>" + this.contactAdmin.getText().toString() + "</u>"));
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.gridView.getLayoutParams();
        // The grid height is 54dp per recharge item, e.g. three items give dp2px(54) * 3, so it
        // follows the item count known at creation.
        layoutParams.height = LocalDisplay.dp2px(54) * RoseManager.get().getRechargeItems().size();
        this.gridView.setLayoutParams(layoutParams);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MyFacade.setContext(this);
        // Asks for an account recheck; results come back as notifications handled by
        // CoinRechargeVM.
        MyFacade.get().sendNotification("PlayerCheckAccount");
        this.myRoseCount.setText(String.valueOf(PlayerProxy.get().getCoinsNumber()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the mediator stops notifications from reaching a destroyed activity.
        CoinRechargeVM.remove();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        PlayerGPS.remove();
    }

    @Override
    public void finish() {
        super.finish();
        // The closing animation is applied after super.finish() and only for screens opened with
        // EXTRA_CE.
        if (this.creatingEvent) {
            this.overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
        }
    }

    @Event({R.id.rose_buy_wechat_select_layout, R.id.rose_buy_alipay_select_layout})
    private void onTapAlipayOrWechatBuy(View view) {
        // The WeChat row selects WeChat; any other bound view, here only the Alipay row, selects
        // Alipay and swaps both icons and backgrounds.
        if (view == this.selectBuyWechatLayout) {
            this.selectBuyWechat.setImageResource(R.drawable.rose_pay_way_select_on);
            this.selectBuyAlipay.setImageResource(R.drawable.rose_pay_way_select_off);
            this.selectBuyWechatBG.setVisibility(View.VISIBLE);
            this.selectBuyAlipayBG.setVisibility(View.GONE);
            this.selectedPayWay = 0;
        } else {
            this.selectBuyWechat.setImageResource(R.drawable.rose_pay_way_select_off);
            this.selectBuyAlipay.setImageResource(R.drawable.rose_pay_way_select_on);
            this.selectBuyWechatBG.setVisibility(View.GONE);
            this.selectBuyAlipayBG.setVisibility(View.VISIBLE);
            this.selectedPayWay = 1;
        }
    }

    @Event(R.id.rose_buy_back)
    private void onTapBack(View view) {
        this.finish();
    }

    @Event(R.id.rose_buy_history_button)
    private void onTapHistory(View view) {
        this.startActivity(new Intent(this, RoseRechargeRecordsActivity.class));
    }

    @Event(R.id.rose_buy_button)
    private void onTapBuy(View view) {
        // selectedPayWay 1 means Alipay; any other value, including the default 0, goes to WeChat.
        if (this.selectedPayWay == 1) {
            RoseManager.get().rechargeByAlipay(this.adapter.getSelectedItem(), this.creatingEvent);
        } else {
            RoseManager.get().rechargeByWeChat(this.adapter.getSelectedItem(), this.creatingEvent);
        }
    }

    @Event(R.id.rose_buy_contact_admin)
    private void onTapContactAdmin(View view) {
        // selectAdmin() runs before ChatActivity starts, so the selection is in place when the
        // chat screen opens.
        PeopleAccessor.get().selectAdmin();
        this.startActivity(new Intent(this, ChatActivity.class));
    }

    /**
     * Success, failure and refresh all redisplay the coin balance held by PlayerProxy; the
     * mediator calls them on the matching notifications.
     */
    public void rechargeSuccess() {
        this.myRoseCount.setText(String.valueOf(PlayerProxy.get().getCoinsNumber()));
    }

    public void rechargeFailure() {
        this.myRoseCount.setText(String.valueOf(PlayerProxy.get().getCoinsNumber()));
    }

    public void refresh() {
        this.myRoseCount.setText(String.valueOf(PlayerProxy.get().getCoinsNumber()));
    }
}
