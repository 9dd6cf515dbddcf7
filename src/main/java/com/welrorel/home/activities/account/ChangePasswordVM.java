/*
 * Backs the password-setting screen: a PureMVC mediator registered under a fixed key keeps a
 * reference to the current activity and sends the new password to the server. uploadPassword tells
 * the activity first, then builds and runs a PasswordChangeRequest on an xUtils background task.
 * The request carries the player's UID, token, old password and password token from PlayerProxy.
 * Each success and failure reaches the activity through ThreadHelper.run, while a ban is broadcast
 * as a facade notification instead.
 */
package com.welrorel.home.activities.account;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.handlers.IHandler;
import com.welrorel.thrift.requests.PasswordChangeRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class ChangePasswordVM extends Mediator {

    /**
     * Key under which the facade stores this mediator; register, remove and get all look it up by
     * this value, not by the class name.
     */
    public static final String NAME = "NewPasswordVM";
    public ChangePasswordActivity _activity;

    /**
     * Keeps one instance per facade: when one is already registered, only the activity reference
     * is swapped, so a recreated screen reuses the same mediator.
     */
    public static void register(ChangePasswordActivity activity) {
        if (MyFacade.get().hasMediator(NAME)) {
            get()._activity = activity;
        } else {
            MyFacade.get().registerMediator(new ChangePasswordVM(activity));
        }

    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static ChangePasswordVM get() {
        return (ChangePasswordVM) MyFacade.get().retrieveMediator(NAME);
    }


    public ChangePasswordVM(ChangePasswordActivity activity) {
        super(NAME, null);
        this._activity = activity;
    }

    @Override
    public String[] listNotificationInterests() {
        // An empty interest list means the facade routes no notifications here, so
        // handleNotification is never reached.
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
        LogUtil.d("uploadPassword...");
        // Runs on the caller's thread before the task is queued, so the activity is told before
        // any result callback can arrive.
        _activity.notifyWillSetPassword();
        x.task().run(new Runnable() {
            @Override
            public void run() {
                PlayerProxy player = PlayerProxy.get();
                // Credentials are read from PlayerProxy when the task runs on the worker thread,
                // not when uploadPassword is called.
                PasswordChangeRequest request = new PasswordChangeRequest(player.getUID(), player.getToken(), password,
                        player.getPassword(), player.getPasswordToken(), new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        // The flag is set on the worker thread before the activity is notified, so
                        // the success screen already sees the account as having a password.
                        PlayerProxy.get().setHadPassword(true);
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifySetPasswordSuccess();
                            }
                        });
                        LogUtil.i("uploadPassword...OK");
                        StatUtils.postPassword(1);
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("uploadPassword..." + code);
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifySetPasswordFail();
                            }
                        });
                    }
                });
                // Auth failure is shown to the activity as an ordinary failure, but a ban only
                // broadcasts "PlayerBanned" and leaves the activity without a result callback.
                request.setAuthListener(new IHandler() {
                    @Override
                    public void onAuthFail() {
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifySetPasswordFail();
                            }
                        });
                    }

                    @Override
                    public void onBanned() {
                        MyFacade.get().sendAsyncNotification("PlayerBanned");
                    }
                });
                // Runs the request inline on the task thread; the listeners above fire from this
                // call.
                request.run();
            }
        });
    }
}
