/*
 * Tracks which fan UIDs the current player has stored notifications for under each date ID,
 * keeping FanNotificationEntity rows in the database and an in-memory list for one selected date.
 * loadFanFromSQL selects a date and loads its rows. findFan answers only from that list and only
 * for that date, so it needs a loadFanFromSQL call for the same date first. put, the counts and
 * removeBy work directly on the database and leave the in-memory list untouched. reset clears only
 * the in-memory selection.
 */
package com.welrorel.model.accessor;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.FanNotificationEntity;
import com.welrorel.host.model.player.PlayerProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class FanNotificationProxy extends Proxy
{
    public static final String NAME = "FanNotificationProxy";

    private List<FanNotificationEntity> _list = new ArrayList<FanNotificationEntity>();
    private String _selectEventID;

    public FanNotificationProxy()
    {
        super(NAME);
    }

    //call register
    public static void register()
    {
        if(!MyFacade.get().hasProxy(NAME))
        MyFacade.get().registerProxy(new FanNotificationProxy());
    }

    //call unregister
    public static void remove()
    {
        MyFacade.get().removeProxy(NAME);
    }

    //call get after complete registration
    public static FanNotificationProxy get()
    {
        return (FanNotificationProxy)MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister()
    {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove()
    {
        LogUtil.d("注销");
    }

    public void loadFanFromSQL(String dateID)
    {
        _selectEventID = dateID;
        try
        {
            List<FanNotificationEntity> fans = MyFacade.getDB().selector(FanNotificationEntity.class)
                    .where("dateID", "==", dateID)
                    .and("playerID", "==", PlayerProxy.get().getUID())
                    .findAll();

            // When rows are found, _list becomes the query's own list object instead of a filled
            // copy.
            if (fans == null) _list.clear();
            else _list = fans;
        } catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * The new row is not added to _list, so findFan misses it until loadFanFromSQL runs again for
     * that date.
     */
    public void put(String dateID, String uid)
    {
        FanNotificationEntity entity = new FanNotificationEntity();
        entity.setPlayerID(PlayerProxy.get().getUID());
        entity.setDateID(dateID);
        entity.setFanUID(uid);

        try
        {
            MyFacade.getDB().saveBindingId(entity);
        } catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Counts rows across all dates for the current player. The null check on the database returns
     * 0 when no database is available.
     */
    public long getCount()
    {
        long count = 0;
        try
        {
            if (MyFacade.getDB() != null)
                count = MyFacade.getDB().selector(FanNotificationEntity.class)
                        .where("playerID", "==", PlayerProxy.get().getUID())
                        .count();
        } catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
        return count;
    }

    /**
     * Returns 0 both for no rows and for a failed query.
     */
    public long getAccessCountBy(String dateID)
    {
        long count = 0;
        try
        {
            count = MyFacade.getDB().selector(FanNotificationEntity.class)
                    .where("dateID", "==", dateID)
                    .and("playerID", "==", PlayerProxy.get().getUID())
                    .count();
        } catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
        return count;
    }

    public boolean findFan(String dateID, String uid)
    {
        boolean find = false;

        // A date other than the last loaded one returns false without a query. For example, after
        // loading "A", findFan("B", uid) is false even if such a row exists.
        if(!dateID.equals(_selectEventID))
        {
            return find;
        }

        Iterator it = _list.iterator();
        while (it.hasNext())
        {
            FanNotificationEntity entity = (FanNotificationEntity)it.next();

            // Linear scan that stops at the first matching UID.
            if(entity.getFanUID().equals(uid))
            {
                find = true;
                break;
            }
        }
        return find;
    }

    /**
     * Deletes the current player's fan notifications for the given date.
     */
    public void removeBy(String dateID)
    {
        WhereBuilder where = WhereBuilder.b("dateID", "==", dateID)
                .and("playerID", "==", PlayerProxy.get().getUID());

        try
        {
            MyFacade.getDB().delete(FanNotificationEntity.class, where);
        } catch (DbException e)
        {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Touches only memory: stored rows remain until removeBy deletes them.
     */
    public void reset()
    {
        _selectEventID = "";
        _list.clear();
    }
}
