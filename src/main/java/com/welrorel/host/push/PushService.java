/*
 * Sets up and tears down the process-wide pieces the push path relies on. onCreate configures
 * logging, binds ThreadHelper, opens the database, and registers ServerMonitor, the named
 * ChannelEngine channels and each proxy. It then registers itself with MyService, and onDestroy
 * removes MyService and the proxies. onBind and onStartCommand re-register with MyService.
 */
package com.welrorel.host.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.model.MessageUpdater;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.FanNotificationProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.ServerMonitor;
import com.melnedor.ThreadHelper;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class PushService extends Service {
    @Override
    public void onDestroy() {
        super.onDestroy();

        // MyService is removed first here and registered last in onCreate, so its registration
        // sits inside the proxies' lifetime.
        MyService.remove();

        PlayerProxy.remove();
        PeopleAccessor.remove();
        SettingProxy.remove();
        MessageDataProxy.remove();
        NotificationDispatcher.remove();
        MyEventManager.remove();
        MessageUpdater.remove();

        FanNotificationProxy.remove();

        LogUtil.i("Service: destroy.");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.customTagPrefix = "AFS";
        x.Ext.setDebug(false);

        ThreadHelper.bind();
        MyFacade.initDB(this, null);
        ServerMonitor.register(this);

        MessageUpdater.register();
        ImageDirectory.init(this);
        ChannelEngine.register("image");
        ChannelEngine.register("Address");
        ChannelEngine.register("requirement");
        ChannelEngine.register("Session");
        ChannelEngine.register("Stat");

        PlayerProxy.register();
        PeopleAccessor.register();
        SettingProxy.register();
        FanNotificationProxy.register();
        MessageDataProxy.register();
        NotificationDispatcher.register();
        MyEventManager.register();

        MyService.register(this);

        LogUtil.i("Service: onCreate.");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtil.i("Service: binding.");

        MyService.register(this);

        // Returns null, so clients that bind get no interface; binding only re-registers
        // MyService.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i("Service: onStartCommand");
        MyService.register(this);

        // START_STICKY asks the system to restart the service after killing it; onStartCommand can
        // then receive a null Intent, which this method never reads.
        return Service.START_STICKY;
    }
}
