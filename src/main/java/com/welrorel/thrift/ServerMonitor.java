/*
 * Reports access-server reachability to the UI as a PureMVC notification. sendPing runs ping on a
 * new thread; ping opens and closes a socket to each configured server in turn and stops at the
 * first that connects. onReceive, given a connectivity intent, pings only when the active network
 * is connected and otherwise reports disconnected at once. get() returns null until register has
 * been called once.
 */
package com.welrorel.thrift;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;

import org.apache.http.message.BasicNameValuePair;
import org.apache.thrift.transport.TSocket;
import org.xutils.common.util.LogUtil;

/**
 * Tells the UI whether an access server is reachable ("AccessServUIConnected" /
 * "AccessServUIDisconnected"), on each ping and on each connectivity change.
 */
public class ServerMonitor {
    /**
     * Milliseconds allowed per server, so a full failed round can take about this times the number
     * of servers.
     */
    private static final int PING_TIMEOUT = 3000;

    private static ServerMonitor _instance;

    /**
     * Synchronized so concurrent first calls create one instance; the context is not kept.
     */
    public static synchronized void register(Context context) {
        if (_instance == null)
            _instance = new ServerMonitor();
    }

    public static ServerMonitor get() {
        return _instance;
    }

    /** Tries the access servers on a background thread and reports the outcome. */
    public void sendPing() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                report(ping());
            }
        }).start();
    }

    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Without a connected active network no socket is tried, and the disconnect is reported on
        // the caller's thread.
        if (info != null && info.isConnected())
            sendPing();
        else
            report(false);
    }

    private boolean ping() {
        SettingProxy setting = SettingProxy.get();
        if (setting == null)
            return false;
        int count = setting.getAccessServerCount();
        for (int pos = 0; pos <= count; ++pos) {
            BasicNameValuePair server = setting.getAccessServer(pos);
            if (server == null)
                continue;
            try {
                TSocket socket = new TSocket(server.getName(), Integer.parseInt(server.getValue()), PING_TIMEOUT);
                socket.open();
                socket.close();
                return true;
            } catch (Exception e) {
                LogUtil.d("ping " + server.getName() + ":" + server.getValue() + " failed: " + e);
            }
        }
        return false;
    }

    private void report(boolean connected) {
        // Runs on the ping thread when called from sendPing.
        MyFacade.get().sendUINotification(connected ? "AccessServUIConnected" : "AccessServUIDisconnected");
    }
}
