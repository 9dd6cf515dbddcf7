/*
 * PureMVC mediator that forwards coin-recharge notifications to the CoinRechargeActivity it was
 * created with. The activity registers it in onCreate and removes it in onDestroy, and the static
 * helpers look it up by NAME through MyFacade.
 */
package com.welrorel.giftshop.activities;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class CoinRechargeVM extends Mediator {

    /**
     * Registration key; register, remove and get all use it, so at most one instance is registered
     * at a time.
     */
    public final static String NAME = "CoinRechargeVM";

    public CoinRechargeActivity _activity;

    public static void register(CoinRechargeActivity activity) {
        // When a mediator is already registered nothing changes, and it keeps the activity it was
        // created with.
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new CoinRechargeVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static CoinRechargeVM get() {
        return (CoinRechargeVM) MyFacade.get().retrieveMediator(NAME);
    }

    public CoinRechargeVM(CoinRechargeActivity activity) {
        super(NAME, null);
        this._activity = activity;
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            // Every case calls into _activity; the CE success closes the screen instead of
            // updating the balance.
            case "UiRoseRechargeSuccessX":
                this._activity.rechargeSuccess();
                break;
            case "UiRoseRechargeFailure":
                this._activity.rechargeFailure();
                break;
            case "UiRoseCountRefresh":
                this._activity.refresh();
                break;
            case "UiRoseRechargeSuccessCE":
                this._activity.finish();
                break;
            default:
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // The facade delivers only the names listed here, so a case added to handleNotification
        // also needs its name in this array.
        return new String[] {
                "UiRoseRechargeSuccessX",
                "UiRoseRechargeFailure",
                "UiRoseCountRefresh",
                "UiRoseRechargeSuccessCE"
        };
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }
}
