/*
 * Integer codes telling an event call from a friend call.
 */
package com.welrorel.statistics.constant;

public class StatCallType {
    public static final int CallTypeEvent = 0;
    public static final int CallTypeFriend = 1;
}
