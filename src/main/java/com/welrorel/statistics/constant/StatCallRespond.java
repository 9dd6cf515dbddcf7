/*
 * Integer codes for how a call was answered or ended, from 0 to 5.
 */
package com.welrorel.statistics.constant;

public class StatCallRespond {
    public static final int NoResponse = 0;             //没有接听
    public static final int Cancel = 1;
    public static final int Reject = 2;
    public static final int Accept = 3;
    public static final int ConnectFail = 4;            //连接失败
    public static final int Busy = 5;
}
