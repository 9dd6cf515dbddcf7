/*
 * A PureMVC mediator, stored in MyFacade under NAME, holds the state behind the blocked-users
 * settings screen: the users fetched from the server and the users marked to be unblocked. The
 * activity calls register, then either restoreInstanceState or fetchUsers, adds marked users
 * through addCancelUser, and calls done to send them. remove drops the mediator and both lists
 * with it. Both lists can be written into a Bundle and read back so they survive the activity
 * being recreated. Network and unblock work runs on xutils' task runner, and the callbacks wrap
 * any activity work in ThreadHelper.run.
 */
package com.welrorel.home.activities;

import android.os.Bundle;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.BlockedUser;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.GetBlockedUsersRequest;
import com.welrorel.ui.MyProgressDialog;
import com.melnedor.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.x;

public class SettingBlockedUsersVM extends Mediator {
    public static final String NAME = "SettingBlockedUsersVM";
    public SettingBlockedUsersActivity _activity;

    public SettingBlockedUsersVM(SettingBlockedUsersActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    public static void register(SettingBlockedUsersActivity activity) {
        // An existing mediator keeps its lists and only gets the new activity, so state survives
        // repeated register calls; a new instance starts with both lists empty.
        if (MyFacade.get().hasMediator(NAME)) {
            get()._activity = activity;
        } else {
            MyFacade.get().registerMediator(new SettingBlockedUsersVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Callers must have called register first, since the cast result is used without a check.
     */
    public static SettingBlockedUsersVM get() {
        return (SettingBlockedUsersVM) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    public List<BlockedUser> blockedUsers = new ArrayList<>();
    /**
     * The outer bundle holds "b" for blockedUsers and "c" for cancelUsers. Each inner bundle
     * stores "size" plus one entry per element keyed by its index, so two users give size=2 with
     * keys "0" and "1". restoreInstanceState reads these same keys.
     */
    public Bundle buildSaveInstanceState() {
        Bundle bundle = new Bundle();
        Bundle b = new Bundle();
        b.putInt("size", blockedUsers.size());
        for (int i = 0; i < blockedUsers.size(); i++) {
            b.putSerializable(String.valueOf(i), blockedUsers.get(i));

        }
        bundle.putBundle("b", b);


        Bundle c = new Bundle();
        c.putInt("size", cancelUsers.size());
        for (int i = 0; i < cancelUsers.size(); i++) {
            c.putSerializable(String.valueOf(i), cancelUsers.get(i));

        }
        bundle.putBundle("c", c);

        return bundle;
    }

    /**
     * Both lists are cleared before filling, so restoring never duplicates entries. A missing
     * inner bundle leaves its list empty, but the outer bundle must be non-null.
     */
    public void restoreInstanceState(Bundle bundle) {
        Bundle b = bundle.getBundle("b");
        Bundle c = bundle.getBundle("c");
        blockedUsers.clear();
        if (b != null) {
            int size = b.getInt("size");
            for (int i = 0; i < size; i++) {
                blockedUsers.add((BlockedUser) b.getSerializable(String.valueOf(i)));
            }
        }
        cancelUsers.clear();
        if (c != null) {
            int size = c.getInt("size");
            for (int i = 0; i < size; i++) {
                cancelUsers.add((BlockedUser) c.getSerializable(String.valueOf(i)));
            }
        }

    }

    /**
     * Clearing both lists before the request means a refetch also discards any pending unblock
     * marks. The request sends the current player's UID and token.
     */
    public void fetchUsers() {
        final MyProgressDialog networkProgressView = new MyProgressDialog(_activity);
        networkProgressView.show();
        cancelUsers.clear();
        blockedUsers.clear();
        x.task().run(new GetBlockedUsersRequest(
                PlayerProxy.get().getUID(),
                PlayerProxy.get().getToken(),
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(final HashMap<String, Object> results) {
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                // The server list is appended to the just-cleared list, and
                                // refreshView then rebuilds the activity's grid from it.
                                List<BlockedUser> lst = (List<BlockedUser>)results.get("BlockedUsers");
                                blockedUsers.addAll(lst);
                                _activity.refreshView();
                                networkProgressView.progressDone("");
                            }
                        });
                    }

                    @Override
                    public void onFailure(ReturnCode errorCode) {
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the dialog is dismissed and the screen closes instead
                                // of showing an empty list.
                                networkProgressView.dismiss();
                                _activity.finish();
                            }
                        });
                    }
                }
        ));
    }

    /**
     * These users are only hidden from the view until done sends one unblock call per entry.
     */
    public List<BlockedUser> cancelUsers = new ArrayList<>();

    public int getCancelUserCount() {
        return cancelUsers.size();
    }

    public void addCancelUser(BlockedUser btn) {
        cancelUsers.add(btn);
    }

    /**
     * Unblock calls run in the background, each with a null callback, so done does not wait for or
     * check their results.
     */
    public void done() {
        final MyProgressDialog networkProgressView = new MyProgressDialog(_activity);
        networkProgressView.show();
        x.task().run(new Runnable() {
            @Override
            public void run() {
                for (BlockedUser blockedUser : cancelUsers) {
                    BlockedUserManager.get().cancelBlockUser(blockedUser.getUid(), null);
                }
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        networkProgressView.forceShowDelay();
                        // The listener is set before progressDone so the activity finishes once
                        // the dialog completes.
                        networkProgressView.setOnDoneListener(new MyProgressDialog.OnDoneListener() {
                            @Override
                            public void onDone() {
                                _activity.finish();
                            }
                        });
                        networkProgressView.progressDone("");
                    }
                });
            }
        });

    }
}
