/*
 * PureMVC mediator that passes the rose-count refresh notification to MyEarningsActivity. register
 * re-targets an existing instance, so the last activity that called it receives refresh calls
 * until remove() runs from finish().
 */
package com.welrorel.giftshop.activities;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class MyEarningsVM extends Mediator {

    public final static String NAME = "MyEarningsVM";

    public MyEarningsActivity _activity;

    /**
     * When a mediator with this name already exists, it is pointed at the new activity.
     */
    public static void register(MyEarningsActivity activity) {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new MyEarningsVM(activity));
        } else {
            get()._activity = activity;
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static MyEarningsVM get() {
        return (MyEarningsVM) MyFacade.get().retrieveMediator(NAME);
    }

    public MyEarningsVM(MyEarningsActivity activity) {
        super(NAME, null);
        this._activity = activity;
    }

    @Override
    public void handleNotification(INotification notification) {
        // Only the rose count refresh is handled; the constructor and register both set _activity
        // before it is used here.
        switch (notification.getName()) {
            case "UiRoseCountRefresh":
                this._activity.refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // Each name handled above must be listed here for the facade to deliver it.
        return new String[] {
                "UiRoseCountRefresh"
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
