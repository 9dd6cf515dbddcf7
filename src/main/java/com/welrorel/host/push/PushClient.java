/*
 * Mediator that runs one push connection loop on its own thread. onRegister sets the running flag
 * and starts the worker, which builds an AFPushClient, calls its run() repeatedly while the flag
 * stays set, refreshes the server list from settings every five minutes, then disposes the client
 * and unregisters itself. close(), reached through onRemove or the PushClientInterrupt
 * notification, only clears the flag. receivePushMessage decodes a Thrift Msg from raw bytes and
 * hands it to PushReceiver, and onReconnected requests a message pull.
 */
package com.welrorel.host.push;

import android.app.Service;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.thrift.Msg;
import com.x.dauglas.jni.AFPushClient;
import com.melnedor.AppUtils;
import com.melnedor.ThreadHelper;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TMemoryInputTransport;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class PushClient extends Mediator implements Runnable{

    public static final String NAME = "PushClient";

    private String _uid, _devID;
    private Service _service;
    /**
     * Parallel arrays: the host at an index pairs with the port at the same index.
     */
    private String[] _hosts;
    private int[] _ports;

    private boolean _turnOn;

    public PushClient(Service service, String uid, String devID, String[] hosts, int[] ports) {
        super(NAME, null);

        _service = service;

        _uid = uid;
        _devID = devID;

        _hosts = hosts;
        _ports = ports;
    }

    public static void register(Service service, String uid, String devID, String[] hosts, int[] ports){
        MyFacade.get().registerMediator(new PushClient(service, uid, devID, hosts, ports));
    }

    public static void remove(){
        MyFacade.get().removeMediator(NAME);
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()){
            case "PushClientInterrupt":
                close();
                // Blocks the notifying thread, checking once a second, until the worker's final
                // remove() has unregistered this mediator.
                waitForFinish();
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[] {
                "PushClientInterrupt"
        };
    }

    @Override
    public void onRegister() {
        LogUtil.d("PushClient: register");
        // Set before the worker starts, so a close() that comes right after registration still
        // stops the loop.
        _turnOn = true;
        new Thread(this).start();
    }

    @Override
    public void onRemove() {
        LogUtil.d("PushClient: remove");
        // Only stops the loop; the worker ends after its current client.run() call returns, then
        // disposes the client.
        close();
    }

    public void close(){
        _turnOn = false;
    }

    public boolean isTurnOn(){
        return _turnOn;
    }

    private void waitForFinish(){
        while(MyFacade.get().hasMediator(NAME))
            ThreadHelper.sleep(1000);
    }

    @Override
    public void run() {
        LogUtil.i(String.format("Service start with {uid:%s, devID:%s}", _uid, _devID));

        // The timer starts with the thread, so the first refresh happens about five minutes in.
        long lastUpdatePushServerTime = System.currentTimeMillis();


        AFPushClient client = new AFPushClient(this, _uid, _devID, _hosts, _ports);


        while(isTurnOn()) {
            LogUtil.v("client running..");

            boolean screenOn = AppUtils.isScreenOn(_service);

            LogUtil.v("screen:" + screenOn);

            client.run();

            //每5分钟更新一次pushServer
            long now = System.currentTimeMillis();
            // 5 * 60 * 1000 = 300000 ms; a loop pass at 300001 ms or more after the last refresh
            // triggers another.
            if(now - lastUpdatePushServerTime > 5 * 60 * 1000) {
                LogUtil.v("update push server list...");

                SettingProxy settingDataProxy = SettingProxy.get();
                List<BasicNameValuePair> temp = settingDataProxy.getAllPushServers();
                int nSize = temp.size();

                // An empty list keeps the current servers, but the timestamp below still resets,
                // so the next try is five minutes later.
                if(nSize > 0) {
                    String[] temp_hosts = new String[nSize];
                    int[] temp_ports = new int[nSize];

                    for(int i = 0; i < nSize; ++i) {
                        temp_hosts[i] = temp.get(i).getName();
                        temp_ports[i] = Integer.valueOf(temp.get(i).getValue());
                    }

                    client.updatePushServer(temp_hosts, temp_ports);
                } else {
                    LogUtil.d("push server list is empty...");
                }

                lastUpdatePushServerTime = now;
            }
        }

        // Dispose precedes remove(), so waitForFinish returns only after the native client is
        // released.
        client.dispose();

        LogUtil.w("PushClient: service finished.");

        remove();
    }

    protected void receivePushMessage(byte[] buffer, int length) {
        Msg message = new Msg();

        try {
            TMemoryInputTransport buff = new TMemoryInputTransport(buffer, 0, length);
            TBinaryProtocol protocol = new TBinaryProtocol(buff);
            message.read(protocol);
        } catch (TException e) {
            // On a decode error the partly filled Msg is still passed on.
            LogUtil.e(e.getMessage());
        }

        PushReceiver.handle(_service, message, AppUtils.checkState(_service), 0);
    }

    protected void onReconnected() {
        MyFacade.get().sendNotification("PullPushMessage");
    }
}
