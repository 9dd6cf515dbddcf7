/*
 * Event object wrapping one Msg, set by its constructor.
 */
package com.welrorel.rose.events;

import com.welrorel.thrift.Msg;

public class MeetSuccessEvent {
    public Msg msg;

    public MeetSuccessEvent(Msg _msg) {
        msg = _msg;
    }
}
