/*
 * Stores activity rows per uid in the local database, behind a proxy kept in the MyFacade
 * registry. synchronousDate replaces every row for a uid with a given list, saveEntity choosing
 * between insert and update for each, and getOngoingEvents reads back those whose state is 1.
 * createDateEntity builds such a row from an Activity so server data can be fed into
 * synchronousDate.
 */
package com.welrorel.event.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.DateByUserEntity;
import com.welrorel.thrift.Activity;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.ex.DbException;

public class DateByUserProxy extends Proxy {

    public static final String NAME = "DateByUserProxy";

    /**
     * 注册方法
     */
    public static void register() {
        // Registers only when absent, so repeated calls keep the first instance.
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new DateByUserProxy());
        }
    }

    /**
     * 注销方法
     */
    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * 模块单例方法
     *
     * @return DateByUserProxy
     */
    public static DateByUserProxy get() {
        // Registers on first use, so callers need not call register() beforehand.
        if (!MyFacade.get().hasProxy(NAME)) {
            register();
        }
        return (DateByUserProxy) MyFacade.get().retrieveProxy(NAME);
    }

    public DateByUserProxy() {
        super(NAME);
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
     * Updates in place a row with the same dateID and uid whose state is above 0, copying that
     * row's id onto entity; otherwise inserts through saveBindingId, which writes the new id back
     * onto entity. A stored row with state 0 is not matched, so a second row is inserted beside
     * it.
     */
    private void saveEntity(DateByUserEntity entity, String uid) {
        try {
            final DbManager dbManager = MyFacade.getDB();
            Selector<DateByUserEntity> selector = dbManager.selector(DateByUserEntity.class)
                    .where("dateID", "==", entity.getDateID())
                    .and("uid", "==", uid)
                    .and("state", ">", 0);

            DateByUserEntity dbEntity = selector.findFirst();

            if (dbEntity == null) {
                dbManager.saveBindingId(entity);
            } else {
                entity.setId(dbEntity.getId());
                dbManager.update(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    private void removeEntity(DateByUserEntity entity) {
        final DbManager dbManager = MyFacade.getDB();

        try {
            dbManager.delete(entity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Deletes row by row; a select error stops before any delete, while a failed single delete is
     * logged and the loop moves on.
     */
    private void deleteAllEntities(String uid) {
        try {
            List<DateByUserEntity> dates = MyFacade.getDB().selector(DateByUserEntity.class).where("uid", "==", uid).findAll();
            if (dates != null) {
                for (DateByUserEntity date : dates) {
                    removeEntity(date);
                }
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public List<DateByUserEntity> getOngoingEvents(String uid) {
        return readOngoingEventsFromSQL(uid);
    }

    /**
     * Keeps only state 1 rows, ordered by createTime with the descending flag set; a null result
     * or a database error yields an empty list, so callers need no null check.
     */
    private List<DateByUserEntity> readOngoingEventsFromSQL(String uid) {
        List<DateByUserEntity> list;
        try {
            list = MyFacade.getDB().selector(DateByUserEntity.class)
                    .where("uid", "==", uid)
                    .and("state", "==", 1)
                    .orderBy("createTime", true)
                    .findAll();
            if(list == null) {
                list = new ArrayList<>();
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
            list = new ArrayList<>();
        }
        return list;
    }

    /**
     * All rows for uid are deleted first, so each saveEntity inserts; only when dates holds two
     * entries with the same dateID and a state above 0 does the second update the first one's row,
     * leaving a single row.
     */
    public void synchronousDate(List<DateByUserEntity> dates, String uid) {
        deleteAllEntities(uid);
        for (DateByUserEntity date : dates) {
            saveEntity(date, uid);
        }
    }


    /**
     * Builds a new, unsaved entity: userID comes from the activity's uid while uid is the owner
     * key passed in, and target gender and state are stored as the ints from getValue().
     */
    public DateByUserEntity createDateEntity(Activity data, String uid) {
        DateByUserEntity entity = new DateByUserEntity();

        entity.setUserID(data.getUid());

        entity.setDateID(data.getAid());

        entity.setLoveCount(data.getLikes());

        entity.setInterestCount(data.getViews());

        entity.setPlace(data.getPlace());

        entity.setCity(data.getCity());

        entity.setCountry(data.getCountry());

        entity.setCreateTime(data.getCreate_time());

        entity.setDuration(data.getDuration());

        entity.setDescription(data.getDesc());

        entity.setProvince(data.getProvince());

        entity.setLongitude(data.getLongitude());

        entity.setLatitude(data.getLatitude());

        entity.setSexual(data.getTarget_gender().getValue());

        entity.setState(data.getState().getValue());

        entity.setTitle(data.getTitle());

        entity.setCoverURL(data.getCover());

        entity.setUid(uid);

        return entity;
    }
}
