/*
 * PureMVC mediator that calls MyScoresActivity.refresh when the scores notification arrives.
 * register creates it once and afterwards points the existing instance at the calling activity;
 * remove() drops it by NAME.
 */
package com.welrorel.giftshop.activities;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class MyScoresVM extends Mediator {

    public final static String NAME = "MyScoresVM";

    public MyScoresActivity _activity;

    /**
     * When a mediator with this name already exists, it is pointed at the new activity, so
     * repeated calls from onResume are harmless.
     */
    public static void register(MyScoresActivity activity) {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new MyScoresVM(activity));
        } else {
            get()._activity = activity;
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static MyScoresVM get() {
        return (MyScoresVM) MyFacade.get().retrieveMediator(NAME);
    }

    public MyScoresVM(MyScoresActivity activity) {
        super(NAME, null);
        this._activity = activity;
    }

    @Override
    public void handleNotification(INotification notification) {
        // Only the scores refresh name is handled; the activity rereads the scores itself in
        // refresh.
        switch (notification.getName()) {
            case "UiRoseRefreshScores":
                this._activity.refresh();
                break;
            default:
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // The facade delivers only names listed here, so this must match the case in
        // handleNotification.
        return new String[] {
                "UiRoseRefreshScores"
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
