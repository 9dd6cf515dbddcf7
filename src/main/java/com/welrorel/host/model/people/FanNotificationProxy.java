/*
 * Records, per date id, which user ids have a notification row, and caches the rows of one
 * selected date for in-memory lookups. loadFanFromSQL picks the date and fills the cache, and
 * findFan answers only from that cache for that date. put and removeBy write to the database
 * without touching the cache, so findFan sees their effect only after a reload. Unlike the fan
 * manager, get() does not register the proxy, so register() must run before it.
 */
package com.welrorel.host.model.people;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.FanNotificationEntity;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class FanNotificationProxy extends Proxy {

    public static final String NAME = "FanNotificationProxy";
    /**
     * Cached rows for _selectEventID; each successful load replaces the whole list rather than
     * merging into it.
     */
    private List<FanNotificationEntity> _list = new ArrayList<>();
    private String _selectEventID;


    public FanNotificationProxy() {
        super(NAME);
    }

    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new FanNotificationProxy());
        }
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    public static FanNotificationProxy get() {
        return (FanNotificationProxy) MyFacade.get().retrieveProxy(NAME);
    }


    public void onRegister() {
        LogUtil.d("注册");
    }

    public void onRemove() {
        LogUtil.d("注销");
    }

    /**
     * The selected id is set before the query runs, so it changes even when the query throws.
     */
    public void loadFanFromSQL(String dateID) {
        _selectEventID = dateID;
        try {
            List<FanNotificationEntity> fans = MyFacade.getDB().selector(FanNotificationEntity.class)
                    .where("dateID", "==", dateID)
                    .findAll();
            if (fans == null) {
                _list.clear();
            } else {
                _list = fans;
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }

    }

    /**
     * Writes only to the database; the cached list keeps its old contents until the next load.
     */
    public void put(String dateID, String uid) {
        FanNotificationEntity fan = new FanNotificationEntity();
        fan.setDateID(dateID);
        fan.setFanUID(uid);
        try {
            MyFacade.getDB().saveBindingId(fan);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Counts rows for every date, not just the selected one; returns 0 when no database is
     * available or the query fails.
     */
    public long getCount() {
        long ret = 0;
        try {
            if (MyFacade.getDB() != null) {
                ret = MyFacade.getDB().selector(FanNotificationEntity.class).count();
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return ret;
    }

    public long getAccessCountBy(String dateID) {
        long ret = 0;
        try {
            ret = MyFacade.getDB().selector(FanNotificationEntity.class).where("dateID", "==", dateID).count();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }

        return ret;
    }

    public boolean findFan(String dateID, String uid) {
        boolean isFind = false;
        // The cache holds only the loaded date, so any other date reports not found instead of
        // querying the database.
        if (!dateID.equals(_selectEventID)) return isFind;

        for (FanNotificationEntity u : _list) {
            if (u.getFanUID().equals(uid)) {
                isFind = true;
                break;
            }
        }
        return isFind;
    }

    /**
     * Deletes every row stored for this date; the cache is left as it is.
     */
    public void removeBy(String dateID) {
        WhereBuilder b = WhereBuilder.b("dateID", "==", dateID);
        try {
            MyFacade.getDB().delete(FanNotificationEntity.class, b);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Clears both the selection and the cache, so findFan misses for any earlier date until the
     * next load.
     */
    public void reset() {
        _selectEventID = "";
        _list.clear();
    }
}
