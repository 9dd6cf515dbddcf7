/*
 * Keeps the current player's home-feed events in an in-memory list and mirrors each change into
 * the HomeEventEntity table, working as a PureMVC proxy that is registered with the shared facade
 * under NAME. readDataFromSQL fills the list from the database and also loads the matching ghost
 * events into GhostEventManager's cache, which is why onRegister registers that manager first.
 * updateOrCreate turns a server Activity into a stored row, and the remove methods drop entries
 * from both the list and the table. viewEvent keeps a per-event "already viewed" flag in
 * SharedPreferences.
 */
package com.welrorel.event.model;

import android.content.SharedPreferences;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class HomeEventManager extends Proxy {
    public final static String NAME = "HomeEventManager";
    public final List<HomeEventEntity> cache = new ArrayList<>();
    public static long checkpoint;

    public HomeEventManager() {
        super(HomeEventManager.NAME);
    }

    public static void register() {
        if (!MyFacade.get().hasProxy(HomeEventManager.NAME)) {
            HomeEventManager manager = new HomeEventManager();
            MyFacade.get().registerProxy(manager);
        }
    }

    public static void remove() {
        MyFacade.get().removeProxy(HomeEventManager.NAME);
    }

    /**
     * The cast result depends on register() having already run, because this method never
     * registers the proxy itself.
     */
    public static HomeEventManager get() {
        return (HomeEventManager) MyFacade.get().retrieveProxy(HomeEventManager.NAME);
    }

    @Override
    public void onRegister() {
        // readDataFromSQL later writes into GhostEventManager.get().cache, so the ghost manager
        // has to be registered whenever this proxy is.
        GhostEventManager.register();
    }

    @Override
    public void onRemove() {

    }

    public boolean isEmpty() {
        return cache.isEmpty();
    }

    /**
     * Only the first entry with a matching ID is removed. Returning right after remove stops the
     * for-each iterator from advancing past a structural change, which would otherwise throw
     * ConcurrentModificationException.
     */
    public void removeCache(String dateID) {
        for (HomeEventEntity e : cache) {
            if (e.getEventID().equals(dateID)) {
                cache.remove(e);
                return;
            }
        }
    }

    public void remove(HomeEventEntity e) {
        // The cache entry is dropped before the delete, so a DbException, which is only logged,
        // leaves the row in the table but not in the list.
        try {
            removeCache(e.getEventID());
            MyFacade.getDB().delete(e);
        } catch (DbException ex) {
            LogUtil.e(ex.getMessage());
        }
    }

    public void removeBy(String eventID) {
        try {
            removeCache(eventID);
            WhereBuilder bySQL = WhereBuilder.b("dateID", "==", eventID);
            MyFacade.getDB().delete(HomeEventEntity.class, bySQL);
        } catch (DbException ex) {
            LogUtil.e(ex.getMessage());
        }
    }

    public void removeAll() {
        try {
            cache.clear();
            MyFacade.getDB().delete(HomeEventEntity.class);
        } catch (DbException ex) {
            LogUtil.e(ex.getMessage());
        }
    }

    /**
     * The table rows are deleted by the userID column first. The list is then rebuilt from a copy
     * of the entries whose author differs, rather than removing while iterating over it.
     */
    public void removeByAuthorID(String authorID) {
        if (cache != null) {
            try {
                MyFacade.getDB().delete(HomeEventEntity.class, WhereBuilder.b("userID", "==", authorID));
            } catch (DbException e) {
                LogUtil.e(e.getMessage());
            }
            ArrayList<HomeEventEntity> temp = new ArrayList<>();
            for (HomeEventEntity e : cache) {
                if (!e.getAuthorID().equals(authorID)) {
                    temp.add(e);
                }
            }
            cache.clear();
            cache.addAll(temp);
        }
    }

    public int readDataFromSQL(int limit) {
        int count = 0;
        try {
            List<HomeEventEntity> list;
            // A limit of zero or below loads every row for the player, while a positive limit caps
            // the row count.
            if (limit <= 0) {
                list = MyFacade.getDB().selector(HomeEventEntity.class)
                        .where("playerID", "==", PlayerProxy.get().getUID())
                        .orderBy("createTime", false)
                        .findAll();
            } else {
                list = MyFacade.getDB().selector(HomeEventEntity.class)
                        .where("playerID", "==", PlayerProxy.get().getUID())
                        .orderBy("createTime", false)
                        .limit(limit)
                        .findAll();
            }
            // A null result returns before cache.clear(), so the previous list is kept. An empty
            // result clears the list and returns 0.
            if (list == null) {
                return count;
            }
            cache.clear();
            if (list.isEmpty()) {
                return count;
            }

            cache.addAll(list);
            String[] array = new String[cache.size()];
            for (int i = 0; i < cache.size(); i++) {
                HomeEventEntity he = cache.get(i);
                array[i] = he.getEventID();
            }
            // The IN query receives the event IDs of every cached entry, for example ["a","b"]
            // when two events are cached.
            if (array.length == 0) {
                return count;
            }
            // Load the ghost events belonging to the cached home events
            List<GhostEventEntity> eventList = MyFacade.getDB().selector(GhostEventEntity.class)
                    .where("dateID", "IN", array)
                    .findAll();
            // If the ghost query yields null, 0 is returned even though the cache has already been
            // filled, so a caller cannot tell this apart from an empty table.
            if (eventList == null) {
                return count;
            }
            for (GhostEventEntity e : eventList) {
                // Ghost events are keyed by their dateID, so a later row with the same dateID
                // replaces an earlier one.
                GhostEventManager.get().cache.put(e.getDateID(), e);
            }
            count = list.size();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }

        return count;
    }

    public HomeEventEntity findEntity(String dateID) {
        HomeEventEntity backDate = null;
        try {
            // This lookup is scoped to the current player, so the same event stored for another
            // player is not found and updateOrCreate creates a new entity.
            backDate = MyFacade.getDB().selector(HomeEventEntity.class)
                    .where("eventID", "==", dateID)
                    .and("playerID", "==", PlayerProxy.get().getUID())
                    .findFirst();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return backDate;
    }

    /**
     * When two cached entries share an event ID, the later one in list order wins.
     */
    public HashMap<String, HomeEventEntity> buildCacheMap() {
        HashMap<String, HomeEventEntity> dict = new HashMap<>();
        if (cache != null) {
            for (HomeEventEntity event : cache) {
                dict.put(event.getEventID(), event);
            }
        }
        return dict;
    }

    /**
     * Each entry goes through remove(), so it is deleted from the table and also dropped from the
     * in-memory list.
     */
    public void removeSqlByCache(HashMap<String, HomeEventEntity> eventMap) {
        Set<Map.Entry<String, HomeEventEntity>> entrys = eventMap.entrySet();
        for (Map.Entry<String, HomeEventEntity> entry : entrys) {
            HomeEventEntity e = entry.getValue();
            remove(e);
        }
    }

    public static File buildPosterFile(String domain) {
        // The same domain always maps to the same file, for example a domain hashing to "abc…"
        // becomes COVER_POOL_DIR/abc….jpg.
        String key = Encrypt.md5(domain);
        return new File(ImageDirectory.COVER_POOL_DIR, key + ".jpg");
    }

    public HomeEventEntity updateOrCreate(final Activity data, long localTime, long serverTime) {
        HomeEventEntity backDate = findEntity(data.getAid());
        if (backDate == null) {
            backDate = this.create(data, localTime, serverTime);
        } else {
            this.update(backDate, data, localTime, serverTime);
        }
        saveEntity(backDate);
        return backDate;
    }

    public void update(HomeEventEntity backDate, final Activity data, long localTime, long serverTime) {
        // createTime is set to the current wall-clock milliseconds, and readDataFromSQL orders by
        // this column.
        backDate.setCreateTime(System.currentTimeMillis());
    }

    public HomeEventEntity create(final Activity data, long localTime, long serverTime) {
        HomeEventEntity backDate = new HomeEventEntity();
        backDate.setAuthorID(data.getUid());
        backDate.setEventID(data.getAid());
        // The owner is set to the player logged in now, which is the value readDataFromSQL and
        // findEntity filter on.
        backDate.setPlayerID(PlayerProxy.get().getUID());
        update(backDate, data, localTime, serverTime);
        return backDate;
    }

    public void saveEntity(HomeEventEntity entity) {
        try {
            DbManager db = MyFacade.getDB();
            Selector<HomeEventEntity> wher = db.selector(HomeEventEntity.class)
                    .where("dateID", "==", entity.getEventID());
            HomeEventEntity first = wher.findFirst();
            if (first == null) {
                db.saveBindingId(entity);
            } else {
                db.update(entity, "createTime");
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }


    // Returns true if the event was already viewed before, and marks it as viewed otherwise
    public boolean viewEvent(String eventID) {
        boolean ret = true;
        // Each event has its own preferences object from CommonUtils, so the flag is kept per
        // event ID and survives restarts.
        SharedPreferences preferences = CommonUtils.getEventViewCountPreferences(eventID);
        if (!preferences.getBoolean("viewEvent", false)) {
            preferences.edit().putBoolean("viewEvent", true).apply();
            ret = false;
        }
        return ret;
    }
}
