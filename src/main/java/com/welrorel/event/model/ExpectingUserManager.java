/*
 * Keeps, for the player whose UID PlayerProxy reports, a local table of ExpectingUserEntity rows
 * filtered by my_uid. It also holds in-memory state: a per-event count map, a set of event uids
 * and a list cache of the rows. fetchMyExpectings runs on an xUtils background task and calls
 * fetchMyExpectingsFromServer repeatedly, feeding each response's checkpoint into the next request
 * and collecting every page in fetchingResults. Only after the last page does it rewrite the
 * table, carrying over hasRead values from the old rows. It then clears the list cache and sends a
 * UI notification.
 */
package com.welrorel.event.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.ExpectingUserEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.ExpectingUser;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.GetExpectingsRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class ExpectingUserManager extends Proxy {
    public static final String NAME = "ExpectingUserManager";
    /**
     * Maps an event uid to a count; getExpectingUserCount reads a missing key as 0.
     */
    private HashMap<String, Integer> expectingCountMap = new HashMap<>();
    private HashSet<String> myExpectingMap = new HashSet<>();
    /**
     * Paging cursor sent with each request and replaced by each successful response; a run starts
     * it at -1 and treats 0 as the end.
     */
    private long checkPoint;
    /**
     * An empty cache counts as not loaded, so a player with no rows queries the database on every
     * getExpectingUsersFromMemoryOrSQL call.
     */
    private ArrayList<ExpectingUserEntity> cache = new ArrayList<>();
    /**
     * Blocks a second fetch run while one is in flight; it is set on the calling thread and
     * cleared on the background task.
     */
    private boolean fetching = false;
    /**
     * Collects the entities from every page of the current run; it is cleared at the start of each
     * run.
     */
    private ArrayList<ExpectingUserEntity> fetchingResults = new ArrayList<>();
    /**
     * Snapshot of uid to hasRead, taken from the stored rows just before they are deleted.
     */
    private HashMap<String, Boolean> readFlags = new HashMap<>();

    public ExpectingUserManager() {
        super(NAME, null);
    }

    /**
     * Creates and registers the proxy on the first call; later calls return the registered
     * instance.
     */
    public static ExpectingUserManager get() {
        if (MyFacade.get().hasProxy(NAME) == false) {
            ExpectingUserManager manager = new ExpectingUserManager();
            MyFacade.get().registerProxy(manager);
            return manager;
        }
        return (ExpectingUserManager) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {

    }

    /**
     * Database errors are logged and dropped, so callers cannot tell whether the row was written.
     */
    public void saveToSQL(ExpectingUserEntity mExpectingUserEntity) {

        try {
            MyFacade.getDB().save(mExpectingUserEntity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Removes only rows whose my_uid matches the current player; other players' rows stay.
     */
    public void deleteMyExpectingUsersFromSQL() {
        try {
            MyFacade.getDB().delete(ExpectingUserEntity.class,
                    WhereBuilder.b("my_uid", "==", PlayerProxy.get().getUID()));
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Updates one row at a time; a failed update is logged and the loop goes on with the next row.
     */
    public void readAll() {
        ArrayList<ExpectingUserEntity> expectingUserEntities = getExpectingUsersFromSQL();
        for (ExpectingUserEntity item : expectingUserEntities) {
            item.setHasRead(true);
            try {
                MyFacade.getDB().update(item);
            } catch (DbException e) {
                LogUtil.e(e.getMessage());
            }
        }
    }

    /**
     * The flag is set on the passed object first, so it changes even when no stored row matches
     * its uid or the query fails.
     */
    public void read(ExpectingUserEntity entity) {
        entity.setHasRead(true);
        try {
            ExpectingUserEntity expectingUserEntity =
                    MyFacade.getDB().selector(ExpectingUserEntity.class).where("my_uid", "==", PlayerProxy.get().getUID()).and("uid", "==", entity.getUid()).findFirst();
            if (expectingUserEntity != null) {
                expectingUserEntity.setHasRead(true);
                MyFacade.getDB().update(expectingUserEntity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Returns 0 on a database error as well as when nothing is unread.
     */
    public int getUnreadExpectingUsersCount() {
        int count = 0;
        try {
            count = (int) MyFacade.getDB().selector(ExpectingUserEntity.class)
                    .where("my_uid", "==", PlayerProxy.get().getUID()).and("hasRead", "==", false).count();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return count;
    }

    public ArrayList<ExpectingUserEntity> getExpectingUsersFromSQL() {
        ArrayList<ExpectingUserEntity> expectingUserEntities = new ArrayList<>();
        try {
            // orderBy with true sorts newest createTime first; a null result or an error yields an
            // empty list, never null.
            List<ExpectingUserEntity> list = MyFacade.getDB().selector(ExpectingUserEntity.class).where("my_uid", "==", PlayerProxy.get().getUID()).orderBy("createTime", true).findAll();
            if (list != null) {
                expectingUserEntities.addAll(list);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return expectingUserEntities;
    }

    /**
     * On a hit the cache list itself is returned, so a caller's changes to it change the cache. On
     * a miss a new list is returned and the cache gets a copy of its elements.
     */
    public ArrayList<ExpectingUserEntity> getExpectingUsersFromMemoryOrSQL() {
        ArrayList<ExpectingUserEntity> expectingUserEntities;
        if (cache.size() != 0) {
            expectingUserEntities = cache;
        } else {
            expectingUserEntities = new ArrayList<>();
            try {
                List<ExpectingUserEntity> list = MyFacade.getDB().selector(ExpectingUserEntity.class).where("my_uid", "==", PlayerProxy.get().getUID()).orderBy("createTime", true).findAll();
                if (list != null) {
                    expectingUserEntities.addAll(list);
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
            cache.clear();
            cache.addAll(expectingUserEntities);
        }
        return expectingUserEntities;
    }

    public void addMyExpecting(String eventUid) {
        myExpectingMap.add(eventUid);
    }

    public void removeMyExpecting(String eventUid) {
        myExpectingMap.remove(eventUid);
    }

    public boolean isExpecting(String eventUid) {
        return myExpectingMap.contains(eventUid);
    }

    public void setExpectingUserCount(String eventUid, int count) {
        expectingCountMap.put(eventUid, count);
    }

    public int getExpectingUserCount(String eventUid) {
        return expectingCountMap.containsKey(eventUid) ? expectingCountMap.get(eventUid) : 0;
    }

    public void fetchMyExpectings() {
        // Returns without fetching unless the player is in PLAYER mode, has a non-empty UID and no
        // run is in flight.
        if ((PlayerProxy.get().getPlayerMode() != PlayerProxy.PlayerMode.PLAYER) || (PlayerProxy.get().getUID() == null) || (PlayerProxy.get().getUID().length() == 0) || fetching) {
            return;
        }
        // Set before the task is queued, so a call made before the task starts is also turned
        // away.
        fetching = true;
        x.task().run(new Runnable() {
            @Override
            public void run() {
                checkPoint = -1;
                boolean success = false;
                fetchingResults.clear();
                // page through the server until it reports a zero checkpoint
                while (fetchMyExpectingsFromServer()) {
                    if (checkPoint == 0) {
                        success = true;
                        break;
                    }
                }
                if (success) {
                    fetching = false;
                    ArrayList<ExpectingUserEntity> entities = getExpectingUsersFromSQL();
                    // Read flags are captured before the delete so users already stored keep their
                    // hasRead value; uids new to the table keep the false set while parsing.
                    readFlags.clear();
                    for (ExpectingUserEntity entity : entities) {
                        readFlags.put(entity.getUid(), entity.hasRead);
                    }
                    // Deleting and then re-saving replaces the table with the server's list, so
                    // users the server no longer returns are dropped.
                    deleteMyExpectingUsersFromSQL();
                    for (ExpectingUserEntity entity : fetchingResults) {
                        if (readFlags.containsKey(entity.getUid())) {
                            entity.setHasRead(readFlags.get(entity.getUid()));
                        }
                        saveToSQL(entity);
                    }
                    // Clearing the cache makes the next getExpectingUsersFromMemoryOrSQL call
                    // reload from the rewritten table.
                    cache.clear();
                    MyFacade.get().sendUINotification("UIRefreshMyExpectingView");
                } else {
                    fetching = false;
                }
            }
        });
    }

    /**
     * The single-element array lets the anonymous listener set the result. It is read right after
     * run() returns, so true comes back only if onSuccess was called within run().
     */
    private boolean fetchMyExpectingsFromServer() {
        final int[] result = {0};
        RequestBase request = new GetExpectingsRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), checkPoint, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                // The CHECK_POINT value is cast to long, so it must be a Long.
                checkPoint = (long) results.get("CHECK_POINT");
                List<ExpectingUser> expectingUserEntities = (List<ExpectingUser>) results.get("USER_LIST");
                if (expectingUserEntities != null) {
                    for (ExpectingUser user : expectingUserEntities) {
                        ExpectingUserEntity entity = new ExpectingUserEntity();
                        entity.setUid(user.getUid());
                        // Each entity is tagged with the current player's UID, which every my_uid
                        // filter in this class depends on.
                        entity.setMyUID(PlayerProxy.get().getUID());
                        entity.setAvatar(user.getAvatar());
                        entity.setCreateTime(user.getCreate_time());
                        entity.setNickname(user.getNickname());
                        entity.setHasRead(false);
                        fetchingResults.add(entity);
                    }
                }
                result[0] = 1;
            }

            @Override
            public void onFailure(ReturnCode returnCode) {
                result[0] = 0;
            }
        });
        request.run();
        return (result[0] == 1);
    }

}
