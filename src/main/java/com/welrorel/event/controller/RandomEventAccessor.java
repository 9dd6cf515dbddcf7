/*
 * Reads and writes the locally stored preset topics (RandomEventEntity rows) for the random event
 * screens. getCount and getAll read the table, and saveEntity inserts or updates one row from a
 * server PresetActivity, matched by title. Every database exception is logged and swallowed, so
 * callers get 0, an empty list or no write instead of an error.
 */
package com.welrorel.event.controller;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.RandomEventEntity;
import com.welrorel.event.model.EventTimeController;
import com.welrorel.thrift.PresetActivity;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

public class RandomEventAccessor extends Proxy
{
    public static final String NAME = "RandomEventAccessor";

    /**
     * Does nothing when a proxy named NAME exists; RandomEventController.onRegister calls this
     * before its thread uses get().
     */
    public static void register()
    {
        if (MyFacade.get().hasProxy(NAME)) { return; }
        MyFacade.get().registerProxy(new RandomEventAccessor());
    }

    public static void remove()
    {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Casts whatever the facade returns under NAME, so this relies on register having been called
     * first.
     */
    public static RandomEventAccessor get()
    {
        return (RandomEventAccessor)MyFacade.get().retrieveProxy(NAME);
    }

    public RandomEventAccessor()
    {
        super(NAME, null);
    }

    @Override
    public void onRegister() { LogUtil.d("注册"); }

    @Override
    public void onRemove() { LogUtil.w("释放"); }

    /**
     * 获得记录数量
     * @return 数量
     */
    public long getCount()
    {
        // Stays 0 when the count query throws.
        long ret = 0;
        try
        {
            ret = MyFacade.getDB().selector(RandomEventEntity.class).count();
            LogUtil.d("RandomEventEntity.size=" + ret);
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
        return ret;
    }

    /**
     * 获得所有随机主题
     * @return 随机主题列表
     */
    public List<RandomEventEntity> getAll()
    {
        // Returns an empty list on a database error, or before the table exists (findAll then
        // gives null).
        List<RandomEventEntity> ret = new ArrayList<RandomEventEntity>();
        try
        {
            List<RandomEventEntity> all = MyFacade.getDB().selector(RandomEventEntity.class).findAll();
            if (all != null)
            {
                ret = all;
            }
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
        return ret;
    }

    /**
     * 保存数据
     * @param activity RPC数据
     */
    public void saveEntity(PresetActivity activity)
    {
        try
        {
            // The title is the match key: a row with the same title is overwritten, while a topic
            // renamed on the server becomes a new row and the old one stays.
            RandomEventEntity entity = MyFacade.getDB().selector(RandomEventEntity.class)
                    .where("title", "==", activity.getTitle())
                    .findFirst();
            if (entity == null)
            {
                entity = buildEntity(activity);
                MyFacade.getDB().save(entity);
            }
            else
            {
                entity = updateEntity(entity, activity);
                MyFacade.getDB().update(entity);
            }
        }
        catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Copies the server fields onto the given entity and returns that same object, so saveEntity
     * can use it for both insert and update.
     */
    private RandomEventEntity updateEntity(RandomEventEntity entity, PresetActivity activity)
    {
        RandomEventEntity ret = entity;
        ret.setTitle(activity.getTitle());
        ret.setDescription(activity.getDesc());
        ret.setDuration(activity.getDuration());
        ret.setSexual(activity.getTarget_gender().getValue());
        ret.setPlace(activity.getPlace());
        // With no recommended hours from the server, the previously stored value is left unchanged
        // rather than cleared.
        if (activity.getRecommended_hours() != null && activity.getRecommended_hours().size() > 0)
        {
            String hours = EventTimeController.get().getMyFormatStringOfRecommendedHours(activity.getRecommended_hours());
            ret.setRecommendedHours(hours);
        }

        // Covers are stored as one comma-joined string, which RandomEventController splits on ","
        // when it reads them.
        StringBuilder covers = new StringBuilder();
        for (String cover : activity.getCovers())
        {
            covers.append(cover).append(",");
        }
        // Drops the trailing comma. Example: "a,b," becomes "a,b". If there are no covers, the
        // builder is empty and is left as is.
        if (covers.length() > 0)
        {
            covers.deleteCharAt(covers.length() - 1);
        }
        ret.setCovers(covers.toString());
        return ret;
    }
    /**
     * 根据主题数据生成数据库条目
     * @param activity 主题数据
     * @return 数据库条目
     */
    private RandomEventEntity buildEntity(PresetActivity activity)
    {
        RandomEventEntity ret = null;
        try
        {
            ret = new RandomEventEntity();
            // Any exception from updateEntity is caught here and null
            // is returned, which is then passed to save.
            ret = updateEntity(ret, activity);
        }
        catch (Exception e)
        {
            LogUtil.e(e.getMessage());
        }
        return ret;
    }
}
