/*
 * Event object wrapping one Msg, set by its constructor.
 */
package com.welrorel.rose.events;

import com.welrorel.thrift.Msg;

public class ReceiveMeetEvent {
    public Msg msg;

    public ReceiveMeetEvent(Msg _msg) {
        msg = _msg;
    }
}
