/*
 * Integer codes for where a share started: from an activity or from the app.
 */
package com.welrorel.statistics.constant;

public class StatShareWhere {
    public static final int ShareFromActivity = 0;
    public static final int ShareFromApp = 1;
}
