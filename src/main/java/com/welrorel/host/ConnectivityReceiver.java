/*
 * On each connectivity-change broadcast, hands the context and intent to the shared ServerMonitor.
 */
package com.welrorel.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrorel.thrift.ServerMonitor;

/**
 系统广播：当网络连接发生变化时该广播接收器会被触发。
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ServerMonitor monitor = ServerMonitor.get();
        // A null monitor means the broadcast is ignored.
        if (monitor != null) {
            monitor.onReceive(context, intent);
        }
    }

}
