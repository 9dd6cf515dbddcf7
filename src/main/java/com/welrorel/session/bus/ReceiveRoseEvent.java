/*
 * Bus event wrapping one received Msg in a public, mutable field.
 */
package com.welrorel.session.bus;

import com.welrorel.thrift.Msg;

public class ReceiveRoseEvent {

    public Msg msg;

    public ReceiveRoseEvent(Msg m) {
        this.msg = m;
    }
}
