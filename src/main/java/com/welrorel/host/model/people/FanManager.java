/*
 * Stores which humans follow which event as FanEntity rows and is registered once, under NAME, as
 * a proxy in the shared facade. Callers reach it through get(), which registers it first if
 * needed. Each method then queries the facade's database directly and keeps no state of its own.
 * Database errors are logged and swallowed, so failed writes go unnoticed and failed reads return
 * empty results.
 */
package com.welrorel.host.model.people;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.FanEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

public class FanManager extends Proxy {

    public static final String NAME = "FanManager";

    public FanManager() {
        super(NAME, null);
    }

    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new FanManager());
        }
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Calls register() first, so retrieval works even when nothing has registered the proxy yet.
     */
    public static FanManager get() {
        FanManager.register();
        return (FanManager) MyFacade.get().retrieveProxy(NAME);
    }

    public void onRegister() {
        LogUtil.d("注册");
    }

    public void onRemove() {
        LogUtil.d("注销");
    }

    /**
     * Inserts only when no row matches the eventId and humanId pair, so a repeat call with a
     * different callable flag leaves the stored flag unchanged; setFanCallable changes it.
     */
    public void addFan(String eventID, String hid, boolean callable) {
        try {
            FanEntity f = MyFacade.getDB().selector(FanEntity.class)
                    .where("eventId", "==", eventID)
                    .and("humanId", "==", hid)
                    .findFirst();
            if (f == null) {
                FanEntity fan = new FanEntity();
                fan.setEventID(eventID);
                fan.setHumanId(hid);
                fan.setCallable(callable);
                MyFacade.getDB().save(fan);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    /**
     * Returns a new list every time, which is empty when nothing matches or the query throws.
     */
    public List<FanEntity> findFanBy(String eventId) {
        List<FanEntity> ret = new ArrayList<>();
        try {
            List<FanEntity> l = MyFacade.getDB().selector(FanEntity.class)
                    .where("eventId", "==", eventId)
                    .findAll();
            if (l != null) {
                ret.addAll(l);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Keyed by human id; if two rows share an id, the later one in query order overwrites the
     * earlier.
     */
    public HashMap<String, FanEntity> findFanMap(String eventId) {
        List<FanEntity> list = findFanBy(eventId);
        HashMap<String, FanEntity> map = new HashMap<>();
        for (FanEntity fan : list) {
            map.put(fan.getHumanId(), fan);
        }
        return map;
    }

    /**
     * Changes an existing row only; for an unknown pair nothing is written.
     */
    public void setFanCallable(String eventID, String hid, boolean callable){
        try {
            FanEntity f = MyFacade.getDB().selector(FanEntity.class)
                    .where("eventId", "==", eventID)
                    .and("humanId", "==", hid)
                    .findFirst();
            if(f != null){
                f.setCallable(callable);
                MyFacade.getDB().update(f);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Deletes the given row through the database layer; a failure is only logged.
     */
    public void removeBy(FanEntity entity) {
        try {
            MyFacade.getDB().delete(entity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }
}
