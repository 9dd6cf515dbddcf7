/*
 * Integer codes for the kind of edit made to an event.
 */
package com.welrorel.statistics.constant;

public class StatEditEventType {
    public static final int EditEventTypeClose = 0;
    public static final int EditEventTypeUpdate = 1;
    public static final int EditEventTypeRemove = 2;
}
