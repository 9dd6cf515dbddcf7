/*
 * Mediator that closes MainActivity when a CallUiKillParent notification arrives; MainActivity
 * registers it in start() and removes it on finish or destroy.
 */
package com.welrorel.host;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class MainVM extends Mediator {
    public static final String NAME = "MainVM";

    /**
     * If a MainVM is already registered, the new activity is not stored and the earlier one stays
     * the target of finish().
     */
    public static void register(MainActivity activity) {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new MainVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static MainVM get() {
        return (MainVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * Held strongly until the mediator is removed from the facade.
     */
    private MainActivity activity;

    public MainVM(MainActivity activity) {
        super(NAME, null);
        this.activity = activity;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "CallUiKillParent",
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "CallUiKillParent":
                activity.finish();
                break;
        }
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {

    }

}
