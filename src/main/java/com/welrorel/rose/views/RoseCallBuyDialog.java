/*
 * Bottom-sheet dialog that shows the user's rose balance and three recharge tiers, and hands a
 * tapped tier to RoseManager's recharge chooser. xUtils injects the views and binds the click
 * handlers in onCreateView. onActivityCreated then styles the window, prints the balance held in
 * currentRose and loads the tiers. setCurrentRose sets the balance shown on first display, while
 * updateRose also rewrites the text and so needs the views to exist.
 */
package com.welrorel.rose.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.host.R;
import com.welrorel.thrift.RechargeItem;
import com.melnedor.DeviceHelper;

import java.util.ArrayList;
import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * <p>
 * 买玫瑰弹窗
 */
public class RoseCallBuyDialog extends DialogFragment implements DialogInterface.OnDismissListener{
    @ViewInject(R.id.rose_call_buy_count)
    private TextView roseCountView;

    @ViewInject(R.id.rose_call_buy_option_1_roses)
    private TextView tvOptionNum1;

    @ViewInject(R.id.rose_call_buy_option_1_price)
    private TextView tvOptionPrice1;

    @ViewInject(R.id.rose_call_buy_option_2_roses)
    private TextView tvOptionNum2;

    @ViewInject(R.id.rose_call_buy_option_2_price)
    private TextView tvOptionPrice2;

    @ViewInject(R.id.rose_call_buy_option_3_roses)
    private TextView tvOptionNum3;

    @ViewInject(R.id.rose_call_buy_option_3_price)
    private TextView tvOptionPrice3;

    /**
     * Balance printed by onActivityCreated; it stays 0 when setCurrentRose is not called before
     * the dialog is shown.
     */
    private long currentRose = 0;
    /**
     * Loaded in onActivityCreated and read by the tap handlers, which therefore depend on that
     * load having succeeded.
     */
    private ArrayList<RechargeItem> rechargeItems;

    public void setCurrentRose(long current){
        this.currentRose = current;
    }

    public void updateRose(long rose){
        this.setCurrentRose(rose);
        // Needs the fragment attached and its views injected; before onCreateView, roseCountView
        // is still null.
        String format = this.getContext().getString(R.string.rose_event_call_buy_count);
        roseCountView.setText(String.format(Locale.getDefault(), format, rose));
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame and a full-screen style; the window width and position are then set in
        // onActivityCreated.
        this.setStyle(DialogFragment.STYLE_NO_FRAME, com.welrorel.ui.R.style.My_Dialog_FullScreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rose_event_call_buy, container, false);
        // Fills the @ViewInject fields and binds the @Event methods below to their view IDs.
        x.view().inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        // Back presses and outside taps both dismiss the dialog, and the dismissal is reported to
        // this fragment as listener.
        getDialog().setOnDismissListener(this);
        Window dialogWindow = getDialog().getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        // Full screen width, anchored to the bottom edge.
        layoutParams.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
        layoutParams.gravity = Gravity.BOTTOM;
        dialogWindow.setAttributes(layoutParams);
        dialogWindow.setWindowAnimations(R.style.MyBubbleAnim);

        // 更新玫瑰数量文字
        try {
            String format = this.getContext().getString(R.string.rose_event_call_buy_count);
            roseCountView.setText(String.format(Locale.getDefault(), format, currentRose));

            // 更新rose信息
            this.rechargeItems = RoseManager.get().getRechargeItems();
            // 第一档
            RechargeItem item = rechargeItems.get(0);
            String unit = this.getContext().getString(R.string.rose_call_buy_unit);
            String price = this.getContext().getString(R.string.rose_call_buy_price);
            tvOptionNum1.setText(String.format(Locale.getDefault(), unit, item.getCoins()));
            // The stored price is divided by 100 before it is put into the price string.
            tvOptionPrice1.setText(String.format(Locale.getDefault(), price, item.getPrice() / 100));
            // 第二档
            item = rechargeItems.get(1);
            tvOptionNum2.setText(String.format(Locale.getDefault(), unit, item.getCoins()));
            tvOptionPrice2.setText(String.format(Locale.getDefault(), price, item.getPrice() / 100));
            // 最后一档
            item = rechargeItems.get(rechargeItems.size() - 1);
            tvOptionNum3.setText(String.format(Locale.getDefault(), unit, item.getCoins()));
            tvOptionPrice3.setText(String.format(Locale.getDefault(), price, item.getPrice() / 100));
        }catch (Exception e){
            Logger.e("e:" + e);
        }
    }

    @Event(R.id.rose_call_buy_option_1)
    private void onTapOption1(View v){
        // Each tap opens the chooser for its tier and then closes this dialog.
        RoseManager.get().showRechargeMethodChooseDialog(rechargeItems.get(0));
        this.dismiss();
    }

    @Event(R.id.rose_call_buy_option_2)
    private void onTapOption2(View v){
        RoseManager.get().showRechargeMethodChooseDialog(rechargeItems.get(1));
        this.dismiss();
    }

    @Event(R.id.rose_call_buy_option_3)
    private void onTapOption3(View v){
        RoseManager.get().showRechargeMethodChooseDialog(rechargeItems.get(rechargeItems.size()-1));
        this.dismiss();
    }

    @Event(R.id.rose_call_buy_close)
    private void onTapClose(View v){
        this.dismiss();
    }
}
