/*
 * Backs the not-enough-roses dialog as a PureMVC mediator. onCreate fills the dialog with the coin
 * balance, a detail text built from payRose and three recharge tiers, and startBuy opens the
 * recharge chooser for the tier the user picked. When a UiRoseRechargeSuccessX notification
 * arrives, the balance shown is refreshed. setPayRose must run before onCreate, since the detail
 * text reads it there.
 */
package com.welrorel.rose.presenter;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.rose.views.RoseMeetNotEnoughDialog;
import com.welrorel.thrift.RechargeItem;

import java.util.ArrayList;
import java.util.Locale;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * <p>
 * 赴约，玫瑰币不足弹窗
 */
public class RoseMeetNotEnoughPresenter extends Mediator{
    public static final String NAME = "RoseMeetNotEnoughPresenter";
    private RoseMeetNotEnoughDialog dialog;
    private ArrayList<RechargeItem> rechargeItems;

    private long payRose;
    private HumanEntity entity;

    public RoseMeetNotEnoughPresenter() {
        super(NAME, null);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UiRoseRechargeSuccessX"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "UiRoseRechargeSuccessX":
                // dialog is set only in onCreate, so this notification must not arrive before
                // onCreate has run.
                dialog.onUpdateRoseNum(PlayerProxy.get().getCoinsNumber());
                break;
        }
    }

    public void setPayRose(long payRose){
        this.payRose = payRose;
    }

    public void setEntity(HumanEntity entity){
        this.entity = entity;
    }

    /**
     * 初始化
     * @param dialog 弹窗
     */
    public void onCreate(RoseMeetNotEnoughDialog dialog){
        this.dialog = dialog;
        this.dialog.onUpdateRoseNum(PlayerProxy.get().getCoinsNumber());
        String strText = String.format(
                Locale.getDefault(),
                dialog.getString(R.string.rose_meet_not_enough_2),
                payRose
        );
        this.dialog.onUpdateDetail(strText);
        // 更新rose信息
        try {
            // Tiers map to indices 0, 1 and size-1: with five items the dialog shows items 0, 1
            // and 4, and with two items the last slot repeats item 1. Fewer than two items throws
            // here; the exception is logged and the remaining slots stay unfilled.
            this.rechargeItems = RoseManager.get().getRechargeItems();
            // 第一档
            RechargeItem item = rechargeItems.get(0);
            dialog.onUpdatePayInfo(0, item);
            // 第二档
            item = rechargeItems.get(1);
            dialog.onUpdatePayInfo(1, item);
            // 最后一档
            item = rechargeItems.get(rechargeItems.size() - 1);
            dialog.onUpdatePayInfo(2, item);
        }catch (Exception e){
            Logger.e("e:" + e);
        }
    }

    public void startBuy(int option){
        // Option numbers match the slots filled in onCreate, so rechargeItems must already be
        // loaded; any other option does nothing.
        switch (option){
            case 0:
                RoseManager.get().showRechargeMethodChooseDialog(rechargeItems.get(0));
                break;
            case 1:
                RoseManager.get().showRechargeMethodChooseDialog(rechargeItems.get(1));
                break;
            case 2:
                RoseManager.get().showRechargeMethodChooseDialog(rechargeItems.get(rechargeItems.size()-1));
                break;
        }
    }
}
