/*
 * Mediator that keeps one LocationSearchActivity reference under NAME and forwards search results
 * to it: the refresh notification calls refreshLocations and the load-more notification calls
 * refreshLoadMoreLocations. register reuses an existing instance by swapping its activity, so the
 * activity's repeated register calls in onCreate and onResume leave a single mediator.
 */
package com.welrorel.event.activity;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

/**
 * 负责处理地址搜索的model
 */
public class LocationSearchVM extends Mediator {

    public static final String NAME = "LocationSearchVM";
    public LocationSearchActivity _activity;


    public static void register(LocationSearchActivity activity) {
        if (MyFacade.get().hasMediator(NAME)) {
            LocationSearchVM.get()._activity = activity;
        } else {
            MyFacade.get().registerMediator(new LocationSearchVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static LocationSearchVM get() {
        return (LocationSearchVM) MyFacade.get().retrieveMediator(NAME);
    }

    public LocationSearchVM(LocationSearchActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UiRefreshLocation",
                "UiLocationLoadMore"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        // EventEditVM also lists UiRefreshLocation, so while both are registered each refreshes
        // its own screen from the same broadcast.
        switch (notification.getName()) {
            case "UiRefreshLocation":
                _activity.refreshLocations();
                break;

            case "UiLocationLoadMore":
                _activity.refreshLoadMoreLocations();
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
