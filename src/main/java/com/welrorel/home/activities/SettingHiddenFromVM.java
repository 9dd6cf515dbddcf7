/*
 * A PureMVC mediator, stored in MyFacade under NAME, holds the state of the hidden-from settings
 * screen: the users the player is hidden from and the ones marked to be un-hidden. The activity
 * registers it, then restores its lists or calls fetchUsers, adds marks through addCancelUser, and
 * calls done to send one cancelHideMeFrom per mark. Removing the mediator discards both lists.
 * Both lists can be saved into a Bundle and read back by index. Network work runs on xutils' task
 * runner, and activity updates are wrapped in ThreadHelper.run.
 */
package com.welrorel.home.activities;

import android.os.Bundle;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.BlockedUser;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.GetUsersHiddenFromRequest;
import com.welrorel.ui.MyProgressDialog;
import com.melnedor.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.x;

public class SettingHiddenFromVM extends Mediator {
    public static final String NAME = "SettingHiddenFromVM";
    public SettingHiddenFromActivity _activity;

    public SettingHiddenFromVM(SettingHiddenFromActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    /**
     * An existing mediator keeps its lists and is just rebound to the new activity. Otherwise a
     * new one starts empty.
     */
    public static void register(SettingHiddenFromActivity activity) {
        if (MyFacade.get().hasMediator(NAME)) {
            get()._activity = activity;
        } else {
            MyFacade.get().registerMediator(new SettingHiddenFromVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static SettingHiddenFromVM get() {
        return (SettingHiddenFromVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * Inner bundle "b" holds blockedUsers and "c" holds cancelUsers. Each stores "size" and
     * elements keyed by index, so three users give keys "0", "1" and "2".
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
     * Both lists are cleared first, so repeated restores do not duplicate entries. A missing inner
     * bundle leaves its list empty.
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
     * Clearing both lists before the request means a refetch also drops any pending marks.
     */
    public void fetchUsers() {
        final MyProgressDialog networkProgressView = new MyProgressDialog(_activity);
        networkProgressView.show();
        cancelUsers.clear();
        blockedUsers.clear();
        x.task().run(new GetUsersHiddenFromRequest(
                PlayerProxy.get().getUID(),
                PlayerProxy.get().getToken(),
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(final HashMap<String, Object> results) {
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                networkProgressView.forceShowDelay();
                                // Users are read from the "UsersHiddenFrom" result key and
                                // appended to the emptied list before the grid is rebuilt.
                                blockedUsers.addAll((List<BlockedUser>)results.get("UsersHiddenFrom"));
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
                                // On failure the dialog is dismissed and the screen closes.
                                networkProgressView.dismiss();
                                _activity.finish();
                            }
                        });
                    }
                }
        ));
    }

    /**
     * The users marked in the activity stay hidden from the grid until done sends them.
     */
    public List<BlockedUser> cancelUsers = new ArrayList<>();

    public int getCancelUserCount() {
        return cancelUsers.size();
    }

    public void addCancelUser(BlockedUser btn) {
        cancelUsers.add(btn);
    }

    public void done() {
        final MyProgressDialog networkProgressView = new MyProgressDialog(_activity);
        networkProgressView.show();
        x.task().run(new Runnable() {
            @Override
            public void run() {
                // Each call passes a null callback, so individual results are neither awaited nor
                // checked.
                for (BlockedUser blockedUser : cancelUsers) {
                    BlockedUserManager.get().cancelHideMeFrom(blockedUser.getUid(), null);
                }
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        // The finish listener is attached before progressDone so the screen closes
                        // when the dialog completes.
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
