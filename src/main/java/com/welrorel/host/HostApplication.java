package com.welrorel.host;

import android.app.Application;

import org.xutils.x;

/**
 * The app's Application: xUtils (database, HTTP, view injection) must be initialised here before
 * any screen or service uses it.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        x.Ext.init(this);
    }
}
