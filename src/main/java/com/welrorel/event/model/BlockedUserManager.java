/*
 * Keeps the current player's list of users they block and list of users they hide from, each held
 * at three levels: a server reached through request objects passed to x.task(), database rows
 * reached through MyFacade.getDB(), and an in-memory entity list plus a uid set used for quick
 * checks. A server fetch replaces the stored rows, empties the cached list and clears the uid set,
 * so the next read reloads from the database. Block, hide and their cancel calls report to an
 * optional listener and then patch the uid set, and the cancel calls also delete the stored row.
 * Blocking and hiding follow identical, separate paths that share no state.
 */
package com.welrorel.event.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyBlockingUserEntity;
import com.welrorel.coredata.entities.MyHidingUserEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.BlockedUser;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.BlockUserRequest;
import com.welrorel.thrift.requests.CancelBlockingUserRequest;
import com.welrorel.thrift.requests.CancelHidingMeRequest;
import com.welrorel.thrift.requests.GetBlockedUsersRequest;
import com.welrorel.thrift.requests.GetUsersHiddenFromRequest;
import com.welrorel.thrift.requests.HideMeRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * Lives in the MyFacade proxy registry under NAME; get() reuses the registered instance, so
 * callers going through it share the same caches.
 */
public class BlockedUserManager extends Proxy {

    public final static String NAME = "BlockedUserManager";

    /**
     * Cached rows for the current player; an empty list counts as not loaded, so
     * getMyBlockingUsers queries the database again on each call while there are none.
     */
    private ArrayList<MyBlockingUserEntity> blockingUserEntities = new ArrayList<>();

    private ArrayList<MyHidingUserEntity> hidingUserEntities = new ArrayList<>();

    /**
     * Uids known to be blocked, possibly only some of them: checkAlreadyBlocked fills it lazily
     * and stops at the first match, and a successful blockUser adds a uid here without writing any
     * row.
     */
    private HashSet<String> blockingSet = new HashSet<>();

    /**
     * Same role as blockingSet, for users hidden from.
     */
    private HashSet<String> hidingSet = new HashSet<>();

    /**
     * True while a blocked-users request is in flight, so overlapping
     * fetchMyBlockingUsersFromServer calls send only one request; it is reset on both success and
     * failure so a later call can retry.
     */
    private boolean fetchingBlock = false;

    private boolean fetchingHide = false;

    /**
     * Returns the proxy registered under NAME, creating and registering one on first use.
     */
    public static BlockedUserManager get() {
        BlockedUserManager manager;
        if (MyFacade.get().hasProxy(BlockedUserManager.NAME)) {
            manager = (BlockedUserManager) MyFacade.get().retrieveProxy(BlockedUserManager.NAME);
        } else {
            manager = new BlockedUserManager();
            MyFacade.get().registerProxy(manager);
        }
        return manager;
    }

    public BlockedUserManager() {
        super(NAME, null);
    }


    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {

    }

