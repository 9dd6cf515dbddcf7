/*
 * Holds events as GhostEventEntity rows keyed by dateID, with the public map cache in front of the
 * database table; other managers write into that map directly. findEntity checks the map, then the
 * table, and caches a table hit. updateOrCreate turns a server Activity into an entity, either by
 * updating the matching one in place or by building a new one. It then sets the entity's local
 * thumbnail file paths. saveEntity puts the entity in the map and inserts or updates the row
 * matched by dateID.
 */
package com.welrorel.event.model;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.User;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.db.Selector;
import org.xutils.ex.DbException;

public class GhostEventManager extends Proxy {
    public final static String NAME = "GhostEventManager";
    /**
     * Unbounded; entries stay until remove(GhostEventEntity) runs or the proxy is removed.
     */
    public final HashMap<String, GhostEventEntity> cache = new HashMap<>();

    public GhostEventManager() {
        super(NAME);
    }

    /**
     * Registers at most one instance; calling it again does nothing while one is registered.
     */
    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerProxy(new GhostEventManager());
        }
    }

    /**
     * A later get() registers a fresh instance whose cache starts empty.
     */
    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    public static GhostEventManager get() {
        register();
        return (GhostEventManager) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {

    }

    /**
     * userID, dateID, id and roses are not among the copied fields.
     */
    private void assign(GhostEventEntity dst, GhostEventEntity src) {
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

    public void remove(GhostEventEntity entity) {
        try {
            // If the delete throws, the next line is skipped and the map keeps the entry.
            MyFacade.getDB().delete(entity);
            cache.remove(entity.getDateID());
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    public void readDataFromSQL(int count) {
        try {
            // With no filter or order, the database decides which rows up to count are loaded;
            // rows sharing a dateID overwrite each other in the map.
            List<GhostEventEntity> result = MyFacade.getDB().selector(GhostEventEntity.class).limit(count).findAll();
            if (result != null) {
                for (GhostEventEntity entity : result) {
                    cache.put(entity.getDateID(), entity);
                }
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Returns null when neither the map nor the table has the dateID, or on a database error.
     */
    public GhostEventEntity findEntity(String dateID) {
        try {
            GhostEventEntity find = cache.get(dateID);
            if (find == null) {
                find = MyFacade.getDB().selector(GhostEventEntity.class)
                        .where("dateID", "==", dateID).findFirst();
                if (find == null) {
                    return null;
                } else {
                    cache.put(find.getDateID(), find);
                }
            }
            return find;
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return null;
    }

    public GhostEventEntity updateOrCreate(Activity data, long now, long cp) {
        // An entity that is found is the same object the map holds, so update changes the cached
        // copy in place before saving.
        GhostEventEntity entity = findEntity(data.getAid());
        if (entity == null) {
            entity = create(data, now, cp);
        } else {
            update(entity, data, now, cp);
        }

        String url = entity.getPosterDomain();
        // The poster thumbnail path comes from HomeEventManager.buildPosterFile on the poster
        // domain, which update sets from the activity's cover.
        File coverPath = HomeEventManager.buildPosterFile(url);
        entity.setPosterThumbPath(coverPath.getAbsolutePath());
        // Photo thumbnails are named by the MD5 of the author avatar value, as
        // PEOPLE_THUMB_DIR/<md5>.jpg, so the same avatar maps to the same file.
        String md5 = Encrypt.md5(entity.getPhotoDomain());
        File photoPath = new File(ImageDirectory.PEOPLE_THUMB_DIR, md5 + ".jpg");
        entity.setPhotoThumbPath(photoPath.getAbsolutePath());

        saveEntity(entity);
        return entity;
    }

    public void update(GhostEventEntity entity, Activity data, long now, long cp) {
        // Roses are 0 when the activity carries no gift.
        int roses = data.gift != null ? data.gift.roses : 0;

        entity.setUserID(data.getUid());
        entity.setDateID(data.getAid());
        entity.setFavoriteCount(data.getLikes());
        entity.setAccessCount(data.getViews());
        entity.setPlace(data.getPlace());
        entity.setDuration(data.getDuration());
        entity.setDescription(data.getDesc());
        entity.setLongitude(data.getLongitude());
        entity.setLatitude(data.getLatitude());
        entity.setSexual(data.getTarget_gender().getValue());
        entity.setState(data.getState().getValue());
        entity.setTitle(data.getTitle());
        entity.setPosterDomain(data.getCover());
        entity.setCheckpoint(cp);
        entity.setPlaceLat(data.getPlace_latitude());
        entity.setPlaceLng(data.getPlace_longitude());
        entity.setPlaceDetail(data.getDetailed_place());
        entity.setDuration(data.getDuration());
        // createTime is the local clock at each update. serverTime is the server create_time
        // divided by 1000, e.g. 12345678 becomes 12345 with the remainder dropped.
        entity.setCreateTime(System.currentTimeMillis());
        entity.setServerTime(data.getCreate_time() / 1000L);
        entity.setRoses(roses);

        User user = data.getAuthor();
        // Without an author, name and photo domain keep their earlier values on an update and stay
        // unset on a new entity.
        if (user != null) {
            entity.setPhotoDomain(user.getAvatar());
            entity.setName(user.getNickname());
        }
    }

    public GhostEventEntity create(Activity data, long now, long cp) {
        GhostEventEntity entity = new GhostEventEntity();
        update(entity, data, now, cp);
        return entity;
    }

    public void saveEntity(GhostEventEntity entity) {
        try {
            // The map is updated before the database, so it holds the entity even if the save
            // fails.
            cache.put(entity.getDateID(), entity);
            DbManager db = MyFacade.getDB();
            Selector<GhostEventEntity> selector
                    = db.selector(GhostEventEntity.class).where("dateID", "==", entity.getDateID());
            GhostEventEntity exist = selector.findFirst();
            if (exist == null) {
                db.saveBindingId(entity);
            } else {
                // Copying the stored id makes update rewrite the existing row instead of inserting
                // a second row with the same dateID.
                entity.setId(exist.getId());
                db.update(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }
}
