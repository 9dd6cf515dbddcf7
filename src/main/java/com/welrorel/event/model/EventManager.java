/*
 * Holds the user's events in an in-memory list that mirrors rows of the EventEntity table, with
 * lookups, removals and saves that keep the two together. updateOrCreate and
 * buildRecommendEventEntity map a server Activity onto an entity and derive local poster and
 * avatar file paths from MD5 hashes of the image domains. saveEntity then inserts or updates the
 * row by dateID and patches the list in place. Cache updates match entries by dateID, while
 * readDataFromSQL replaces the whole list with published, closed and expired events. Recommended
 * entries are rows with type of at least 2 that belong to the current player, and their read flag
 * drives the unread queries.
 */
package com.welrorel.event.model;

import android.content.SharedPreferences;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.EventEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.User;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class EventManager extends Proxy {
    public static final String NAME = "EventProxy";
    public static long checkpoint = 0;
    /**
     * Ordered as loaded by readDataFromSQL and then as appended; getAll returns this same list, so
     * callers share it rather than a copy.
     */
    private List<EventEntity> cache = new ArrayList<>();  //缓存

    public EventManager() {
        super(NAME);
    }

    //注册Proxy
    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new EventManager());
        }
    }

    //删除Proxy
    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    //获取实例
    public static EventManager get() {
        return (EventManager) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {
    }

    @Override
    public void onRemove() {
    }

    public boolean isEmpty() {
        return cache.isEmpty();
    }

    public List<EventEntity> getAll() {
        return cache;
    }

    public void removeCache(String eventId) {
        // Stops after the first match; leaving the loop right after the removal avoids a
        // ConcurrentModificationException from the for-each iterator.
        for (EventEntity entity : cache) {
            if (entity.getDateID().equals(eventId)) {
                cache.remove(entity);
                break;
            }
        }
    }

    /**
     * Copies the content fields from src onto the existing dst, so the cached instance stays the
     * same object; id, userID, dateID, myID and type are not copied.
     */
    private void assign(EventEntity dst, EventEntity src) {
        dst.setDecode(src.getDecode());
        dst.setAccessCount(src.getAccessCount());
        dst.setCheckpoint(src.getCheckpoint());
        dst.setCity(src.getCity());
        dst.setCountry(src.getCountry());
        dst.setCreateTime(src.getCreateTime());
        dst.setDescription(src.getDescription());
        dst.setDuration(src.getDuration());
        dst.setFavoriteCount(src.getFavoriteCount());
        dst.setLatitude(src.getLatitude());
        dst.setLongitude(src.getLongitude());
        dst.setName(src.getName());
        dst.setPhotoDomain(src.getPhotoDomain());
        dst.setPhotoPath(src.getPhotoPath());
        dst.setPhotoThumbPath(src.getPhotoThumbPath());
        dst.setPlace(src.getPlace());
        dst.setPlaceDetail(src.getPlaceDetail());
        dst.setPlaceLat(src.getPlaceLat());
        dst.setPlaceLng(src.getPlaceLng());
        dst.setPosterDomain(src.getPosterDomain());
        dst.setPosterPath(src.getPosterPath());
        dst.setPosterThumbPath(src.getPosterThumbPath());
        dst.setProvince(src.getProvince());
        dst.setServerTime(src.getServerTime());
        dst.setSexual(src.getSexual());
        dst.setState(src.getState());
        dst.setTitle(src.getTitle());
    }

    /**
     * Matches by dateID: an event already in the list is overwritten in place, otherwise the given
     * object itself is added, so this method never puts two entries with one dateID in the list.
     */
    public void appendCache(EventEntity entity) {
        //原地替换
        for (EventEntity e : cache) {
            if (e.getDateID().equals(entity.getDateID())) {
                assign(e, entity);
                return;
            }
        }

        cache.add(entity);
    }

    /**
     * Works like appendCache but never adds, so an event that is not cached stays out of the list.
     */
    private void updateInCache(EventEntity entity) {
        //原地替换
        for (EventEntity e : cache) {
            if (e.getDateID().equals(entity.getDateID())) {
                assign(e, entity);
                return;
            }
        }
    }

    public EventEntity getFirst() {
        return cache.isEmpty() ? null : cache.get(0);
    }

    /**
     * Returns the last list element; on an empty cache, cache.get(-1) throws
     * IndexOutOfBoundsException, so callers must check isEmpty first.
     */
    public EventEntity getLatestEvent() {
        return cache.get(cache.size() - 1);
    }

    /**
     * Removes the entity from the list by equality, then deletes its row; a database error is only
     * logged, and the list has already changed by then.
     */
    public void remove(EventEntity entity) {
        cache.remove(entity);
        try {
            MyFacade.getDB().delete(entity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void removeBy(String eventId) {
        try {
            removeCache(eventId);
            WhereBuilder b = WhereBuilder.b("dateID", "==", eventId);
            MyFacade.getDB().delete(EventEntity.class, b);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void removeAll() {
        try {
            cache.clear();
            MyFacade.getDB().delete(EventEntity.class);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * The user's rows are deleted first, then the list is rebuilt from entries with a different
     * userID; the rebuild happens even if the delete failed.
     */
    public void removeByUserId(String uid) {
        if (cache == null) {
            return;
        }
        try {
            WhereBuilder b = WhereBuilder.b("userID", "==", uid);
            MyFacade.getDB().delete(EventEntity.class, b);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        ArrayList<EventEntity> tempList = new ArrayList<>();
        for (EventEntity eventEntity : cache) {
            if (!eventEntity.getUserID().equals(uid)) {
                tempList.add(eventEntity);
            }
        }
        cache.clear();
        cache.addAll(tempList);
    }

    //从SQL获取 参数<=0 全部
    //从SQL获取 参数>0 限制条数，根据 createTime 倒序排列
    public int readDataFromSQL(int time) {
        // time is used as a row limit: 0 or less loads every matching row, while 20 loads at most
        // 20. Only the states PUBLISHED, CLOSED and EXPIRED are read, sorted by createTime. The
        // cache is replaced only when a result list comes back; on a DbException the cache is kept
        // and 0 is returned.
        int retCount = 0;
        try {
            Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
            List<EventEntity> data = null;
            if (selector == null) {

            } else {
                int[] source = new int[]{ActivityState.PUBLISHED.getValue(),
                        ActivityState.CLOSED.getValue(), ActivityState.EXPIRED.getValue()};
                if (time <= 0) {
                    data = selector.where("state", "IN", source).orderBy("createTime", false).findAll();
                } else {
                    data = selector.where("state", "IN", source).orderBy("createTime", false).limit(time).findAll();
                }
                if (data != null) {
                    cache.clear();
                    cache.addAll(data);
                    retCount = data.size();
                }
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return retCount;
    }

    //从SQL中获取oldCreateTime之后数据
    public List<EventEntity> readOldDataFromSQL(long oldCreateTime) {
        List<EventEntity> ret = new ArrayList<>();
        try {
            int[] source = new int[]{ActivityState.PUBLISHED.getValue(),
                    ActivityState.CLOSED.getValue(), ActivityState.EXPIRED.getValue()};
            Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
            if (selector == null) {
                ret = null;
            } else {
                // Takes at most 7 events created after oldCreateTime, in the same three states;
                // the cache is not touched, and null is returned only when no selector is
                // available.
                List<EventEntity> data = selector.where("createTime", ">", oldCreateTime).and("state", "IN", source).orderBy("createTime", false).limit(7).findAll();
                if (data != null) {
                    ret.addAll(data);
                }
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return ret;
    }

    public EventEntity findEntity(String eventId) {
        EventEntity entity = null;
        try {
            Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
            // Returns the first row with this dateID, or null when none matches or the query
            // fails.
            entity = selector.where("dateID", "==", eventId).findFirst();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return entity;
    }

    //查找所有信息流
    public List<EventEntity> findAllRecommend() {
        List<EventEntity> ret = new ArrayList<>();
        try {
            Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
            if (selector == null) {

            } else {
                // Recommended events are rows with type of at least 2, still PUBLISHED and owned
                // by the current player's UID, sorted by serverTime; an empty list is returned
                // when nothing matches or the query fails.
                List<EventEntity> data = selector.where("type", ">=", 2).and("state", "==", ActivityState.PUBLISHED.getValue()).and("myID", "==", PlayerProxy.get().getUID()).orderBy("serverTime", true).findAll();
                if (data != null) {
                    ret = data;
                }
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return ret;
    }

    //获取没有读过的活动数量
    public long getUnreadRecommend() {
        long count = 0;
        try {
            Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
            // Uses the same filter as findAllRecommend plus isRead false; returns 0 on a query
            // error.
            count = selector.where("state", "==", ActivityState.PUBLISHED.getValue())
                    .and("myID", "==", PlayerProxy.get().getUID())
                    .and("type", ">=", 2)
                    .and("isRead", "==", false).count();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return count;
    }

    //查找一个未读过的
    public EventEntity findUnreadRecommend() {
        EventEntity entity = null;
        try {
            Selector<EventEntity> selector = MyFacade.getDB().selector(EventEntity.class);
            // Uses the same filter as getUnreadRecommend but returns the first such row, or null.
            entity = selector.where("state", "==", ActivityState.PUBLISHED.getValue())
                    .and("myID", "==", PlayerProxy.get().getUID())
                    .and("type", ">=", 2)
                    .and("isRead", "==", false).findFirst();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return entity;
    }

    //查找所有缓存实体
    public HashMap<String, EventEntity> buildCacheMap() {
        HashMap<String, EventEntity> cacheMap = new HashMap<>();
        if (cache != null) {
            for (EventEntity entity : cache) {
                // Keyed by dateID; if two cached entries share a dateID, the later one wins.
                cacheMap.put(entity.getDateID(), entity);
            }
        }
        return cacheMap;
    }

    //移除所有缓存
    public static void removeTempCache(HashMap<String, EventEntity> cacheMap) {
        // Iterates the given map rather than the cache, so EventManager.remove can change the
        // cache without breaking this loop; each value is removed from both the cache and the
        // database.
        Iterator iter = cacheMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            EventEntity entity = (EventEntity) entry.getValue();
            EventManager.get().remove(entity);
        }
    }

    public static File buildPosterFile(String posterDomain) {
        // The file name is the MD5 of the poster domain plus .jpg, placed in the cover pool
        // directory, so the same poster domain always maps to the same file.
        String fileName = Encrypt.md5(posterDomain);
        return new File(ImageDirectory.COVER_POOL_DIR, fileName + ".jpg");
    }

    //更新EventEntity或创建
    public EventEntity updateOrCreate(Activity activity, long now, long cp) {
        // The ghost copy is updated first; then the stored entity is found by aid and either
        // updated or newly built.
        GhostEventManager.get().updateOrCreate(activity, now, cp);
        EventEntity entity = findEntity(activity.getAid());
        if (entity == null) {
            entity = create(activity, now, cp);
        } else {
            update(entity, activity, now, cp);
        }
        //封面文件路径
        String url = entity.getPosterDomain();
        // The poster goes to the shared cover pool, while the avatar goes under EVENT_DIR in a
        // folder named by the MD5 of the photo domain; that folder is created here so
        // avatar_thumb.jpg can be written into it.
        File posterPath = buildPosterFile(url);
        entity.setPosterThumbPath(posterPath.getAbsolutePath());
        //头像文件路径
        String fileName = Encrypt.md5(entity.getPhotoDomain());
        File dir = new File(ImageDirectory.EVENT_DIR, fileName);
        File avatarPath = new File(dir, "avatar_thumb.jpg");
        entity.setPhotoThumbPath(avatarPath.getAbsolutePath());
        dir.mkdirs();

        // Saving also inserts or patches the cached entry, so the caller gets an entity present in
        // both the list and the table.
        saveEntity(entity);
        return entity;
    }

    //更新EventEntity
    public void update(EventEntity entity, Activity activity, long now, long cp) {
        entity.setUserID(activity.getUid());
        entity.setDateID(activity.getAid());
        entity.setFavoriteCount(activity.getLikes());
        entity.setAccessCount(activity.getViews());
        entity.setPlace(activity.getPlace());
        entity.setDuration(activity.getDuration());
        entity.setDescription(activity.getDesc());
        entity.setLongitude(activity.getLongitude());
        entity.setLatitude(activity.getLatitude());
        entity.setSexual(activity.getTarget_gender().getValue());
        entity.setState(activity.getState().getValue());
        entity.setTitle(activity.getTitle());
        entity.setPosterDomain(activity.getCover());
        entity.setCheckpoint(cp);
        entity.setPlaceLat(activity.getPlace_latitude());
        entity.setPlaceLng(activity.getPlace_longitude());
        entity.setPlaceDetail(activity.getDetailed_place());
        entity.setDuration(activity.getDuration());
        //除以1000是为了吧毫秒转换为秒
        entity.setCreateTime(System.currentTimeMillis());
        entity.setServerTime(activity.getCreate_time() / 1000);
        // Author name and avatar domain are overwritten only when the activity carries an author;
        // otherwise the previous values stay.
        User user = activity.getAuthor();
        if (user != null) {
            entity.setPhotoDomain(user.getAvatar());
            entity.setName(user.getNickname());
        }
    }

    //新建一个EventEntity
    public EventEntity create(Activity activity, long now, long cp) {
        // Every field comes from update and no id or myID is set here; saveEntity later chooses
        // insert or update by looking up dateID.
        EventEntity entity = new EventEntity();
        //init
        update(entity, activity, now, cp);
        return entity;
    }

    //信息流初始化
    public EventEntity buildRecommendEventEntity(Activity activity, EventEntity old, long cp) {
        // Registers the player proxy before its UID is read into myID, which the recommendation
        // queries filter on.
        PlayerProxy.register();
        EventEntity entity = new EventEntity();
        //init
        entity.setUserID(activity.getUid());
        entity.setDateID(activity.getAid());
        entity.setMyID(PlayerProxy.get().getUID());
        entity.setFavoriteCount(activity.getLikes());
        entity.setAccessCount(activity.getViews());
        entity.setPlace(activity.getPlace());
        entity.setServerTime(activity.getCreate_time() / 1000);
        entity.setDuration(activity.getDuration());
        entity.setDescription(activity.getDesc());
        entity.setLongitude(activity.getLongitude());
        entity.setLatitude(activity.getLatitude());
        entity.setSexual(activity.getTarget_gender().getValue());
        entity.setState(activity.getState().getValue());
        entity.setTitle(activity.getTitle());
        entity.setPosterDomain(activity.getCover());
        // Checkpoint 0 and the OR with 2 mark the entry as recommended while keeping the old
        // entry's other type bits. An old type 1 becomes 3 and no old entry gives 2, so the type
        // >= 2 filters always match.
        entity.setCheckpoint(0);
        entity.setType((old != null ? old.getType() : 0) | 2);
        entity.setCreateTime(System.currentTimeMillis());
        //保存用户名称与头像
        User user = activity.getAuthor();
        if (user != null) {
            entity.setPhotoDomain(user.getAvatar());
            entity.setName(user.getNickname());
        }
        //创建封面文件
        String url = entity.getPosterDomain();
        String fileName = Encrypt.md5(url);
        File dir = new File(ImageDirectory.EVENT_DIR, fileName);
        // Unlike updateOrCreate, the cover goes under EVENT_DIR in a folder named by the MD5 of
        // the cover domain, as cover.jpg. The avatar folder is only named here, not created, and
        // nothing is saved, so callers must store the entity themselves.
        dir.mkdirs();
        File posterPath = new File(dir, "cover.jpg");
        entity.setPosterThumbPath(posterPath.getAbsolutePath());
        //创建头像文件
        fileName = Encrypt.md5(entity.getPhotoDomain());
        dir = new File(ImageDirectory.EVENT_DIR, fileName);
        File avatarPath = new File(dir, "avatar_thumb.jpg");
        entity.setPhotoThumbPath(avatarPath.getAbsolutePath());
        return entity;
    }

    public void saveEntity(EventEntity entity) {
        try {
            DbManager db = MyFacade.getDB();
            Selector<EventEntity> selector = db.selector(EventEntity.class).where("dateID", "==",
                    entity.getDateID());
            // Insert or update is chosen by looking up a row with the same dateID, not by the
            // entity's own id.
            EventEntity dbEntry = selector.findFirst();
            if (dbEntry == null) {
                appendCache(entity);
                // The cache is changed before the write, so a failing write still leaves the
                // entity in the list.
                db.saveBindingId(entity);
            } else {
                // Copying the stored id makes db.update target the existing row; updateInCache
                // changes the list only if the event is already cached.
                entity.setId(dbEntry.getId());
                updateInCache(entity);
                db.update(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public boolean viewEvent(String dateId) {
        // Returns false the first time an event is viewed and records that in the event's own
        // preferences; every later call returns true, so the first call gives false and the second
        // gives true.
        boolean result = true;
        SharedPreferences sharedPreferences = CommonUtils.getEventViewCountPreferences(dateId);
        if (sharedPreferences.getBoolean("viewEvent", false) == false) {
            sharedPreferences.edit().putBoolean("viewEvent", true).apply();
            result = false;
        }
        return result;
    }
}
