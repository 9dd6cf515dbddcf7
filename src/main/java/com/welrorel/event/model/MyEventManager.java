/*
 * Keeps the current player's own events in three in-memory lists, one each for published, pulled
 * and closed, and stores each event as a MyEventEntity row scoped by userID. readDataFromSQL
 * rebuilds the lists from the table, sorting rows by state and keeping at most three published
 * entries. updateOrCreate turns a server Activity into a saved entity with a poster thumbnail
 * path, and pullEvent and closeEvent move entities between the lists. getAll and getAllEx flatten
 * the lists for display, with getAllEx padding the published section with placeholders. get()
 * registers the proxy on demand, so callers never need to call register first.
 */
package com.welrorel.event.model;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.Msg;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.ex.DbException;

public class MyEventManager extends Proxy {
    public final static String NAME = "MyEventManager";
    public static long checkpoint;
    /**
     * New items are added at index 0, so the most recently added entry of each state comes first.
     */
    private List<MyEventEntity> _publishedArray = new ArrayList<>();
    private List<MyEventEntity> _closedArray = new ArrayList<>();
    private List<MyEventEntity> _pulledArray = new ArrayList<>();

    public MyEventManager() {
        super(MyEventManager.NAME);
    }

    public static void register() {
        if (!MyFacade.get().hasProxy(MyEventManager.NAME)) {
            MyEventManager manager = new MyEventManager();
            MyFacade.get().registerProxy(manager);
        }
    }

    public static void remove() {
        MyFacade.get().removeProxy(MyEventManager.NAME);
    }

