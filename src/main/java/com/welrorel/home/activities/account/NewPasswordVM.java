/*
 * A PureMVC mediator, registered under one fixed name, that uploads a new password for the
 * activity that registered it. The static register, remove and get methods wrap facade lookups, so
 * at most one instance exists under that name. uploadPassword tells the activity the upload is
 * starting, then sends a PasswordReSetRequest on a new thread. It reports success or failure back
 * through ThreadHelper.run to the activity callbacks. It lists no notification interests and
 * ignores any notification it gets.
 */
package com.welrorel.home.activities.account;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.PasswordReSetRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

/**
 * File：NewPasswordVM.java
 * Descripton：设置新密码界面的VM
 */
public class NewPasswordVM extends Mediator {
    public static final String NAME = "NewPasswordVM";
    /**
     * Set only in the constructor, so it holds the activity that caused this instance to be
     * registered.
     */
    public NewPasswordActivity _activity;

    public static void register(NewPasswordActivity activity) {
        // When a mediator with NAME already exists, the argument is ignored and the existing one
        // keeps its earlier activity.
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new NewPasswordVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static NewPasswordVM get() {
        // Casts whatever the facade holds under NAME, so it relies on register having run for the
        // current activity.
        return (NewPasswordVM) MyFacade.get().retrieveMediator(NAME);
    }

    public NewPasswordVM(NewPasswordActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    public void handleNotification(INotification notification) {
    }

    @Override
    public void onRegister() {
        LogUtil.w("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    public void uploadPassword(final String password) {
        LogUtil.d("设置登录...");
        // Runs on the caller's thread before the worker starts, so the spinner shows before any
        // network work.
        _activity.notifyWillSetPassword();

        // Captured before the thread starts. The request is built from its uid, token, stored
        // password and password token together with the new password.
        final PlayerProxy player = PlayerProxy.get();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PasswordReSetRequest request = new PasswordReSetRequest(player.getUID(), player.getToken(), password,
                        player.getPassword(), player.getPasswordToken(), new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {

                        // Marks the account as having a password before the activity is notified.
                        player.setHadPassword(true);

                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifySetPasswordSuccess();
                            }
                        });

                        LogUtil.i("设置登录...OK");
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("设置登录..." + code);
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifySetPasswordFail();
                            }
                        });
                    }
                });

                // Executes the request on this worker thread instead of the caller's.
                request.run();
            }
        }).start();
    }
}
