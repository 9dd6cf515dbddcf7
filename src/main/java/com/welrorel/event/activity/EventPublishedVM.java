/*
 * Mediator that stores the published dialog under NAME so other code can reach it through get().
 * It lists no notification interests, so it receives no broadcasts. Unlike the other mediators
 * here, register adds a new instance on each call without checking whether NAME already exists.
 */
package com.welrorel.event.activity;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class EventPublishedVM extends Mediator {
    public static final String NAME = "DatePublishedVM";
    public EventPublishedDialog _activity;

    public static void register(EventPublishedDialog activity) {
        MyFacade.get().registerMediator(new EventPublishedVM(activity));
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static EventPublishedVM get() {
        return (EventPublishedVM) MyFacade.get().retrieveMediator(NAME);
    }

    public EventPublishedVM(EventPublishedDialog activity) {
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
        };
    }

    @Override
    public void handleNotification(INotification notification) {
    }

    @Override
    public void onRegister() {
    }

    @Override
    public void onRemove() {
    }
}
