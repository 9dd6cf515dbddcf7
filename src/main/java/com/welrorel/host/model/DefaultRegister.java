/*
 * Sets up the app's shared services in a fixed order from a starting Activity. It first runs the
 * thread and device helpers, the network monitor, the host view model, the crash handler,
 * permissions, the image directory and the database. Next it registers the proxies and mediators
 * with their facades, then opens five ChannelEngine channels by name.
 */
package com.welrorel.host.model;

import android.app.Activity;

import com.welrorel.chat.ChatFacade;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.ActivityProxy;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.event.model.RandomEventAccessor;
import com.welrorel.host.CrashHandler;
import com.welrorel.host.HostVM;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.push.NotificationDispatcher;
import com.welrorel.login.model.SettingExtractor;
import com.welrorel.model.accessor.FanNotificationProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.PermissionController;
import com.welrorel.session.model.CallLossMgr;
import com.welrorel.session.model.CallLossProxy;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.thrift.ServerMonitor;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

public class DefaultRegister
{
	public static void registerAll(Activity activity)
	{
	    ThreadHelper.bind();
		DeviceHelper.create(activity);
		ServerMonitor.register(activity);	// 网络监听
		HostVM.register();
		CrashHandler.create();
	    PermissionController.register();
	    ImageDirectory.init(activity);
		// The database is set up before any of the proxies and mediators below are registered.
		MyFacade.initDB(activity, null);
		ChatFacade.registerCommand();
		PeopleAccessor.register();		
		PlayerProxy.register();
		SettingProxy.register();
		ActivityProxy.register();
		NotificationDispatcher.register();
		// MessageUpdater's onRegister also registers PushMessageProxy, so push message storage
		// exists from this point on.
		MessageUpdater.register();
		FanNotificationProxy.register();
		SoundPlayer.register();
		SettingExtractor.register();
		CallLossProxy.register();
		CallLossMgr.register();
		PlayerGPS.register(activity);
		HomeEventManager.register();
		ImageDownloader.register();
		EventBuilder.register();
		MyEventManager.register();
		RandomEventAccessor.register();
		
		//中转
		com.welrorel.channel.ChannelEngine.register("image");		
		com.welrorel.channel.ChannelEngine.register("Address");		
		com.welrorel.channel.ChannelEngine.register("requirement");		
		com.welrorel.channel.ChannelEngine.register("Stat");
		com.welrorel.channel.ChannelEngine.register("Session");
		  
	}

}
