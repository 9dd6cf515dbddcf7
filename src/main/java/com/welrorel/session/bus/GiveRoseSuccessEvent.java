/*
 * Bus event holding two counts: balance from the first argument, pending from the second.
 */
package com.welrorel.session.bus;

public class GiveRoseSuccessEvent {

    public long balance;
    public long pending;

    public GiveRoseSuccessEvent(long my, long her) {
        balance = my;
        pending = her;
    }
}
