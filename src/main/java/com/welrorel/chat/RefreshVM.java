package com.welrorel.chat;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

/** A screen's mediator that runs the screen's refresh on each of the given UI notifications. */
public class RefreshVM extends Mediator {
    private final Runnable _refresh;
    private final String[] _interests;

    public RefreshVM(String name, Runnable refresh, String... interests) {
        // No view component: this mediator only forwards notifications.
        super(name, null);
        _refresh = refresh;
        _interests = interests;
    }

    @Override
    public String[] listNotificationInterests() {
        return _interests;
    }

    @Override
    public void handleNotification(INotification notification) {
        // Name and body are ignored; every interest triggers the same refresh.
        _refresh.run();
    }
}
