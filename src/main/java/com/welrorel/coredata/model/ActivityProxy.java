/*
 * Keeps a list of Activity objects inside a PureMVC mediator registered on MyFacade under the name
 * ActivityProxy, so any code can reach it through get() and close every tracked activity with
 * finishAll. The static register adds a mediator only when none is registered under that name,
 * keeping one instance per facade.
 */
package com.welrorel.coredata.model;

import android.app.Activity;

import com.welrorel.coredata.MyFacade;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class ActivityProxy extends Mediator {
    public static final String NAME = "ActivityProxy";

    /**
     * Activities stay here until remove(Activity) is called, because finishAll calls finish on
     * each but leaves them in the list. An activity added twice gets finish called twice.
     */
    private List<Activity> _activities = new ArrayList<>();

    public ActivityProxy() {
        super(NAME, null);
    }

    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new ActivityProxy());
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static ActivityProxy get() {
        return (ActivityProxy) MyFacade.get().retrieveMediator(NAME);
    }


    @Override
    public String[] listNotificationInterests() {
        return super.listNotificationInterests();
    }

    @Override
    public void handleNotification(INotification notification) {
        super.handleNotification(notification);
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {

    }

    public void addActivity(Activity activity) {
        _activities.add(activity);
    }

    public void finishAll() {
        for (Activity activity : _activities) {
            activity.finish();
        }
    }

    public void remove(Activity activity) {
        _activities.remove(activity);
    }
}
