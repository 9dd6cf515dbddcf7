/*
 * Mediator tied to an Android Service that starts push delivery: on registration it reads the
 * player UID, the device UUID and the push server list, and either starts a PushClient for those
 * servers and requests a message pull or, if anything is missing, removes itself.
 */
package com.welrorel.host.push;

import android.app.Service;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.model.player.PlayerProxy;
import com.melnedor.DeviceHelper;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class MyService extends Mediator{
    public static final String NAME = "MyService";

    private Service _service;


    public MyService(Service service) {
        super(NAME, null);
        _service = service;
    }

    public static void register(Service service){
        // A second register call creates nothing new and only requests another pull.
        if(!MyFacade.get().hasMediator(NAME))
            MyFacade.get().registerMediator(new MyService(service));
        else
            MyFacade.get().sendAsyncNotification("PullPushMessage");
    }

    public static void remove(){
        // Sent synchronously, and PushClient handles it by closing and polling until its worker
        // has unregistered it, so this call blocks until the push loop has ended.
        MyFacade.get().sendNotification("PushClientInterrupt");
        MyFacade.get().removeMediator(NAME);
    }

    @Override
    public void handleNotification(INotification notification) {
        super.handleNotification(notification);
    }

    @Override
    public String[] listNotificationInterests() {
        return super.listNotificationInterests();
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");

        PlayerProxy player = PlayerProxy.get();
        SettingProxy setting = SettingProxy.get();
        DeviceHelper.create(_service);

        String uid = player.getUID();
        String devUUID = setting.getDeviceUUID();

        LogUtil.d("启动Push..");

        // If either value is empty, no client starts and this mediator removes itself during
        // onRegister.
        if(uid.isEmpty() || devUUID.isEmpty()){
            LogUtil.e("启动Push...失败");
            remove();
        }else{
            List<BasicNameValuePair> list = setting.getAllPushServers();
            int size = list.size();
            if(size <= 0){
                LogUtil.e("启动Push...没有获得服务器列表");
                remove();
            }else{
                String[] hosts = new String[size];
                int[] ports = new int[size];

                for(int i = 0; i < size; ++ i){
                    hosts[i] = list.get(i).getName();
                    // Each pair's value must be a decimal port; a non-numeric value makes
                    // Integer.valueOf throw.
                    ports[i] = Integer.valueOf(list.get(i).getValue());
                }

                // Removing first clears the old client's running flag before a client with the
                // current hosts is registered.
                PushClient.remove();
                PushClient.register(_service, uid, devUUID, hosts, ports);

                MyFacade.get().sendAsyncNotification("PullPushMessage");
            }
        }
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
        PushClient.remove();
    }
}
