/*
 * Records which events the current player follows as FollowEventEntity rows keyed by playerID and
 * dateID, and keeps those rows in the list cache. It maps them to GhostEventEntity rows that it
 * puts into GhostEventManager's shared cache map. Loads replace cache from the database, while
 * addEvent and addCache put new follows at its front and skip dateIDs already there. Registration
 * loads the newest 30 follows. remove clears both the list entry and the row, while removeAll and
 * deleteSomeByMap touch only the database.
 */
package com.welrorel.event.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.FollowEventEntity;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.host.model.player.PlayerProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class FollowEventManager extends Proxy {
    public static long checkpoint = 0;
    public static final String NAME = "FollowEventManager";
    /**
     * Follow rows in load order, with additions at index 0; filled by getAll, addCache and
     * addEvent.
     */
    public final List<FollowEventEntity> cache = new ArrayList<>();

    public FollowEventManager() {
        super(NAME, null);
    }

    /**
     * Creates and registers the proxy on the first call; later calls return the registered
     * instance.
     */
    public static FollowEventManager get() {
        if (MyFacade.get().hasProxy(NAME) == false) {
            FollowEventManager manager = new FollowEventManager();
            MyFacade.get().registerProxy(manager);
            return manager;
        }
        return (FollowEventManager) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {
        // Runs once per registration, so the first get() loads up to 30 follows and their events.
        readDataFromSQL(30);
    }

    @Override
    public void onRemove() {

    }

    /**
     * Returns the number of event rows found, which can be smaller than the number of follows when
     * an event row is missing. getAll also resets this.cache as a side effect.
     */
    public int readDataFromSQL(int count) {
        List<GhostEventEntity> eventList = getAll(count);
        if (eventList.isEmpty()) {
            return 0;
        }
        for (GhostEventEntity event : eventList) {
            // GhostEventManager.get() registers that proxy if needed, so the shared map exists
            // here.
            GhostEventManager.get().cache.put(event.getDateID(), event);
        }
        return eventList.size();
    }



    /**
     * Removes only the first entry with a matching dateID.
     */
    public void removeCache(String eventID) {
        for (FollowEventEntity item : cache) {
            if (item.getDateID().equals(eventID)) {
                cache.remove(item);
                // Leaving the loop right after remove keeps the next iteration from throwing
                // ConcurrentModificationException on the changed list.
                break;
            }
        }
    }

    /**
     * If two cached rows share a dateID, the later one wins; deleteSomeByMap deletes every row
     * left in such a map.
     */
    public HashMap<String, FollowEventEntity> generateCheckMap() {
        HashMap<String, FollowEventEntity> ret = new HashMap<>();
        for(FollowEventEntity e: cache) {
            ret.put(e.getDateID(), e);
        }
        return ret;
    }

    /**
     * Deletes by entity, one row at a time, logging failures and going on; cache is not touched.
     */
    public void deleteSomeByMap(HashMap<String, FollowEventEntity> checkmap) {
        for (Map.Entry<String, FollowEventEntity> entry : checkmap.entrySet()) {
            FollowEventEntity followEvent = entry.getValue();
            try {
                MyFacade.getDB().delete(followEvent);
            } catch (DbException e) {
                LogUtil.e("Error", e);
            }
        }
    }

    /**
     * Runs two queries: first the player's follows, newest createTime first and at most count of
     * them, then the events whose dateID is in that list.
     */
    public List<GhostEventEntity> getAll(int count) {
        List<GhostEventEntity> eventList;
        try {
            List<FollowEventEntity> followEventList = MyFacade.getDB().selector(FollowEventEntity.class).where("playerID", "==", PlayerProxy.get().getUID()).orderBy("createTime", true).limit(count).findAll();
            // A null result leaves cache as it was; any non-null result replaces it, and an empty
            // one leaves it empty.
            if (followEventList == null) return new ArrayList<>();
            cache.clear();
            if (followEventList.isEmpty()) {
                return new ArrayList<>();
            } else {
                cache.addAll(followEventList);
                String[] eventIDList = new String[followEventList.size()];
                for (int i = 0; i < followEventList.size(); i++) {
                    FollowEventEntity item = followEventList.get(i);
                    eventIDList[i] = item.getDateID();
                }
                // This query has no orderBy, so the events' order is not tied to the follow order,
                // and follows without a stored event have no entry.
                eventList = MyFacade.getDB().selector(GhostEventEntity.class).where("dateID", "in", eventIDList).findAll();
                if (eventList != null) {
                    return eventList;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Same as getAll(int) with no limit on the number of follows, but ordered by ascending createTime.
     */
    public List<GhostEventEntity> getAll() {
        List<GhostEventEntity> eventList;
        try {
            List<FollowEventEntity> followEventList = MyFacade.getDB().selector(FollowEventEntity.class).where("playerID", "==", PlayerProxy.get().getUID()).orderBy("createTime", false).findAll();
            if (followEventList == null) return new ArrayList<>();
            cache.clear();
            if (followEventList.isEmpty()) {
                return new ArrayList<>();
            } else {
                // Here the cache holds the oldest follow first.
                cache.addAll(followEventList);
                String[] eventIDList = new String[followEventList.size()];
                for (int i = 0; i < followEventList.size(); i++) {
                    FollowEventEntity item = followEventList.get(i);
                    eventIDList[i] = item.getDateID();
                }
                eventList = MyFacade.getDB().selector(GhostEventEntity.class).where("dateID", "in", eventIDList).findAll();
                if (eventList != null) {
                    return eventList;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Ignores an object whose dateID is already cached; otherwise it puts the object at index 0.
     */
    public void addCache(FollowEventEntity object) {
        for(FollowEventEntity item: cache) {
            if (item.getDateID().equals(object.getDateID())) {
                return;
            }
        }
        cache.add(0, object);
    }

    /**
     * Creates the follow row with the current wall-clock time only when none exists, and leaves
     * this.cache alone. The event goes into GhostEventManager's map either way.
     */
    public void addEventInSQL(GhostEventEntity ghostEventEntity) {
        try {
            String myUID = PlayerProxy.get().getUID();
            FollowEventEntity followEvent = MyFacade.getDB().selector(FollowEventEntity.class).where("playerID", "==", myUID).and("dateID", "==", ghostEventEntity.getDateID()).findFirst();
            if (followEvent == null) {
                followEvent = new FollowEventEntity();
                followEvent.setPlayerID(myUID);
                followEvent.setUserID(ghostEventEntity.getUserID());
                followEvent.setDateID(ghostEventEntity.getDateID());
                followEvent.setCreateTime(System.currentTimeMillis());
                MyFacade.getDB().saveBindingId(followEvent);
            }
            GhostEventManager.get().cache.put(ghostEventEntity.getDateID(), ghostEventEntity);
        } catch (DbException e) {
            LogUtil.e("Error", e);
        }
    }


    public void addEvent(GhostEventEntity ghostEventEntity) {
        try {
            String myUID = PlayerProxy.get().getUID();
            FollowEventEntity followEvent = MyFacade.getDB().selector(FollowEventEntity.class).where("playerID", "==", myUID).and("dateID", "==", ghostEventEntity.getDateID()).findFirst();
            // A new follow gets one less than the first cached createTime, e.g. a head of 5000
            // gives 4999, or 0 when cache is empty. If cache came from getAll(), whose first item
            // has the smallest createTime, the new value sorts ahead of it.
            long createTime = 0L;
            if (!cache.isEmpty()) {
                createTime = cache.get(0).getCreateTime() - 1;
            }
            // An existing follow leaves both the row and the caches unchanged.
            if (followEvent == null) {
                followEvent = new FollowEventEntity();
                followEvent.setPlayerID(myUID);
                followEvent.setUserID(ghostEventEntity.getUserID());
                followEvent.setDateID(ghostEventEntity.getDateID());
                followEvent.setCreateTime(createTime);
                MyFacade.getDB().saveBindingId(followEvent);
                addCache(followEvent);
                GhostEventManager.get().cache.put(ghostEventEntity.getDateID(), ghostEventEntity);
            }
        } catch (DbException e) {
            LogUtil.e("Error", e);
        }
    }

    public void remove(String eventID) {
        try {
            // The list entry goes first, so it is dropped even if the database delete then fails.
            removeCache(eventID);
            String myUID = PlayerProxy.get().getUID();
            WhereBuilder whereBuilder = WhereBuilder.b("playerID", "==", myUID);
            whereBuilder.and("dateID", "==", eventID);
            MyFacade.getDB().delete(FollowEventEntity.class, whereBuilder);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Deletes the follow rows of every player, not only the current one, and leaves cache
     * unchanged.
     */
    public void removeAll() {
        try {
            MyFacade.getDB().delete(FollowEventEntity.class);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Asks the database, not cache, and returns false on a database error.
     */
    public boolean checkIsFollow(GhostEventEntity ghostEventEntity) {
        FollowEventEntity followEvent;
        boolean isFollow = false;
        try {
            String myUID = PlayerProxy.get().getUID();
            followEvent = MyFacade.getDB().selector(FollowEventEntity.class).where("playerID", "==", myUID).and("dateID", "==", ghostEventEntity.getDateID()).findFirst();
            isFollow = (followEvent != null);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return isFollow;
    }

}
