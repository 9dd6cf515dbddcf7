/*
 * Hosts the call screen. onCreate builds a CallMainBodyWindow and hands it, with this activity, to
 * CallMainBodyVM. The window's own onCreate is deferred to onPostCreate, after the content view is
 * set. Resume and pause are reported as notifications, a new intent clears the window's overlays,
 * and permission results go to PermissionController.
 */
package com.welrorel.session.views;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;

import com.welrorel.coredata.MyFacade;
import com.welrorel.permissions.PermissionController;
import com.umeng.analytics.MobclickAgent;

public class SessionActivity extends AppCompatActivity {

    private CallMainBodyWindow mainBody;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The constructor sets the content view and injects the window's fields, so it must come
        // before onPostCreate.
        mainBody = new CallMainBodyWindow(this);
        CallMainBodyVM.get().setMainBody(mainBody);
        CallMainBodyVM.get().setActivity(this);

        MyFacade.setContext(this);
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs once the activity's own creation is complete. This installs the video views and
        // sends CallMainBodyCreated.
        mainBody.onCreate();
    }

    /**
     * Not calling super means the back key never finishes this activity.
     */
    @Override public void onBackPressed() {
    }

    @Override protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        MyFacade.get().sendNotification("UiVideoResume");
    }

    @Override protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
        MyFacade.get().sendNotification("UiVideoPause");
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The reused activity drops all overlay view-models and sends CallMainBodyCreated again,
        // as the window's onCreate does.
        mainBody.removeVMs();
        MyFacade.get().sendAsyncNotification("CallMainBodyCreated");
    }

    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
        @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionController.get()
            .checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
