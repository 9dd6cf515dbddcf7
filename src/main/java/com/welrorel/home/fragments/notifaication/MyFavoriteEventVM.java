/*
 * Mediator, registered once under NAME in the shared facade, that refreshes
 * MyFavoriteEventFragment whenever followed-event or UI refresh notifications arrive. Its static
 * helpers wrap registration, lookup and removal in the facade.
 */
package com.welrorel.home.fragments.notifaication;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.FollowEventManager;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class MyFavoriteEventVM extends Mediator {
    public static final String NAME = "MyFavoriteEventVM";

    private MyFavoriteEventFragment _fragment;

    /**
     * Does nothing if a mediator with NAME already exists, so the earlier instance keeps the
     * fragment it was built with.
     */
    public static void register(MyFavoriteEventFragment fragment) {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new MyFavoriteEventVM(fragment));
        }

    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static MyFavoriteEventVM get() {
        return (MyFavoriteEventVM) MyFacade.get().retrieveMediator(NAME);
    }

    public MyFavoriteEventVM(MyFavoriteEventFragment fragment) {
        super(NAME, null);
        _fragment = fragment;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UiUpdateMyFollowEvent",
                "LossUiRefresh"
        };
    }

    @Override
    public void handleNotification(INotification notification) {

        switch (notification.getName()) {
            // Both notifications fall through to the same refresh, which hands the full
            // FollowEventManager list to the fragment.
            case "LossUiRefresh":
            case "UiUpdateMyFollowEvent":
                _fragment.notifyDataChanged(FollowEventManager.get().getAll());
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
