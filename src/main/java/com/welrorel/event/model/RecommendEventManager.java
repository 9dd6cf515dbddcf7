/*
 * Tracks which events have been recommended to the current player, keyed by player UID and dateID
 * in RecommendEventEntity rows. An access flag marks each recommendation as read or unread.
 * Loading the list also warms GhostEventManager's detail cache with the matching GhostEventEntity
 * rows. Every query is scoped to PlayerProxy's current UID, so results change when the player
 * changes. Database errors are logged and turned into empty, zero, null or default results instead
 * of being thrown.
 */
package com.welrorel.event.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.RecommendEventEntity;
import com.welrorel.host.model.player.PlayerProxy;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class RecommendEventManager extends Proxy {

    public static final String NAME = "RecommendEventManager";

    public RecommendEventManager() {
        super(NAME, null);
    }

    /**
     * Looks up the registered instance, or creates and registers one, so all callers share the
     * same cache list.
     */
    public static RecommendEventManager get() {
        RecommendEventManager proxy;
        if (MyFacade.get().hasProxy(NAME)) {
            proxy = (RecommendEventManager) MyFacade.get().retrieveProxy(NAME);
        } else {
            proxy = new RecommendEventManager();
            MyFacade.get().registerProxy(proxy);
        }
        return proxy;
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {

    }

    /**
     * Reloads through getAll and returns the row count; the ternary gives the same value as
     * list.size() in both branches.
     */
    public int fillCache() {
        List<RecommendEventEntity> list = getAll();
        return list.isEmpty() ? 0 : list.size();
    }

    /**
     * 缓存所有
     */
    public final List<RecommendEventEntity> cache = new ArrayList<>();

    public List<RecommendEventEntity> getAll() {
        try {
            //缓存所有推荐事件
            List<RecommendEventEntity> list = MyFacade.getDB().selector(RecommendEventEntity.class)
                    .where("playerID", "==", PlayerProxy.get().getUID())
                    .orderBy("sendTime", true)
                    .findAll();

            //重建缓存
            cache.clear();
            if (list == null) {
                return new ArrayList<>();
            } else {
                cache.addAll(list);
                if (list.isEmpty()) {
                    return new ArrayList<>();
                } else {
                    //缓存推荐事件
                    String[] eventIDs = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        RecommendEventEntity e = list.get(i);
                        eventIDs[i] = e.getDateID();
                    }
                    //获取所有事件详情
                    List<GhostEventEntity> eventList = MyFacade.getDB().selector(GhostEventEntity.class)
                            .where("dateID", "in", eventIDs)
                            .findAll();
                    if (eventList != null) {
                        for (GhostEventEntity event : eventList) {
                            // Keyed by dateID, so a repeated load replaces entries.
                            // Recommendations whose details are missing are still returned, just
                            // without a cached detail.
                            GhostEventManager.get().cache.put(event.getDateID(), event);
                        }
                    }
                    return list;
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Returns a count despite the name. It counts access != 1, so a row with access 2 counts here
     * but not in getNoAccessCount, which matches access == 0 only.
     */
    public int getUnreadList() {
        int result = 0;
        try {
            //统计未读的推荐事件
            List<RecommendEventEntity> list = MyFacade.getDB().selector(RecommendEventEntity.class)
                    .where("playerID", "==", PlayerProxy.get().getUID())
                    .and("access", "!=", 1)
                    .findAll();
            if (list != null) {
                if (!list.isEmpty()) {
                    result = list.size();
                }
            }
        } catch (DbException e) {
            LogUtil.e("error", e);
        }
        return result;
    }

    /**
     * Only updates an existing recommendation row for this player. Events that were never
     * recommended are silently ignored.
     */
    public void setAccess(GhostEventEntity event, int access) {
        try {
            String playerID = PlayerProxy.get().getUID();
            //推荐后的事件才会出现在此处列表
            RecommendEventEntity recommend = MyFacade.getDB().selector(RecommendEventEntity.class)
                    .where("playerID", "==", playerID)
                    .and("dateID", "==", event.getDateID())
                    .findFirst();
            if (recommend != null) {
                recommend.setAccess(access);
                MyFacade.getDB().update(recommend);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public boolean checkIsAccessed(GhostEventEntity event) {
        // Defaults to true, so an event with no recommendation row, or a failed query, is reported
        // as already read.
        boolean hasAccessed = true;
        try {
            String playerID = PlayerProxy.get().getUID();
            //推荐后的事件才会出现在此处列表
            RecommendEventEntity recommend = MyFacade.getDB().selector(RecommendEventEntity.class)
                    .where("playerID", "==", playerID)
                    .and("dateID", "==", event.getDateID())
                    .findFirst();
            if (recommend != null) {
                //true - 已阅读
                hasAccessed = (recommend.getAccess() == 1);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return hasAccessed;
    }

    public GhostEventEntity getOneNoAccess() {
        GhostEventEntity result = null;
        try {
            String playerID = PlayerProxy.get().getUID();
            List<RecommendEventEntity> recommendList = MyFacade.getDB().selector(RecommendEventEntity.class)
                    .where("playerID", "==", playerID)
                    .and("access", "==", 0)
                    .findAll();
            if (recommendList != null && !recommendList.isEmpty()) {
                Random random = new Random();
                // Chooses uniformly among unread rows. The result is null when there are none or
                // when findEntity cannot resolve the dateID.
                int index = random.nextInt(recommendList.size());
                RecommendEventEntity recommendEvent = recommendList.get(index);
                result = GhostEventManager.get().findEntity(recommendEvent.getDateID());
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return result;
    }

    public long getNoAccessCount() {
        long result = 0;
        try {
            String playerID = PlayerProxy.get().getUID();
            result = MyFacade.getDB().selector(RecommendEventEntity.class)
                    .where("playerID", "==", playerID)
                    .and("access", "==", 0)
                    .count();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return result;
    }

    public void create(GhostEventEntity event, long sendTime) {
        try {
            String playerID = PlayerProxy.get().getUID();
            RecommendEventEntity recommend = MyFacade.getDB().selector(RecommendEventEntity.class)
                    .where("playerID", "==", playerID)
                    .and("dateID", "==", event.getDateID())
                    .findFirst();
            //保存我的推荐
            if (recommend == null) {
                RecommendEventEntity entity = new RecommendEventEntity();
                entity.setPlayerID(playerID);
                entity.setUserID(event.getUserID());
                entity.setDateID(event.getDateID());
                entity.setSendTime(sendTime);
                // saveBindingId writes the generated id back onto entity after the insert.
                MyFacade.getDB().saveBindingId(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }

    }

    public void remove(GhostEventEntity event) {
        String playerID = PlayerProxy.get().getUID();
        try {
            // Deletes only the current player's row for this event; other players' recommendations
            // of the same dateID remain.
            WhereBuilder b = WhereBuilder.b("playerID", "==", playerID).and("dateID", "==", event.getDateID());
            MyFacade.getDB().delete(RecommendEventEntity.class, b);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }
}
