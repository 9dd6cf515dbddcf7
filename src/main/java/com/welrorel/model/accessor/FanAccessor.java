/*
 * Keeps a local database record, per event and per current player, of each fan (human ID) with its
 * callable flag, checkpoint, rose count, blink flag and update time, and runs as a PureMVC proxy
 * looked up by NAME through MyFacade. Each query filters on the player UID from PlayerProxy.
 * create inserts or updates one row, and fillCacheFromSql loads the newest rows into the shared
 * public cache. generateCheckMap keys an event's rows by human ID, and deleteByCheckmap deletes
 * every entity still in such a map.
 */
package com.welrorel.model.accessor;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanFanRelationshipEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LikedUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.KeyValue;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class FanAccessor extends Proxy {
    public static final String NAME = "FanManager";
    public FanAccessor() {
        super(NAME, null);
    }

    //call register
    public static void register() {
        // The hasProxy check makes repeated calls keep the existing instance, so its cache is not
        // replaced.
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new FanAccessor());
        }
    }

    //call unregister
    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    //registers the proxy if needed, then returns it
    public static FanAccessor get() {
        // Registering first lets callers use get without an earlier register call.
        register();
        return (FanAccessor)MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {
    }

    @Override
    public void onRemove() {
    }

    public void create(String eventID, LikedUser user, long cp) {
        // A missing gift counts as zero roses, so a LikedUser without a gift still gets a row.
        create(eventID, user.getUid(), user.callable, cp, user.gift == null?0L:user.gift.roses);
    }

    public void create(String eventID, String hid, boolean callable, long cp, long roses) {
        try {
            // Rows are matched on event, human and current player. Only the first match is
            // updated, so any further duplicates stay unchanged.
            HumanFanRelationshipEntity entity = MyFacade.getDB().selector(HumanFanRelationshipEntity.class)
                    .where("eventId", "==", eventID)
                    .and("humanId", "==", hid)
                    .and("playerID", "==", PlayerProxy.get().getUID())
                    .findFirst();
            if(entity == null)
            {
                entity = new HumanFanRelationshipEntity();
                entity.setEventID(eventID);
                entity.setHumanId(hid);
                entity.setCallable(callable);
                entity.setCheckpoint(cp);
                entity.setRoses(roses);
                entity.setPlayerID(PlayerProxy.get().getUID());
                // updateTime is stamped on both the insert and the update path because
                // fillCacheFromSql orders by it, newest first.
                entity.setUpdateTime(System.currentTimeMillis());

                MyFacade.getDB().save(entity);
            }
            else
            {
                entity.setCallable(callable);
                entity.setCheckpoint(cp);
                entity.setRoses(roses);
                entity.setUpdateTime(System.currentTimeMillis());

                MyFacade.getDB().update(entity);
            }
        } catch (DbException e) {
            // Database errors are only logged, so the caller cannot tell whether the row was
            // written.
            LogUtil.e(e.getMessage(), e);
        }
    }

    /**
     * Only fillCacheFromSql refills this list. Callers read it directly and could also change it.
     */
    public final List<HumanFanRelationshipEntity> cache = new ArrayList<HumanFanRelationshipEntity>();

    /**
     * Returns the cache size after loading. For example, count 20 with 35 stored rows loads the 20
     * most recently updated ones.
     */
    public int fillCacheFromSql(String eventID, int count) {
        try {
            List<HumanFanRelationshipEntity> list = MyFacade.getDB().selector(HumanFanRelationshipEntity.class)
                    .where("eventId", "==", eventID)
                    .and("playerID", "==", PlayerProxy.get().getUID())
                    .orderBy("updateTime", false)
                    .limit(count)
                    .findAll();
            // After a null result or a DbException the previous contents stay, so the returned
            // size describes the old cache.
            if(list != null)
            {
                cache.clear();
                cache.addAll(list);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return cache.size();
    }

    public static long checkpoint = 0L;


    public List<HumanFanRelationshipEntity> find(String eventId) {
        List<HumanFanRelationshipEntity> list;

        try {
            list = MyFacade.getDB().selector(HumanFanRelationshipEntity.class)
                    .where("eventId", "==", eventId)
                    .and("playerID", "==", PlayerProxy.get().getUID())
                    .findAll();

            // An empty list stands for both "no rows" and (in the catch) "query failed", so
            // callers can iterate without a null check.
            if(list == null)
            {
                list = new ArrayList<HumanFanRelationshipEntity>();
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
            list = new ArrayList<HumanFanRelationshipEntity>();
        }

        return list;
    }

    /**
     * Returns null both when no row matches and when the query fails.
     */
    public HumanFanRelationshipEntity findOne(String eventId, String targetId) {
        HumanFanRelationshipEntity entity;

        try {
            entity = MyFacade.getDB().selector(HumanFanRelationshipEntity.class)
                    .where("eventId", "==", eventId)
                    .and("playerID", "==", PlayerProxy.get().getUID())
                    .and("humanId", "==", targetId)
                    .findFirst();

        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
            entity = null;
        }

        return entity;
    }

    public HashMap<String, HumanFanRelationshipEntity> generateCheckMap(String eventId) {
        List<HumanFanRelationshipEntity> list = find(eventId);
        HashMap<String, HumanFanRelationshipEntity> map = new HashMap<>();

        // If two rows share a human ID, the later one in query order overwrites the earlier in the
        // map.
        for(HumanFanRelationshipEntity entity : list)
        {
            map.put(entity.getHumanId(), entity);
        }

        return map;
    }

    /**
     * Each delete runs separately, so one failing entity is logged and the loop goes on to the
     * rest.
     */
    public void deleteByCheckmap(HashMap<String, HumanFanRelationshipEntity> map) {
        for (Map.Entry<String, HumanFanRelationshipEntity> entry : map.entrySet()) {
            HumanFanRelationshipEntity entity = entry.getValue();
            try {
                MyFacade.getDB().delete(entity);
            } catch (DbException e) {
                LogUtil.e("error", e);
            }
        }
    }

    /**
     * Does nothing if no row matches. updateTime is left unchanged, so the cache order is
     * unaffected.
     */
    public void setFanCallable(String eventID,String fanID, boolean callable) {
        try {
            HumanFanRelationshipEntity entity = MyFacade.getDB().selector(HumanFanRelationshipEntity.class)
                    .where("eventId", "==", eventID)
                    .and("humanId", "==", fanID)
                    .and("playerID", "==", PlayerProxy.get().getUID())
                    .findFirst();
            if(entity != null)
            {
                entity.setCallable(callable);
                MyFacade.getDB().update(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void setBlink(String eventID, boolean blink) {
        try {
            // One bulk UPDATE sets blink on all of the player's rows for the event without loading
            // the entities.
            WhereBuilder where = WhereBuilder.b("eventId","==",eventID).and("playerID", "==", PlayerProxy.get().getUID());
            MyFacade.getDB().update(HumanFanRelationshipEntity.class, where, new KeyValue("blink",blink));
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void remove(HumanFanRelationshipEntity entity) {
        try {
            MyFacade.getDB().delete(entity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }


}
