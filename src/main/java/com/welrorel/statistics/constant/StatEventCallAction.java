/*
 * Integer codes for what happened in an event call, from a like at 0 to becoming friends at 4.
 */
package com.welrorel.statistics.constant;

public class StatEventCallAction {
    public static final int StatEventCallActionLike = 0;
    public static final int StatEventCallActionPass = 1;
    public static final int StatEventCallActionTimeout = 2;
    public static final int StatEventCallActionExit = 3;
    public static final int StatEventCallActionBecomeFriend = 4;
}
