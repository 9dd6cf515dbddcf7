/*
 * Event pairing an accept flag with a Msg; toString prints both, so msg must be non-null.
 */
package com.welrorel.rose.events;

import com.welrorel.thrift.Msg;

public class RespondMeetEvent {
    public boolean accept;
    public Msg msg;

    public RespondMeetEvent(boolean a, Msg _msg) {
        accept = a;
        msg = _msg;
    }

    @Override
    public String toString() {
        return "accept:" + accept + " msg:" + msg.toString();
    }
}