    /**
     * Answers from blockingSet first; on a miss it loads the cached or stored rows and scans them,
     * adding each uid it passes to the set. For rows A, B, C and a query for B, A and B are added
     * and true is returned before C is reached; for an absent uid all rows are added and false is
     * returned.
     */
    public boolean checkAlreadyBlocked(String uid) {
        if (blockingSet.contains(uid)) {
            return true;
        } else {
            getMyBlockingUsers();
            for (MyBlockingUserEntity blockingUserEntity : blockingUserEntities) {
                blockingSet.add(blockingUserEntity.getUid());
                if (blockingUserEntity.getUid().equals(uid)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Same lookup as checkAlreadyBlocked, over the hidden-from set and rows.
     */
    public boolean checkAlreadyHiddenFrom(String uid) {
        if (hidingSet.contains(uid)) {
            return true;
        } else {
            getMyHidingUsers();
            for (MyHidingUserEntity hidingUserEntity : hidingUserEntities) {
                hidingSet.add(hidingUserEntity.getUid());
                if (hidingUserEntity.getUid().equals(uid)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Refreshes both lists from the server only when the player is in PLAYER mode and otherwise
     * does nothing; neither fetch gets a listener.
     */
    public void fetchFromServer() {
        if (PlayerProxy.get().getPlayerMode() == PlayerProxy.PlayerMode.PLAYER) {
            fetchMyBlockingUsersFromServer(null);
            fetchMyHidingUsersFromServer(null);
        }
    }

    /**
     * Sends a block request carrying the player's uid and token. On success the caller's listener
     * runs before uid enters blockingSet, so a check made from inside the listener does not yet
     * see it; no database row or cached entry is written here.
     */
    public void blockUser(final String uid, final OnResultListener onResultListener) {
        BlockUserRequest request = new BlockUserRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), uid, new RequestBase.OnResultListener() {

            @Override
            public void onSuccess(HashMap<String, Object> results) {
                if (onResultListener != null) {
                    onResultListener.onSuccess(results);
                }
                blockingSet.add(uid);
            }

            @Override
            public void onFailure(ReturnCode code) {
                if (onResultListener != null) {
                    onResultListener.onFailure(code);
                }
            }

        });
        x.task().run(request);
    }

    /**
     * Mirror of blockUser; on success it also drops uid from blockingSet and then from the stored
     * rows and cached list, while on failure only the listener is told.
     */
    public void cancelBlockUser(final String uid, final OnResultListener onResultListener) {
        CancelBlockingUserRequest request = new CancelBlockingUserRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), uid, new RequestBase.OnResultListener() {

            @Override
            public void onSuccess(HashMap<String, Object> results) {
                if (onResultListener != null) {
                    onResultListener.onSuccess(results);
                }

                if (blockingSet.contains(uid)) {
                    blockingSet.remove(uid);
                }

                // Removing the row matters because checkAlreadyBlocked falls back to the rows on a
                // set miss and would otherwise still report the user as blocked.
                deleteMyBlockingUser(uid);
            }

            @Override
            public void onFailure(ReturnCode code) {
                if (onResultListener != null) {
                    onResultListener.onFailure(code);
                }
            }

        });
        x.task().run(request);
    }


    /**
     * Hide counterpart of blockUser: on success the listener runs first, then uid is added to
     * hidingSet only.
     */
    public void hideMeFrom(final String uid, final OnResultListener onResultListener) {
        HideMeRequest request = new HideMeRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), uid, new RequestBase.OnResultListener() {

            @Override
            public void onSuccess(HashMap<String, Object> results) {
                if (onResultListener != null) {
                    onResultListener.onSuccess(results);
                }
                hidingSet.add(uid);
            }

            @Override
            public void onFailure(ReturnCode code) {
                if (onResultListener != null) {
                    onResultListener.onFailure(code);
                }
            }

        });
        x.task().run(request);
    }

    /**
     * Hide counterpart of cancelBlockUser, clearing uid from hidingSet, the stored rows and the
     * cached list on success.
     */
    public void cancelHideMeFrom(final String uid, final OnResultListener onResultListener) {
        CancelHidingMeRequest request = new CancelHidingMeRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), uid, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                if (onResultListener != null) {
                    onResultListener.onSuccess(results);
                }
                if (hidingSet.contains(uid)) {
                    hidingSet.remove(uid);
                }

                deleteMyHidingUser(uid);
            }

            @Override
            public void onFailure(ReturnCode code) {
                if (onResultListener != null) {
                    onResultListener.onFailure(code);
                }
            }

        });
        x.task().run(request);
    }

    /**
     * Returns the cached list itself, not a copy, so a caller that changes it changes the cache;
     * when the cache is empty it reloads from the database and replaces the field.
     */
    public ArrayList<MyBlockingUserEntity> getMyBlockingUsers() {
        if (blockingUserEntities.size() != 0) {
            return blockingUserEntities;
        } else {
            blockingUserEntities = getMyBlockingUsersFromSQL();
            return blockingUserEntities;
        }
    }

    /**
     * Same caching rule as getMyBlockingUsers, for hidden-from rows.
     */
    public ArrayList<MyHidingUserEntity> getMyHidingUsers() {
        if (hidingUserEntities.size() != 0) {
            return hidingUserEntities;
        } else {
            hidingUserEntities = getMyHidingUsersFromSQL();
            return hidingUserEntities;
        }
    }

    /**
     * A call made while a fetch is in flight is dropped and its listener never runs. On success
     * the flag is cleared before the listener runs, so the listener may start another fetch.
     */
    public void fetchMyBlockingUsersFromServer(final OnResultListener onResultListener) {
        if (!fetchingBlock) {
            fetchingBlock = true;
            GetBlockedUsersRequest request = new GetBlockedUsersRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {
                    // The "BlockedUsers" entry of the result map is cast unchecked to a list of
                    // BlockedUser.
                    List<BlockedUser> list = (List<BlockedUser>) results.get("BlockedUsers");
                    // Deleting before saving leaves exactly the server's list stored instead of
                    // adding to old rows; it also empties the cached list, so the next
                    // getMyBlockingUsers reloads these rows.
                    deleteMyBlockingUsers();
                    saveMyBlockingUsers(list);
                    // Clearing the set stops uids from before the fetch from answering checks.
                    blockingSet.clear();
                    fetchingBlock = false;
                    if (onResultListener != null) {
                        onResultListener.onSuccess(results);
                    }
                }

                @Override
                public void onFailure(ReturnCode code) {
                    fetchingBlock = false;
                    if (onResultListener != null) {
                        onResultListener.onFailure(code);
                    }

                }
            });
            x.task().run(request);
        }
    }

    /**
     * Hidden-from counterpart of fetchMyBlockingUsersFromServer, reading the "UsersHiddenFrom"
     * entry, which uses the same BlockedUser type.
     */
    public void fetchMyHidingUsersFromServer(final OnResultListener onResultListener) {
        if (!fetchingHide) {
            fetchingHide = true;
            GetUsersHiddenFromRequest request = new GetUsersHiddenFromRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {
                    List<BlockedUser> list = (List<BlockedUser>) results.get("UsersHiddenFrom");
                    deleteMyHidingUsers();
                    saveMyHidingUsers(list);
                    hidingSet.clear();
                    fetchingHide = false;
                    if (onResultListener != null) {
                        onResultListener.onSuccess(results);
                    }
                }

                @Override
                public void onFailure(ReturnCode code) {
                    fetchingHide = false;
                    if (onResultListener != null) {
                        onResultListener.onFailure(code);
                    }
                }
            });
            x.task().run(request);
        }
    }

    /**
     * Selects rows whose my_uid equals the current player's uid, ordered by createTime with the
     * descending flag set. A database error is printed and an empty list returned, which callers
     * treat as not loaded, so the next read retries.
     */
    private ArrayList<MyBlockingUserEntity> getMyBlockingUsersFromSQL() {
        ArrayList<MyBlockingUserEntity> userEntities = new ArrayList<>();
        try {
            List<MyBlockingUserEntity> list = MyFacade.getDB().selector(MyBlockingUserEntity.class)
                    .where("my_uid", "==", PlayerProxy.get().getUID())
                    .orderBy("createTime", true).findAll();
            if (list != null) {
                userEntities.addAll(list);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return userEntities;
    }

    private ArrayList<MyHidingUserEntity> getMyHidingUsersFromSQL() {
        ArrayList<MyHidingUserEntity> userEntities = new ArrayList<>();
        try {
            List<MyHidingUserEntity> list = MyFacade.getDB().selector(MyHidingUserEntity.class)
                    .where("my_uid", "==", PlayerProxy.get().getUID())
                    .orderBy("createTime", true).findAll();
            if (list != null) {
                userEntities.addAll(list);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return userEntities;
    }

    /**
     * Empties the cached list and deletes every row of the table, with no my_uid condition.
     */
    private void deleteMyBlockingUsers() {
        blockingUserEntities.clear();
        try {
            MyFacade.getDB().delete(MyBlockingUserEntity.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void deleteMyHidingUsers() {
        hidingUserEntities.clear();
        try {
            MyFacade.getDB().delete(MyHidingUserEntity.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row whose uid matches, whatever its my_uid, then removes only the first
     * matching entry from the cached list; if the delete throws, the cached list is left as it
     * was.
     */
    private void deleteMyBlockingUser(String uid) {
        try {
            MyFacade.getDB().delete(MyBlockingUserEntity.class, WhereBuilder.b("uid", "==", uid));

            int index = -1;
            for (int i = 0; i < blockingUserEntities.size(); i++) {
                if (blockingUserEntities.get(i).getUid().equals(uid)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                blockingUserEntities.remove(index);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void deleteMyHidingUser(String uid) {
        try {
            MyFacade.getDB().delete(MyHidingUserEntity.class, WhereBuilder.b("uid", "==", uid));

            int index = -1;
            for (int i = 0; i < hidingUserEntities.size(); i++) {
                if (hidingUserEntities.get(i).getUid().equals(uid)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                hidingUserEntities.remove(index);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void saveMyBlockingUsers(List<BlockedUser> users) {
        for (BlockedUser user : users) {
            saveMyBlockingUser(user);
        }
    }

    /**
     * Turns one server record into a row stamped with the current player's uid as my_uid, the
     * column getMyBlockingUsersFromSQL filters on; a failed save is printed and the loop in
     * saveMyBlockingUsers goes on with the next record.
     */
    private void saveMyBlockingUser(BlockedUser user) {
        try {
            MyBlockingUserEntity userEntity = new MyBlockingUserEntity();
            userEntity.setAvatar(user.avatar);
            userEntity.setCreateTime(user.create_time);
            userEntity.setMyUID(PlayerProxy.get().getUID());
            userEntity.setUid(user.uid);
            userEntity.setNickname(user.nickname);
            MyFacade.getDB().save(userEntity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    private void saveMyHidingUsers(List<BlockedUser> users) {
        for (BlockedUser user : users) {
            saveMyHidingUser(user);
        }
    }

    /**
     * Same mapping as saveMyBlockingUser, into the hidden-from table.
     */
    private void saveMyHidingUser(BlockedUser user) {
        try {
            MyHidingUserEntity userEntity = new MyHidingUserEntity();
            userEntity.setAvatar(user.avatar);
            userEntity.setCreateTime(user.create_time);
            userEntity.setMyUID(PlayerProxy.get().getUID());
            userEntity.setUid(user.uid);
            userEntity.setNickname(user.nickname);
            MyFacade.getDB().save(userEntity);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Optional callback for the public request methods: onSuccess receives the request's result
     * map and onFailure its ReturnCode.
     */
    public interface OnResultListener {

        void onSuccess(HashMap<String, Object> results);

        void onFailure(ReturnCode code);

    }


}
