/*
 * Shows a screen asking the user to allow camera access. Injecting xUtils views wires the open
 * button to a handler that runs a permission check and closes the screen once the user grants or
 * denies. System dialog results go back to the shared PermissionController. The activity registers
 * itself with MyFacade on create and resume, and reports resume and pause to Umeng analytics.
 */
package com.welrorel.chat;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.umeng.analytics.MobclickAgent;

import org.xutils.view.annotation.Event;
import org.xutils.x;

public class CameraPermissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_camera_permission);
        // Processes the @Event annotation, binding btnOpen clicks to onTapOpenSettings.
        x.view().inject(this);
        MyFacade.setContext(this);
    }


    @Event(R.id.btnOpen)
    private void onTapOpenSettings(View v) {
        PermissionController.get().setPhotograph(true);
        // Both grant and denial finish the activity, while cancel leaves it open so the user can
        // tap again.
        PermissionController.get().startCheck(this,false,
                new int[]{3002}, new IPermission() {
            @Override
            public void onGranted() {
                finish();
            }
            @Override
            public void onDenied() {
                finish();
            }
            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Hands the system dialog result to the same PermissionController singleton that started
        // the check in onTapOpenSettings.
        PermissionController.get().checkRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyFacade.setContext(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
