/*
 * PureMVC mediator, kept in the facade under NAME, that checks the current password for
 * ChangeInfoByPWActivity. The static register, remove and get methods wrap the facade, and
 * register adds a mediator only when none with that name exists. checkPassword tells the activity,
 * runs a PasswordCheckRequest inside an x.task() background task, and posts each outcome back to
 * the activity through ThreadHelper.run. It subscribes to no notifications.
 */
package com.welrorel.home.activities.account;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.handlers.IHandler;
import com.welrorel.thrift.requests.PasswordCheckRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class ChangeInfoByPWVM extends Mediator {
    public static final String NAME = "ChangePWByPWVM";
    public static void register(ChangeInfoByPWActivity activity) {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new ChangeInfoByPWVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static ChangeInfoByPWVM get() {
        return (ChangeInfoByPWVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * The screen that receives every callback, set once in the constructor.
     */
    public ChangeInfoByPWActivity _activity;

    public ChangeInfoByPWVM(ChangeInfoByPWActivity activity) {
        // No view component is given; the activity is reached through _activity instead.
        super(NAME, null);
        _activity = activity;
    }

    @Override public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override public void handleNotification(INotification notification) {
    }

    @Override public void onRegister() {
        LogUtil.w("注册");
    }

    @Override public void onRemove() {
        LogUtil.w("注销");
    }

    /**
     * password is the text the activity has already checked locally.
     */
    public void checkPassword(final String password) {
        LogUtil.d("checkPassword...");
        // Called on the caller's thread before the background work, so the spinner shows at once.
        _activity.notifyWillCheckPassword();
        // The player proxy is fetched before the task starts; the request later reads UID and
        // token from it.
        final PlayerProxy player = PlayerProxy.get();
        x.task().run(new Runnable() {
            @Override public void run() {
                PasswordCheckRequest request = new PasswordCheckRequest(player.getUID(), player.getToken(), password, new RequestBase.OnResultListener() {
                    @Override public void onSuccess(HashMap<String, Object> results) {
                        // On success the returned "TOKEN" and the checked password are stored on
                        // the player before the activity is told.
                        player.setPasswordToken((String) results.get("TOKEN"));
                        player.setPassword(password);
                        ThreadHelper.run(new Runnable() {
                            @Override public void run() {
                                _activity.notifyPasswordCorrect();
                            }
                        });
                        LogUtil.i("checkPassword...OK");
                    }

                    @Override public void onFailure(ReturnCode code) {
                        LogUtil.e("checkPassword..." + code);
                        ThreadHelper.run(new Runnable() {
                            @Override public void run() {
                                _activity.notifyNetworkError();
                            }
                        });
                    }
                });
                // An auth failure means the password was rejected and becomes notifyPasswordWrong.
                // A ban only sends an async "PlayerBanned" notification and makes no activity
                // callback.
                request.setAuthListener(new IHandler() {
                    @Override public void onAuthFail() {
                        ThreadHelper.run(new Runnable() {
                            @Override public void run() {
                                _activity.notifyPasswordWrong();
                            }
                        });
                    }

                    @Override public void onBanned() {
                        MyFacade.get().sendAsyncNotification("PlayerBanned");
                    }
                });
                // run is called from inside the background task started above.
                request.run();
            }
        });
    }
}
