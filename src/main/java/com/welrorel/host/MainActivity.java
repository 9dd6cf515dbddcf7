/*
 * Entry screen that sets up the app's shared services and then either shows an incoming call or
 * starts the normal launch. init() registers helpers, mediators and channels on the facade and
 * initialises the database, whose upgrade hook may start SQLUpgradeHelper. start() runs on create
 * and on every new intent. When a msg extra is present, it switches to the call background, wakes
 * the screen and hands the message to ReceiveCallState. Otherwise it shows the main layout, and
 * Launcher is registered either now or, if a schema upgrade is running, once that upgrade reports
 * it has finished.
 */
package com.welrorel.host;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.chat.ChatFacade;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.ActivityProxy;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.controller.EventDeepLinkParser;
import com.welrorel.host.model.MessageUpdater;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.model.startup.Launcher;
import com.welrorel.host.push.NotificationDispatcher;
import com.welrorel.host.states.ReceiveCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.FanNotificationProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.PermissionController;
import com.welrorel.session.model.receiver.CallDispatcher;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.ServerMonitor;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import java.util.Locale;

import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;

public class MainActivity extends AppCompatActivity {

    private boolean mediatorRegistered;

    private void init() {
        ThreadHelper.bind();

        DeviceHelper.create(this).print();

        ServerMonitor.register(this);

        HostVM.register();

        CrashHandler.create();

        PermissionController.register();

        ImageDirectory.init(this);


        // On a schema version change, Launcher is registered only after SQLUpgradeHelper finishes.
        // onFinished runs on the upgrade's background thread, since that thread removes the
        // helper.
        MyFacade.initDB(this, new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(final DbManager db, final int oldVersion, final int newVersion) {
                LogUtil.d(String.format(Locale.getDefault(), "SQLite: onUpgrade {%d - %d}", oldVersion, newVersion));

                SQLUpgradeHelper.register(new ISQLUpgrade() {
                    @Override
                    public void onFinished() {
                        Launcher.register(MainActivity.this);
                    }
                });

                SQLUpgradeHelper.get().upgrade(db);
            }
        });


        ChatFacade.registerCommand();

        PeopleAccessor.register();

        PlayerProxy.register();

        SettingProxy.register();

        ActivityProxy.register();

        NotificationDispatcher.register();

        MessageUpdater.register();

        FanNotificationProxy.register();

        SoundPlayer.register();

        ChannelEngine.register("image");
        ChannelEngine.register("Address");
        ChannelEngine.register("requirement");
        ChannelEngine.register("Stat");
        ChannelEngine.register("Session");
    }

    private void start() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent data = getIntent();
        if (data != null) {

            init();

            CallDispatcher.register();

            MainVM.register(this);
            // Tells onDestroy and finish that MainVM was registered by this instance and must be
            // removed.
            mediatorRegistered = true;

            if (data.hasExtra("msg")) {
                setContentView(R.layout.activity_call_background);
                Window _window = this.getWindow();
                // Lets the call screen show over the lock screen, turn the display on and stay on.
                _window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                Msg msg = (Msg) data.getSerializableExtra("msg");
                // Removing the extra keeps a later start() with this same intent from handling the
                // call again.
                data.removeExtra("msg");
                StateHandler.set(new ReceiveCallState(msg));
                StateHandler.get().start();
                return;
            }
        }

        setContentView(R.layout.activity_main);

        init();

        MyFacade.get().sendUINotification("NotifyClean");

        // A helper exists only between onUpgrade and the end of its run, and its listener
        // registers Launcher then; with none, Launcher is registered right away.
        if(SQLUpgradeHelper.get() == null){
            Launcher.register(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //不是根任务且由桌面图标启动时，说明应用已在运行
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            String action = getIntent().getAction();
            if (action != null && action.equals(Intent.ACTION_MAIN)) {
                //关闭本次启动的实例，避免打开多个主页
                finish();
                return;
            }
        }
        start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    @Override
    public void onStart() {
        super.onStart();
        EventDeepLinkParser.register(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        // setIntent comes first so start() reads the new intent; start() then reruns the whole
        // start sequence, including init().
        setIntent(intent);
        start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediatorRegistered) {
            MainVM.remove();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // An instance closed in onCreate never ran start(), so the flag is false and it leaves
        // MainVM alone.
        if (mediatorRegistered) {
            MainVM.remove();
        }
    }
}
