/*
 * Relays PureMVC facade notifications to one MyPublishEventFragment and holds the canDrawUI flag
 * that gates its list redraws. The static helpers register, remove and look up the mediator under
 * the fixed NAME. canDrawUI starts false and changes only on the disable and enable notifications.
 */
package com.welrorel.home.fragments.notifaication;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.MyEventManager;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class MyPublishEventVM extends Mediator {

    public static final String NAME = "MyPublishEventVM";

    private MyPublishEventFragment _fragment;

    private boolean canDrawUI = false;

    public MyPublishEventVM(MyPublishEventFragment fragment) {
        // No view component is passed to the base class; the fragment is kept in its own field
        // instead.
        super(NAME, null);
        _fragment = fragment;
    }

    public static void register(MyPublishEventFragment fragment) {
        MyFacade.get().registerMediator(new MyPublishEventVM(fragment));
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Returns whatever the facade holds under NAME, cast to this type.
     */
    public static MyPublishEventVM get() {
        return (MyPublishEventVM) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "MyEventUiChanged",
                "MyEventUiNewFinish",
                "MyEventUiLoadMoreFinish",
                "UiRefreshExpectedPhoto",
                "UIRefreshMyExpectingView",
                "EventUiDisableDrawer",
                "EventUiEnableMyEvent"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "UiRefreshExpectedPhoto":
                _fragment.refreshExpectedPhoto();
                break;
            case "UIRefreshMyExpectingView":
                _fragment.refreshExpectedViews();
                break;
            case "MyEventUiChanged":
                _fragment.notifyDataChanged(MyEventManager.get().getAllEx());
                break;
            case "MyEventUiNewFinish":
                _fragment.onNewFinish();
                break;
            case "MyEventUiLoadMoreFinish":
                // The body must be a Boolean; unboxing a null body throws.
                _fragment.onLoadMoreFinish((boolean) notification.getBody());
                break;
            case "EventUiDisableDrawer":
                // The flag is cleared before the release so no redraw slips in.
                canDrawUI = false;
                _fragment.onReleaseData();
                break;
            case "EventUiEnableMyEvent":
                // The flag must be set before notifyDataChanged, because that method reads it
                // through get() to decide whether to fill the adapter.
                canDrawUI = true;
                _fragment.notifyDataChanged(MyEventManager.get().getAllEx());
                break;
        }
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {

    }

    public boolean canDrawUI() {
        return canDrawUI;
    }
}