    public static MyEventManager get() {
        MyEventManager.register();
        return (MyEventManager) MyFacade.get().retrieveProxy(MyEventManager.NAME);
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }


    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    public void saveEntity(MyEventEntity entity) {
        try {
            DbManager db = MyFacade.getDB();
            // The existing row is found by event ID and the current player, not by the entity's
            // own playerID.
            Selector<MyEventEntity> wher = db.selector(MyEventEntity.class).where("dateID", "==", entity.getEventID())
                    .and("userID", "==", PlayerProxy.get().getUID());
            MyEventEntity first = wher.findFirst();
            if (first == null) {
                db.saveBindingId(entity);
            } else {
                // Copying the stored row's ID onto the entity makes update() overwrite that row
                // with every column, instead of inserting a duplicate.
                entity.setId(first.getId());
                db.update(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void removeEntity(MyEventEntity entity) {
        DbManager db = MyFacade.getDB();
        try {
            db.delete(entity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());

        }
    }

    /**
     * Only the table is cleared, and the three in-memory lists keep their entries until cleanCache
     * is called.
     */
    public void removeAll() {
        try {
            MyFacade.getDB().delete(MyEventEntity.class);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void cleanCache() {
        _publishedArray.clear();
        _pulledArray.clear();
        _closedArray.clear();
    }

    /**
     * The lists are merged in the order published, pulled, closed, so for a duplicated event ID
     * the closed entry wins.
     */
    public HashMap<String, MyEventEntity> buildMapCache() {
        HashMap<String, MyEventEntity> ret = new HashMap<>();
        for (MyEventEntity e : _publishedArray) {
            ret.put(e.getEventID(), e);
        }
        for (MyEventEntity e : _pulledArray) {
            ret.put(e.getEventID(), e);
        }
        for (MyEventEntity e : _closedArray) {
            ret.put(e.getEventID(), e);
        }
        return ret;
    }

    public void removeSQLByCache(HashMap<String, MyEventEntity> entityMap) {
        Set<Map.Entry<String, MyEventEntity>> entrys = entityMap.entrySet();
        for (Map.Entry<String, MyEventEntity> entry : entrys) {
            MyEventEntity e = entry.getValue();
            try {
                MyFacade.getDB().delete(e);
            } catch (DbException e1) {
                e1.printStackTrace();
            }
        }
    }

    public void addPublished(MyEventEntity e) {
        _publishedArray.add(0, e);
    }

    public void addPulled(MyEventEntity e) {
        _pulledArray.add(0, e);
    }

    public void addClosed(MyEventEntity e) {
        _closedArray.add(0, e);
    }

    public void removeCache(MyEventEntity e) {
        removeEntityFromCache(e, this._publishedArray);
        removeEntityFromCache(e, this._pulledArray);
        removeEntityFromCache(e, this._closedArray);
    }

    /**
     * Only the first entity with the same event ID is removed. Returning at once keeps the
     * for-each iterator from running on after the list has been changed.
     */
    private void removeEntityFromCache(MyEventEntity e, List<MyEventEntity> array) {
        for (MyEventEntity entity : array) {
            if (entity.getEventID().equals(e.getEventID())) {
                array.remove(entity);
                return;
            }
        }
    }

    public void closeEvent(MyEventEntity e) {
        // contains() relies on MyEventEntity.equals, whereas the removals below match on event ID.
        // An entity that is equal by ID but a different object may therefore still be added.
        if (!this._closedArray.contains(e)) {
            this._closedArray.add(0, e);
        }
        removeEntityFromCache(e, this._publishedArray);
        removeEntityFromCache(e, this._pulledArray);
    }

    /**
     * The order is published, then closed, then pulled, and getAllEx keeps the same order.
     */
    public List<MyEventEntity> getAll() {
        List<MyEventEntity> ret = new ArrayList<MyEventEntity>();
        ret.addAll(this._publishedArray);
        ret.addAll(this._closedArray);
        ret.addAll(this._pulledArray);
        return ret;
    }

    public List<MyEventEntity> getAllEx() {
        List<MyEventEntity> ret = new ArrayList<MyEventEntity>();
        // With all three lists empty the result stays empty, with no placeholders added.
        if (this._pulledArray.isEmpty() && this._closedArray.isEmpty() && this._publishedArray.isEmpty()) {
        } else {
            ret.addAll(this._publishedArray);
            // Pad the published section with placeholder entries up to three slots
            while (ret.size() < 3) {
                MyEventEntity entity = new MyEventEntity();
                entity.setEventID("empty");
                entity.setState(ActivityState.PUBLISHED.getValue());
                ret.add(entity);
            }
            ret.addAll(this._closedArray);
            ret.addAll(this._pulledArray);
        }
        return ret;
    }

    public long getPublishedCount() {
        long count = 0;
        try {
            count = MyFacade.getDB().selector(MyEventEntity.class)
                    .where("state", "==", ActivityState.PUBLISHED.getValue())
                    .and("userID", "==", PlayerProxy.get().getUID())
                    .count();

        } catch (DbException e) {
            LogUtil.e("Error", e);
            // If the count query fails, the size of the in-memory published list is used instead.
            // That list may be capped at three by readDataFromSQL.
            count = this._publishedArray.size();
        }
        return count;
    }

    public List<MyEventEntity> getPublished() {
        // The live list is returned, so a caller's changes alter this proxy's cache directly.
        return _publishedArray;
    }

    public boolean isEmpty() {
        return this._publishedArray.isEmpty() && this._closedArray.isEmpty() && this._pulledArray.isEmpty();
    }

    public int readDataFromSQL(int limit) {
        int count = 0;
        try {
            // The lists are cleared before the query, so a DbException leaves all three empty.
            cleanCache();
            List<MyEventEntity> list = MyFacade.getDB()
                    .selector(MyEventEntity.class).where("userID", "==", PlayerProxy.get().getUID())
                    .orderBy("serverTime", true)
                    .limit(limit)
                    .findAll();
            if (list != null) {
                for (MyEventEntity e : list) {
                    ActivityState state = ActivityState.findByValue(e.getState());
                    if (state == null) {
                        // A state value that ActivityState does not recognise is treated as
                        // closed.
                        state = ActivityState.CLOSED;
                    }
                    switch (state) {
                        case PUBLISHED: {
                            // Published rows beyond the first three are dropped from the cache but
                            // still counted. For example, 5 published rows and 2 pulled rows leave
                            // 3 + 2 cached entries and return 7.
                            if (this._publishedArray.size() < 3) {
                                this._publishedArray.add(e);
                            }
                        }
                        break;
                        case PULLED: {
                            this._pulledArray.add(e);
                        }
                        break;
                        default: {
                            this._closedArray.add(e);
                        }
                        break;
                    }


                }
                count = list.size();

            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return count;
    }

    public MyEventEntity updateOrCreate(final Activity data, long fromServer, long localTime) {
        MyEventEntity ret = findBySQL(data.getAid());
        if (ret == null) {
            ret = this.create(data, localTime, fromServer);

        } else {
            this.update(ret, data, localTime, fromServer);
        }
        // The thumbnail path is built as MY_EVENT_DIR/<md5 of poster domain>/cover.jpg and the
        // directory is created. No image is written here; only the path is stored on the entity.
        String url = ret.getPosterDomain();
        String md5 = Encrypt.md5(url);
        File dir = new File(ImageDirectory.MY_EVENT_DIR, md5);
        File path = new File(dir, "cover.jpg");
        String absolutePath = path.getAbsolutePath();
        ret.setPosterThumbnail(absolutePath);
        dir.mkdirs();
        this.saveEntity(ret);
        return ret;
    }


    /**
     * The lookup is limited to rows of the current player, so the same event ID stored under
     * another user returns null.
     */
    public MyEventEntity findBySQL(String eID) {
        MyEventEntity ret = null;
        try {
            Selector<MyEventEntity> where = MyFacade.getDB().selector(MyEventEntity.class)
                    .where("dateID", "==", eID)
                    .and("userID", "==", PlayerProxy.get().getUID());
            ret = where.findFirst();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return ret;
    }

    /**
     * The lists are searched in the order published, closed, pulled, and the first ID match is
     * returned.
     */
    public MyEventEntity findEventFromCache(String dateID) {
        for (MyEventEntity item : this._publishedArray) {
            if (item.getEventID().equals(dateID)) {
                return item;
            }
        }
        for (MyEventEntity item : this._closedArray) {
            if (item.getEventID().equals(dateID)) {
                return item;
            }
        }
        for (MyEventEntity item : this._pulledArray) {
            if (item.getEventID().equals(dateID)) {
                return item;
            }
        }
        return null;
    }

    public MyEventEntity create(final Activity data, long fromServer, long localTime) {
        MyEventEntity ret = new MyEventEntity();
        // A new entity gets all of its fields from the Activity through update; its row ID stays
        // unset until saveEntity inserts it.
        this.update(ret, data, fromServer, localTime);
        return ret;
    }

    public void pullEvent(Msg rm) {
        // The row is reloaded from the database, so the instance placed in the pulled list is this
        // fresh object and not a cached one. Cached copies are removed by event ID.
        MyEventEntity myEvent = findBySQL(rm.getAid());
        if (myEvent != null) {
            myEvent.setState(ActivityState.PULLED.getValue());
            DbManager db = MyFacade.getDB();
            try {
                // The cache is changed only after the database update succeeds, so a failed update
                // leaves the lists as they were.
                db.update(myEvent);
                removeCache(myEvent);
                addPulled(myEvent);
            } catch (DbException e) {
                e.printStackTrace();
            }

        }
    }

    public void update(MyEventEntity entity, final Activity data, long fromServer, long localTime) {
        entity.setPlayerID(data.getUid());
        entity.setEventID(data.getAid());
        entity.setLoveCount(data.getLikes());
        entity.setInterestCount(data.getViews());
        entity.setPlace(data.getPlace());

        entity.setDuration(data.getDuration());
        entity.setDurationMax(data.getDuration());
        entity.setDescription(data.getDesc());
        entity.setLongitude(data.getLongitude());
        entity.setLatitude(data.getLatitude());
        entity.setSexual(data.getTarget_gender().getValue());
        entity.setState(data.getState().getValue());
        entity.setTitle(data.getTitle());
        entity.setPosterDomain(data.getCover());

        entity.setPlaceLatitude(data.getPlace_latitude());
        entity.setPlaceLongitude(data.getPlace_longitude());
        entity.setPlaceDetail(data.getDetailed_place());


        entity.setDuration(data.getDuration());
        // create_time is divided by 1000 using integer division, so for example 12345678 is stored
        // as 12345.
        entity.setServerTime(data.getCreate_time() / 1000);
        entity.setCreateTime(System.currentTimeMillis());
        // A missing gift is stored as zero roses.
        entity.setRose(data.getGift()==null ? 0:data.getGift().getRoses());
    }

    public MyEventEntity copyEvent(MyEventEntity data) {

        // Every column is copied except the row ID, so the copy is a detached entity. Saving it
        // through saveEntity attaches it to the stored row of the same event and current player.
        MyEventEntity entity = new MyEventEntity();
        entity.setPlayerID(data.getPlayerID());
        entity.setEventID(data.getEventID());
        entity.setPlayerID(data.getPlayerID());
        entity.setLoveCount(data.getLoveCount());
        entity.setInterestCount(data.getInterestCount());
        entity.setPlace(data.getPlace());
        // City, country, province and poster are copied here, although update never sets them from
        // an Activity.
        entity.setCity(data.getCity());
        entity.setCountry(data.getCountry());
        entity.setServerTime(data.getServerTime());
        entity.setDuration(data.getDuration());
        entity.setDurationMax(data.getDurationMax());
        entity.setDescription(data.getDescription());
        entity.setProvince(data.getProvince());
        entity.setLongitude(data.getLongitude());
        entity.setLatitude(data.getLatitude());
        entity.setSexual(data.getSexual());
        entity.setState(data.getState());
        entity.setTitle(data.getTitle());
        entity.setPosterDomain(data.getPosterDomain());
        entity.setPosterThumbnail(data.getPosterThumbnail());
        entity.setPoster(data.getPoster());


        entity.setPlaceLatitude(data.getPlaceLatitude());
        entity.setPlaceLongitude(data.getPlaceLongitude());
        entity.setPlaceDetail(data.getPlaceDetail());

        entity.setRose(data.getRose());
        return entity;
    }
}
