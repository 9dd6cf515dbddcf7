package com.welrorel.session.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.CallLossEntity;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * Missed-call records, one per event, target and side. "S" records belong to the player's own
 * events (MissSOut: the player's call to a fan, MissSIn: a fan's call to the player); "R" records
 * to other people's events (MissROut: the player's reply, MissRin: the author's call to the player).
 */
public class CallLossProxy extends Proxy {

    public static final String NAME = "CallLossProxy";

    public CallLossProxy() {
        super(NAME);
    }

    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new CallLossProxy());
        }
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Registers on first use, so it never returns null.
     */
    public static CallLossProxy get() {
        register();
        return (CallLossProxy) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    /**
     * Records an outcome: the state and time are replaced, repeat counts up, and a visible
     * outcome adds one unread while an invisible one (a connected call) clears them.
     */
    public void updateOrCreate(String eventID, String targetID, int type, int state, int visible) {
        if (eventID == null || targetID == null) {
            return;
        }
        try {
            CallLossEntity entity = MyFacade.getDB().selector(CallLossEntity.class)
                    .where("eventID", "==", eventID)
                    .and("targetID", "==", targetID)
                    .and("type", "==", type)
                    .findFirst();
            // Records are keyed by event, target and type, so each side of calls with one target
            // keeps its own record.
            if (entity == null) {
                entity = new CallLossEntity();
                entity.setEventID(eventID);
                entity.setTargetID(targetID);
                entity.setType(type);
            }
            entity.setState(state);
            entity.setVisible(visible);
            // Example: two busy calls leave unread 2 and repeat 2; a connected call then sets
            // unread 0 and repeat 3.
            entity.setUnread(visible > 0 ? entity.getUnread() + 1 : 0);
            entity.setRepeat(entity.getRepeat() + 1);
            // The find queries order by this time, newest first.
            entity.setTime(System.currentTimeMillis());
            MyFacade.getDB().saveOrUpdate(entity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * The latest R record of an event, or null.
     */
    public CallLossEntity findLossEntity(String eventID) {
        try {
            // A database error is logged and reported as no record.
            return MyFacade.getDB().selector(CallLossEntity.class)
                    .where("eventID", "==", eventID)
                    .and("type", "IN", new int[]{Constant.MissROut, Constant.MissRin})
                    .orderBy("time", true)
                    .findFirst();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return null;
    }

    /**
     * State of the latest S record between the player and targetID about the event, -1 if none.
     */
    public int findLossState(String eventID, String targetID) {
        try {
            CallLossEntity entity = MyFacade.getDB().selector(CallLossEntity.class)
                    .where("eventID", "==", eventID)
                    .and("targetID", "==", targetID)
                    .and("type", "IN", new int[]{Constant.MissSOut, Constant.MissSIn})
                    .orderBy("time", true)
                    .findFirst();
            if (entity != null) {
                return entity.getState();
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return -1;
    }

    /**
     * Fans' calls about the event that did not connect, newest first.
     */
    public List<CallLossEntity> findSIList(String eventID) {
        // One record per fan holds only the latest state, so a fan whose last call connected drops
        // out of this list.
        return findSI(WhereBuilder.b("eventID", "==", eventID)
                .and("type", "==", Constant.MissSIn)
                .and("state", "!=", Constant.MissSIn_Okay));
    }

    /**
     * The caller of the latest lost fan call about the event, or null.
     */
    public String findLatestSI(String eventID) {
        List<CallLossEntity> list = findSIList(eventID);
        return list.isEmpty() ? null : list.get(0).getTargetID();
    }

    /**
     * Matches records of any state, unlike findSIList; a connected call has already reset unread
     * to 0.
     */
    public List<CallLossEntity> findSIUnread(String eventID) {
        return findSI(WhereBuilder.b("eventID", "==", eventID)
                .and("type", "==", Constant.MissSIn)
                .and("unread", ">", 0));
    }

    /**
     * Only the unread column is written. A database error ends the loop at that entry; later
     * entries keep their stored unread count.
     */
    public void setSIRead(List<CallLossEntity> list) {
        try {
            for (CallLossEntity entity : list) {
                entity.setUnread(0);
                MyFacade.getDB().update(entity, "unread");
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * The lost fan calls listed in the event's loss panel.
     */
    public List<CallLossEntity> findSILossBy(String eventID) {
        return findSIList(eventID);
    }

    public int getSIUnreadCount(String eventID) {
        return findSIUnread(eventID).size();
    }

    /**
     * Visible unread records on other people's events.
     */
    public long getRCount() {
        return countUnread(Constant.MissROut, Constant.MissRin);
    }

    /**
     * Visible unread records on the player's own events.
     */
    public long getSCount() {
        return countUnread(Constant.MissSOut, Constant.MissSIn);
    }

    /**
     * Deletes every record of the event, S and R alike, for all targets.
     */
    public void removeByEventID(String eventID) {
        try {
            MyFacade.getDB().delete(CallLossEntity.class, WhereBuilder.b("eventID", "==", eventID));
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Never returns null: a database error or an empty result gives an empty list.
     */
    private List<CallLossEntity> findSI(WhereBuilder where) {
        List<CallLossEntity> ret = null;
        try {
            ret = MyFacade.getDB().selector(CallLossEntity.class).where(where).orderBy("time", true).findAll();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return ret != null ? ret : new ArrayList<CallLossEntity>();
    }

    /**
     * Counts records, not calls: a fan who called three times without an answer counts once, with
     * unread 3.
     */
    private long countUnread(int type1, int type2) {
        try {
            return MyFacade.getDB().selector(CallLossEntity.class)
                    .where("type", "IN", new int[]{type1, type2})
                    .and("visible", ">", 0)
                    .and("unread", ">", 0)
                    .count();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return 0;
    }
}
