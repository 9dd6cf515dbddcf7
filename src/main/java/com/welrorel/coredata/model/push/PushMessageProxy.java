package com.welrorel.coredata.model.push;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.PushMessageEntity;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

/**
 * Ids of pulled push messages, kept until the server has been told to delete them.
 */
public class PushMessageProxy extends Proxy {

    public static final String NAME = "PushMessageProxy";

    public PushMessageProxy() {
        super(NAME);
    }

    /**
     * Calling it again while a proxy is registered does nothing.
     */
    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new PushMessageProxy());
        }
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Registers on first use, so it never returns null.
     */
    public static PushMessageProxy get() {
        register();
        return (PushMessageProxy) MyFacade.get().retrieveProxy(NAME);
    }

    /**
     * Stores the id once; an id already stored is not added again.
     */
    public void saveMsgID(long msgID) {
        // A database error is only logged; the id is then neither stored nor reported to the
        // caller.
        try {
            PushMessageEntity exist = MyFacade.getDB().selector(PushMessageEntity.class)
                    .where("msgID", "==", msgID).findFirst();
            if (exist == null) {
                PushMessageEntity entity = new PushMessageEntity();
                entity.setMsgID(msgID);
                MyFacade.getDB().save(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * At most max stored ids, oldest first; empty on none or on a database error.
     */
    public List<PushMessageEntity> getPushMsg(int max) {
        List<PushMessageEntity> ret = null;
        try {
            // orderBy("id", false) sorts ascending by row id, which is save order.
            ret = MyFacade.getDB().selector(PushMessageEntity.class).orderBy("id", false).limit(max).findAll();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        // Callers can iterate the result without a null check.
        return ret != null ? ret : new ArrayList<PushMessageEntity>();
    }

    /**
     * A failed delete is only logged, so the same ids come back from the next getPushMsg.
     */
    public void delete(List<PushMessageEntity> list) {
        try {
            MyFacade.getDB().delete(list);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }
}
