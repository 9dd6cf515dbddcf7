/*
 * Integer codes for a call's connection state, from Normal at 0 to Disconnect at 4.
 */
package com.welrorel.statistics.constant;

public class StatCallConnectStatus {
    public static final int Normal = 0;
    public static final int Connecting = 1;
    public static final int ConnectFail = 2;
    public static final int Connected = 3;
    public static final int Disconnect = 4;
}
