package com.welrorel.host;

import android.app.Application;

import org.xutils.x;

/**
 * The app's Application: xUtils (database, HTTP, view injection), cube-sdk's LocalDisplay (dp2px)
 * and the Branch deep-link SDK must be initialised here before any screen or service uses them.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        // super.onCreate() runs first; the three initialisations follow before any Activity or
        // Service of the app is created.
        super.onCreate();
        x.Ext.init(this);
        in.srain.cube.util.LocalDisplay.init(this);
        io.branch.referral.Branch.getAutoInstance(this);
    }
}
