/*
 * A PureMVC mediator that drives the friend list screen: it answers named notifications by
 * refreshing, stopping or flagging the fragment it holds, and runs the friend sync when
 * "FetchFriends" arrives. The sync pages through the server with FriendListFetchRequest and saves
 * each returned user through PeopleAccessor. It then removes local type-2 friends the server no
 * longer lists. One instance is kept under NAME: register either creates it or points it at a new
 * fragment, and the fragment removes it in onDestroyView.
 */
package com.welrorel.home.fragments;

import android.content.Context;
import android.os.Vibrator;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.home.model.PeopleDownloader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.User;
import com.welrorel.thrift.requests.FriendListFetchRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class FriendListVM extends Mediator {
    public static final String NAME = "FriendListVM";


    /**
     * Follows the last connect or disconnect notification; starts true.
     */
    private boolean _connected = true;


    private FriendListFragment _fragment;
    /**
     * Time of the last vibration, used to space vibrations at least 2000 ms apart.
     */
    private long lastVibratorTime = 0;

    public FriendListVM(FriendListFragment f) {
        super(NAME, null);
        _fragment = f;
    }

    public static void register(FriendListFragment f) {
        if (MyFacade.get().hasMediator(NAME)) {
            // Reuses the registered mediator and only replaces its fragment, so sync state such as
            // uidLock carries over to the new fragment view.
            FriendListVM.get()._fragment = f;
        } else {
            MyFacade.get().registerMediator(new FriendListVM(f));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static FriendListVM get() {
        return (FriendListVM) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void handleNotification(INotification notification) {

        PlayerProxy playerDataProxy = PlayerProxy.get();

        if (playerDataProxy.getPlayerMode() != PlayerProxy.PlayerMode.PLAYER)  // no player don't need process below msg
            return;

        switch (notification.getName()) {
            case "UiUpdateFriend":
            case "UIBeRemoved":
            case "MESSAGE_UI_DISPLAY_ADD":
            case "MESSAGE_UI_DISPLAY":
                _fragment.notifyDataChanged();
                break;
            case "UIFriendListRefreshComplete":
                _fragment.refreshComplete();
                break;
            case "FetchFriends":
                // The body may be null, as in the fragment's own sends, which carry no body.
                fetchFriends((String) notification.getBody());
                break;
            case "UI_MESSAGE_VIBRATOR":  //收到消息震动
                // Vibrates only when no "ChatVM" mediator is registered and at least 2000 ms have
                // passed; e.g. messages at 0 ms and 1500 ms give one vibration, and a third at
                // 2100 ms gives a second.
                if (!MyFacade.get().hasMediator("ChatVM") && System.currentTimeMillis() - lastVibratorTime >= 2000) {
                    lastVibratorTime = System.currentTimeMillis();
                    Vibrator vibrator = (Vibrator) MyFacade.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    // Pattern: wait 100 ms, vibrate 400, wait 100, vibrate 400; -1 means no
                    // repeat.
                    vibrator.vibrate(new long[]{100, 400, 100, 400}, -1);
                }
                break;
            case "AccessServUIConnected":
                _fragment.onServerConnected();
                _connected = true;
                break;
            case "AccessServUIDisconnected":
                _fragment.onServerDisconnected();
                _connected = false;
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UIBeRemoved",
                "UiUpdateFriend",
                "MESSAGE_UI_DISPLAY_ADD",
                "MESSAGE_UI_DISPLAY",
                "UIFriendListRefreshComplete",
                "FetchFriends",
                "UI_MESSAGE_VIBRATOR",
                "AccessServUIConnected",
                "AccessServUIDisconnected",
        };
    }

    @Override
    public void onRegister() {
        super.onRegister();

        // Registers the accessor and downloader that fetchFriends relies on, when this mediator is
        // registered.
        PeopleAccessor.register();
        PeopleDownloader.register();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    private boolean fetchingFriends = false;//防止并发请求
    /**
     * UIDs collected from every page of the current sync; cleared at its start.
     */
    private HashSet<String> friendUIDS = new HashSet<>();
    /**
     * Copy of the UIDs from the last sync in which no page failed, handed out by getUidLock.
     */
    private HashSet<String> uidLock = new HashSet<>();
    /**
     * Set by any failed page; while true, the removal pass and the uidLock update are skipped, so
     * a partial list never deletes friends.
     */
    private boolean fetchFailure = false;

    public HashSet<String> getUidLock() {
        return uidLock;
    }

    public void fetchFriends(String changedFriendUID) {
        // A second request while one runs only ends the pull-to-refresh animation and returns.
        if (fetchingFriends) {
            MyFacade.get().sendUINotification("UIFriendListRefreshComplete");
            return;
        }
        try {
            fetchingFriends = true;
            long checkPoint = -1;
            friendUIDS.clear();
            PeopleAccessor.get().readFriendFromSQLAndInitAdmin();
            fetchFailure = false;
            // Starts at checkpoint -1. Each call returns the "pages" value to pass next, and the
            // loop ends at 0 or less. E.g. -1 → 3 → 7 → 0 makes three requests; a failure returns
            // 0 and stops early.
            checkPoint = fetchFriends(checkPoint);
            while (checkPoint > 0) {

                checkPoint = fetchFriends(checkPoint);
            }

            MyFacade.get().sendUINotification("UiUpdateFriend");
            MyFacade.get().sendUINotification("UIFriendListRefreshComplete");

            // Sends "FRIEND_FETCH_SUCCESS" only when the changed UID matches the currently
            // selected friend.
            if (changedFriendUID != null) {
                if (PeopleAccessor.get().getSelectFriend() != null && PeopleAccessor.get().getSelectFriend().getUid().equals(changedFriendUID)) {
                    MyFacade.get().sendUINotification("FRIEND_FETCH_SUCCESS");
                }
            }

            // Reloads local friends and removes each one of type 2 whose UID was absent from every
            // page, then sends "UiUpdateFriend" once if any were removed.
            if (!fetchFailure) {
                boolean needToRefresh = false;
                PeopleAccessor.get().readFriendFromSQL();
                List<HumanEntity> friendList = new ArrayList<>();
                friendList.addAll(PeopleAccessor.get().getFriends());
                if (friendList.size() > 0) {
                    for (HumanEntity entity : friendList) {
                        if (!friendUIDS.contains(entity.getUid()) && entity.getType() == 2) {
                            //远程 没有 本地 有 删除本地
                            needToRefresh = true;
                            PeopleAccessor.get().beRemoved(entity.getUid());
                        }
                    }
                    if (needToRefresh) {
                        MyFacade.get().sendUINotification("UiUpdateFriend");
                    }
                }
                uidLock.clear();
                uidLock.addAll(friendUIDS);
            }
            fetchingFriends = false;
        } catch (Exception e) {
            // Errors are logged and swallowed; finally still clears the busy flag so the next
            // fetch can run.
            LogUtil.e("fetchFriends  " + e.getMessage());
            fetchingFriends = false;
        } finally {
            fetchingFriends = false;
        }
    }

    public long fetchFriends(long cp) {
        // One-element array so the listener can set the result; it stays -1 if no callback has run
        // by the time run() returns.
        final long[] ret = {-1};

        PlayerProxy player = PlayerProxy.get();

        new FriendListFetchRequest(player.getUID(), player.getToken(), cp,
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        List<User> options = (List<User>) results.get("list");
                        // The server's next checkpoint, handed back to the paging loop.
                        ret[0] = (Long) results.get("pages");
                        for (User u : options) {
                            friendUIDS.add(u.getUid());
                            PeopleAccessor peopleAccessor = PeopleAccessor.get();
                            HumanEntity entity = peopleAccessor.findFriendEntity(u.getUid());
                            if (entity == null) { //本地没有， 说明是新增的好友
                                peopleAccessor.createFriend(u);
                            } else {                                                // 本地有说明更新
                                peopleAccessor.updateFriendEntity(entity, u);
                            }
                        }
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        // 0 stops the paging loop, and fetchFailure blocks the removal pass.
                        ret[0] = 0;
                        fetchFailure = true;
                        LogUtil.e("获取服务器好友数据..." + code);
                    }
                }).run();
        return ret[0];
    }

    public boolean isConnected() {
        return _connected;
    }
}
