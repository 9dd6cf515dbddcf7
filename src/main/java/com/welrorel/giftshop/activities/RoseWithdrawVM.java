/*
 * Binds a RoseWithdrawActivity to the shared facade as a PureMVC mediator, so that withdraw
 * outcome and rose-count refresh notifications sent from the model side reach that activity's UI
 * methods. register, get and remove all work through the one mediator stored under NAME, so at
 * most one activity is served at a time.
 */
package com.welrorel.giftshop.activities;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class RoseWithdrawVM extends Mediator {
    public final static String NAME = "RoseWithdrawVM";
    public RoseWithdrawActivity _activity;

    public static void register(RoseWithdrawActivity activity) {
        // A second register while one is present keeps the old mediator but points it at the
        // new activity.
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(
                    new RoseWithdrawVM(activity));
        } else {
            get()._activity = activity;
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static RoseWithdrawVM get() {
        return (RoseWithdrawVM) MyFacade.get().retrieveMediator(NAME);
    }

    public RoseWithdrawVM(RoseWithdrawActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    /**
     * Each handled name maps to one activity callback; any other name falls through the switch and
     * is ignored, and _activity must be set before a notification arrives.
     */
    public void handleNotification(INotification note) {
        switch (note.getName()) {
            case "UiRoseWithdrawFailure":
                _activity.withdrawFailure();
                break;
            case "UiRoseWithdrawSuccess":
                _activity.withdrawSuccess();
                break;
            case "UiRoseCountRefresh":
                _activity.refreshRoseCount();
                break;
        }
    }

    /**
     * The facade routes only these names here, so a name added to the switch must also be added to
     * this list.
     */
    public String[] listNotificationInterests() {
        return new String[]{
                "UiRoseWithdrawSuccess",
                "UiRoseWithdrawFailure",
                "UiRoseCountRefresh",
        };
    }

    public void onRegister() {
        super.onRegister();
    }

    public void onRemove() {
        super.onRemove();
    }

}
