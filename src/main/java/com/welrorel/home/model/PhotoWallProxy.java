/*
 * Keeps a user's photo wall as a PureMVC proxy backed by a local xUtils database table, where each
 * row holds a uid, a slot index and an image URL, and pushes the live list to the server with an
 * upload-user-info request. Rows with flag 0 are live and are the only ones the queries return;
 * flag 1 sets aside an old row while a replace or delete waits for the server. The upload and
 * delete methods run on an xUtils background task, target the slot held in _actingIndex, and post
 * PHOTO_WALL_UPDATING_* notifications to the UI. Callers set the slot with setActingIndex before
 * starting an upload or delete, and each success also refreshes the URL list cached in
 * PlayerProxy.
 */
package com.welrorel.home.model;

import com.welrorel.album.model.AlbumItem;
import com.welrorel.chat.model.AdminMessageReceiver;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.PhotoWallEntity;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.picture.ImageUploader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.UploadUserInfoRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.DbManager;
import org.xutils.common.util.FileUtil;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.x;

public class PhotoWallProxy extends Proxy {
    /**
     * Format pattern whose %1$d placeholder getAdminPhotoWalls fills with the numbers 1 through 6.
     */
    private static final String ADMIN_PHOTO_PATH = "assets://admin_photo_wall/admin_photo_wall_%1$d.png";
    /**
     * Slot the next upload or delete works on, shared by all background runnables of this proxy;
     * only values 0 to 8 are uploaded, and the list uploads move it forward by one per item.
     */
    private int _actingIndex = 0;


    public static final String NAME = "PhotoWallProxy";

    public PhotoWallProxy() {
        super(NAME);
    }

    public static void register() {
        MyFacade.get().registerProxy(new PhotoWallProxy());
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Registers the proxy on first use, so callers never get null from the facade lookup.
     */
    public static PhotoWallProxy get() {
        if (!MyFacade.get().hasProxy(NAME)) {
            register();
        }
        return (PhotoWallProxy) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {
        // Loads the wall from the database only when PlayerProxy has no list yet, so a list
        // already held there is kept.
        if (PlayerProxy.get().getPhotoWall() == null
                || PlayerProxy.get().getPhotoWall().size() == 0){
            String uid = PlayerProxy.get().getUID();
            PlayerProxy.get().setPhotoWall(getPhotoWallStrings(uid));
        }
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    /**
     * Returns the live rows for the uid sorted by sn_index in ascending order; a null result or a
     * database error gives an empty list, never null.
     */
    public List<PhotoWallEntity> getPhotoWallEntities(String uid) {
        List<PhotoWallEntity> entities;
        try {
            DbManager db = MyFacade.getDB();
            entities = db.selector(PhotoWallEntity.class)
                    .where("uid", "==", uid)
                    .and("flag", "==", 0)
                    .orderBy("sn_index", false)
                    .findAll();
            if (entities == null) entities = new ArrayList<>();
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
            entities = new ArrayList<>();
        }
        return entities;
    }

    /**
     * Runs the same query as getPhotoWallEntities and keeps only the URLs in slot order; a
     * database error is logged and an empty list is returned.
     */
    public List<String> getPhotoWallStrings(String uid) {
        List<String> urls = new ArrayList<>();
        try {
            DbManager db = MyFacade.getDB();
            List<PhotoWallEntity> entities = db.selector(PhotoWallEntity.class)
                    .where("uid", "==", uid)
                    .and("flag", "==", 0)
                    .orderBy("sn_index", false)
                    .findAll();
            if (entities == null) entities = new ArrayList<>();
            for (PhotoWallEntity entity : entities) urls.add(entity.getUrl());
        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
        return urls;
    }

    /**
     * Renumbers the live rows 0..n-1 in their current order so slot numbers have no gaps after a
     * delete; for example slots 0, 2 and 5 become 0, 1 and 2.
     */
    public void fixIndexs(String uid) {
        try {
            DbManager db = MyFacade.getDB();
            List<PhotoWallEntity> entities = db.selector(PhotoWallEntity.class)
                    .where("uid", "==", uid)
                    .and("flag", "==", 0)
                    .orderBy("sn_index", false)
                    .findAll();
            if (entities == null) entities = new ArrayList<>();
            for (int i = 0; i < entities.size(); i++) {
                PhotoWallEntity entity = entities.get(i);
                entity.setIndex(i);
                saveEntity(entity);
            }

        } catch (DbException e) {
            LogUtil.e(e.getMessage(), e);
        }
    }

    public void deleteEntity(PhotoWallEntity entity) {
        try {
            MyFacade.getDB().delete(entity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Removes the first live row at this slot, if there is one; a flagged row at the same slot is
     * left alone.
     */
    public void deleteEntity(String uid, int index) {
        try {
            DbManager db = MyFacade.getDB();
            PhotoWallEntity entity = db.selector(PhotoWallEntity.class)
                    .where("sn_index", "==", index)
                    .and("uid", "==", uid)
                    .and("flag", "==", 0)
                    .findFirst();
            if (entity != null) {
                db.delete(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Drops the row put aside by flagEntity once the server has accepted the change, so only the
     * new live row stays at the slot.
     */
    public void deleteFlagEntity(String uid, int index) {
        try {
            DbManager db = MyFacade.getDB();
            PhotoWallEntity entity = db.selector(PhotoWallEntity.class)
                    .where("sn_index", "==", index)
                    .and("uid", "==", uid)
                    .and("flag", "==", 1)
                    .findFirst();
            if (entity != null) {
                db.delete(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    // Flag 1 marks the current entry at this index as pending replacement until the upload is confirmed.
    public void flagEntity(String uid, int index) {
        try {
            DbManager db = MyFacade.getDB();
            PhotoWallEntity entity = db.selector(PhotoWallEntity.class)
                    .where("sn_index", "==", index)
                    .and("uid", "==", uid)
                    .and("flag", "==", 0)
                    .findFirst();
            // When the slot is empty nothing is flagged, so a later recoverFlagEntity only removes
            // the new row and leaves the slot empty.
            if (entity != null) {
                entity.setFlag(1);
                saveEntity(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Rolls back a replace or delete: the live row at the slot is removed first, so restoring the
     * flagged row cannot leave two live rows at one slot.
     */
    public void recoverFlagEntity(String uid, int index) {
        deleteEntity(uid, index);
        try {
            DbManager db = MyFacade.getDB();
            PhotoWallEntity entity = db.selector(PhotoWallEntity.class)
                    .where("sn_index", "==", index)
                    .and("uid", "==", uid)
                    .and("flag", "==", 1)
                    .findFirst();
            if (entity != null) {
                entity.setFlag(0);
                saveEntity(entity);
            }
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Returns null when the slot has no live row or the query fails.
     */
    public PhotoWallEntity getEntity(String uid, int index) {
        PhotoWallEntity entity = null;
        try {
            DbManager db = MyFacade.getDB();
            entity = db.selector(PhotoWallEntity.class)
                    .where("sn_index", "==", index)
                    .and("uid", "==", uid)
                    .and("flag", "==", 0)
                    .findFirst();
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
        return entity;
    }

    /**
     * Used both to insert new rows and to write back flag or index changes on rows already loaded;
     * errors are only logged.
     */
    public void saveEntity(PhotoWallEntity entity) {
        try {
            MyFacade.getDB().saveOrUpdate(entity);
        } catch (DbException e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Makes the local rows match a URL list position by position: for example rows [a, b, c] and
     * URLs [a, x] keep a, replace b with a new row for x at slot 1, and delete c. URLs past the
     * end of the rows become new rows whose slot is their list position; a null list deletes every
     * live row.
     */
    public void synchronousPhotoWall(String uid, List<String> urls) {
        if (urls == null) urls = new ArrayList<>();
        List<PhotoWallEntity> entities = getPhotoWallEntities(uid);
        int maxCount;
        if (entities.size() > urls.size()) {
            maxCount = entities.size();
        } else {
            maxCount = urls.size();
        }

        for (int i = 0; i < maxCount; i++) {
            // Past the end of one list: an extra row is deleted, or an extra URL is added as a new
            // row.
            if (i >= entities.size() || i >= urls.size()) {
                if (i < entities.size()) {
                    PhotoWallEntity entity = entities.get(i);
                    deleteEntity(entity);
                } else {
                    PhotoWallEntity entity = new PhotoWallEntity();
                    entity.setUid(uid);
                    entity.setIndex(i);
                    entity.setUrl(urls.get(i));
                    saveEntity(entity);
                }
            } else {
                PhotoWallEntity entity = entities.get(i);
                // A changed URL is handled by deleting the row and saving a new one at the same
                // slot.
                if (!entity.getUrl().equals(urls.get(i))) {
                    deleteEntity(entity);
                    PhotoWallEntity nEntity = new PhotoWallEntity();
                    nEntity.setUid(uid);
                    nEntity.setIndex(i);
                    nEntity.setUrl(urls.get(i));
                    saveEntity(nEntity);
                }
            }
        }

    }

    /**
     * Uploads gallery items to consecutive slots starting at _actingIndex, first making sure each
     * item's remote image is in the local cache. A null cache file stops the loop without marking
     * failure, so the success notice is still posted.
     */
    public void startUploadFromFBAlbum(final List<AlbumItem> list) {
        MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING");

        x.task().run(new Runnable() {
            @Override
            public void run() {
                PlayerProxy playerProxy = PlayerProxy.get();
                String uid = playerProxy.getUID();
                boolean ok = true;

                for (AlbumItem item : list) {
                    File file = ImageStorageProxy.get().getFacebookUrlFile(item.url);
                    if (file == null) break;
                    if (!file.exists()) {
                        // Downloads the image into the cache file when it is missing; a failed
                        // download stops the whole batch.
                        if (!ImageDownloader.get().download(item.url, file)) {
                            ok = false;
                            MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_FAILURE");
                            break;
                        }

                        // Checks again after a download reported success, since the upload needs
                        // the file on disk.
                        if (!file.exists()) {
                            ok = false;
                            MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_FAILURE");
                            break;
                        }
                    }

                    // Items whose slot would fall outside 0..8 are skipped without upload, though
                    // the index below still moves forward.
                    if (_actingIndex < 9 && _actingIndex >= 0) {
                        String url = ImageUploader.get().upload(file.getAbsolutePath(), "upload/photowall");
                        // The uploader gives an empty string on failure, which ends the batch.
                        if (!url.isEmpty()) {
                            // The old row is flagged before the new one is saved, so the new row
                            // is the only live one at the slot while the flagged row waits for the
                            // server.
                            flagEntity(uid, _actingIndex);
                            PhotoWallEntity entity = new PhotoWallEntity();
                            entity.setIndex(_actingIndex);
                            entity.setUrl(url);
                            entity.setUid(playerProxy.getUID());


                            // Copies the local image into both cache sizes under the new URL so
                            // the wall can show it without downloading it again.
                            File cacheSmall = ImageStorageProxy.get().getFile(url, ImageStorageProxy.ImageSize.SMALL);
                            FileUtil.copy(file.getAbsolutePath(), cacheSmall.getAbsolutePath());
                            File cacheLarge = ImageStorageProxy.get().getFile(url, ImageStorageProxy.ImageSize.LARGE);
                            FileUtil.copy(file.getAbsolutePath(), cacheLarge.getAbsolutePath());

                            saveEntity(entity);
                            // The server receives the URL list read from the database, which now
                            // contains the new row and leaves out the flagged one.
                            if (uploadPlayerData()) {
                                deleteFlagEntity(uid, _actingIndex);
                                PlayerProxy.get().setPhotoWall(getPhotoWallStrings(uid));
                                MyFacade.get().sendUINotification("UiRefreshPhotoWallPhoto");
                                AdminMessageReceiver.userInfoFetch();
                            } else {
                                // Restores the old row at this slot and stops the batch; items
                                // uploaded earlier in the loop stay committed.
                                recoverFlagEntity(uid, _actingIndex);
                                ok = false;
                                MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_FAILURE");
                                break;
                            }
                        } else {
                            ok = false;
                            MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_FAILURE");
                            break;
                        }
                    }
                    // Moves to the next slot: with the index at 7 and three items, the items go to
                    // slots 7 and 8 and the third is skipped.
                    _actingIndex++;
                }

                if (ok) {
                    MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_SUCCESS");
                }
            }
        });
    }

    /**
     * Same flow as startUploadFromFBAlbum, but each file comes from CommonUtils.getPhotoWallFile
     * with no download step.
     */
    public void startUpload(final List<AlbumItem> list) {
        MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING");

        x.task().run(new Runnable() {
            @Override
            public void run() {
                PlayerProxy playerProxy = PlayerProxy.get();
                String uid = playerProxy.getUID();
                boolean ok = true;
                for (AlbumItem item : list) {
                    File file = CommonUtils.getPhotoWallFile(item);
                    if (_actingIndex < 9 && _actingIndex >= 0) {
                        String url = ImageUploader.get().upload(file.getAbsolutePath(), "upload/photowall");
                        if (!url.isEmpty()) {
                            flagEntity(uid, _actingIndex);
                            PhotoWallEntity entity = new PhotoWallEntity();
                            entity.setIndex(_actingIndex);
                            entity.setUrl(url);
                            entity.setFlag(0);
                            entity.setUid(playerProxy.getUID());


                            File cacheSmall = ImageStorageProxy.get().getFile(url, ImageStorageProxy.ImageSize.SMALL);
                            FileUtil.copy(file.getAbsolutePath(), cacheSmall.getAbsolutePath());
                            File cacheLarge = ImageStorageProxy.get().getFile(url, ImageStorageProxy.ImageSize.LARGE);
                            FileUtil.copy(file.getAbsolutePath(), cacheLarge.getAbsolutePath());

                            saveEntity(entity);
                            if (uploadPlayerData()) {
                                deleteFlagEntity(uid, _actingIndex);
                                PlayerProxy.get().setPhotoWall(getPhotoWallStrings(uid));
                                MyFacade.get().sendUINotification("UiRefreshPhotoWallPhoto");
                                AdminMessageReceiver.userInfoFetch();
                            } else {
                                recoverFlagEntity(uid, _actingIndex);
                                ok = false;
                                MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_FAILURE");
                                break;
                            }
                        } else {
                            ok = false;
                            MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_FAILURE");
                            break;
                        }
                    }
                    _actingIndex++;
                }
                if (ok) {
                    MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_SUCCESS");
                }
            }
        });
    }

    /**
     * Uploads one file to the slot in _actingIndex without moving the index; if the slot is
     * outside 0..8 nothing runs and no finishing notice is posted.
     */
    public void startUpload(final File file) {
        MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING");

        x.task().run(new Runnable() {
            @Override
            public void run() {
                PlayerProxy playerProxy = PlayerProxy.get();
                String uid = playerProxy.getUID();

                if (_actingIndex < 9 && _actingIndex >= 0) {
                    String url = ImageUploader.get().upload(file.getAbsolutePath(), "upload/photowall");
                    if (!url.isEmpty()) {
                        // The old entry is flagged and kept until the upload is confirmed, so a
                        // failed upload can restore it.
                        flagEntity(uid, _actingIndex);
                        PhotoWallEntity entity = new PhotoWallEntity();
                        entity.setIndex(_actingIndex);
                        entity.setUrl(url);
                        entity.setUid(playerProxy.getUID());

                        File cacheSmall = ImageStorageProxy.get().getFile(url, ImageStorageProxy.ImageSize.SMALL);
                        FileUtil.copy(file.getAbsolutePath(), cacheSmall.getAbsolutePath());
                        File cacheLarge = ImageStorageProxy.get().getFile(url, ImageStorageProxy.ImageSize.LARGE);
                        FileUtil.copy(file.getAbsolutePath(), cacheLarge.getAbsolutePath());

                        saveEntity(entity);
                        if (uploadPlayerData()) {
                            deleteFlagEntity(uid, _actingIndex);
                            PlayerProxy.get().setPhotoWall(getPhotoWallStrings(uid));
                            // A single upload posts the success notice directly rather than
                            // UiRefreshPhotoWallPhoto.
                            MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_SUCCESS");
                            AdminMessageReceiver.userInfoFetch();
                        } else {
                            // The new entry is deleted here, so the deleteEntity call inside
                            // recoverFlagEntity finds nothing at this index and only brings the
                            // flagged old entry back.
                            deleteEntity(entity);
                            MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_FAILURE");
                            recoverFlagEntity(uid, _actingIndex);
                        }
                    } else {
                        MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_FAILURE");
                    }
                }
            }
        });

    }

    /**
     * Deletes the live row at _actingIndex. An empty slot only triggers renumbering and a success
     * notice; otherwise the row is flagged so the uploaded list no longer has it, and it is
     * dropped or restored depending on the server result.
     */
    public void startDelete(final String uid) {
        MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING");
        x.task().run(new Runnable() {
            @Override
            public void run() {
                PhotoWallEntity entity = getEntity(uid, _actingIndex);
                if (entity == null) {
                    fixIndexs(uid);
                    MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_SUCCESS");
                } else {
                    entity.setFlag(1);
                    saveEntity(entity);
                    if (uploadPlayerData()) {
                        deleteFlagEntity(uid, _actingIndex);
                        // Closes the gap the removed row leaves: after deleting slot 1 of 0, 1, 2,
                        // the rows are renumbered 0 and 1.
                        fixIndexs(uid);
                        PlayerProxy.get().setPhotoWall(getPhotoWallStrings(uid));
                        MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_SUCCESS");
                        AdminMessageReceiver.userInfoFetch();
                    } else {
                        // The slot has no live row after flagging, so the rollback here just
                        // returns the flagged row to flag 0.
                        recoverFlagEntity(uid, _actingIndex);
                        MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_FAILURE");
                    }
                }

            }
        });

    }

    /**
     * Refreshes PlayerProxy from the database at once, then sends the data in the background; the
     * success notice is posted whatever the upload result.
     */
    public void updateLocalPhotoWallI() {
        PlayerProxy.get().setPhotoWall(getPhotoWallStrings(PlayerProxy.get().getUID()));
        x.task().run(new Runnable() {
            @Override
            public void run() {
                MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING");
                uploadPlayerData();
                MyFacade.get().sendUINotification("PHOTO_WALL_UPDATING_SUCCESS");
            }
        });
    }


    /**
     * Sends the player's profile fields and the live photo wall URLs from the database in one
     * request. The one-element array lets the listener set the result; the method returns whatever
     * the listener had set by the time run() returns, and false otherwise.
     */
    private boolean uploadPlayerData() {
        LogUtil.d("上传用户数据...");
        final boolean[] ret = {false};
        PlayerProxy playerProxy = PlayerProxy.get();
        PhotoWallProxy photoWallProxy = PhotoWallProxy.get();
        UploadUserInfoRequest request = new UploadUserInfoRequest(playerProxy.getUID(),
                playerProxy.getToken(),
                playerProxy.getPhotoUrl(),
                playerProxy.getCoverUrl(),
                playerProxy.getBirthday(),
                playerProxy.getBio(),
                Gender.findByValue(playerProxy.getGender()),
                playerProxy.getName(),
                (byte) 0,
                photoWallProxy.getPhotoWallStrings(playerProxy.getUID()),
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        ret[0] = true;
                        LogUtil.i("上传用户数据...OK");
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("上传用户数据..." + code);
                    }
                });
        request.run();
        return ret[0];
    }


	/**
	 * Turns each live row, in slot order, into an album item, taking the thumbnail and full-size
	 * paths from ImageStorageProxy's small and large variants of the row's URL.
	 */
	public ArrayList<AlbumItem> getAlbums(String uid) {
		ArrayList<AlbumItem> albumItems = new ArrayList<>();

		List<PhotoWallEntity> photoWallEntityList = getPhotoWallEntities(uid);
		for (PhotoWallEntity photoWall : photoWallEntityList) {
			AlbumItem item = new AlbumItem();
			item.url = photoWall.getUrl();
            item.thumbPath = ImageStorageProxy.get().getUrlBySize(photoWall.getUrl(), ImageStorageProxy.ImageSize.SMALL);
            item.imagePath = ImageStorageProxy.get().getUrlBySize(photoWall.getUrl(), ImageStorageProxy.ImageSize.LARGE);
			albumItems.add(item);
		}
		return albumItems;
	}


	/**
	 * Builds six items from the bundled asset pattern, with the same path used as URL, thumbnail
	 * and full image.
	 */
	public ArrayList<AlbumItem> getAdminPhotoWalls() {
		ArrayList<AlbumItem> albumItems = new ArrayList<>();

		int count = 6;
		for (int idx = 1; idx <= count; idx++) {

			AlbumItem item = new AlbumItem();
			String path = String.format(ADMIN_PHOTO_PATH, idx);
			item.url = path;
			item.thumbPath = path;
            item.imagePath = path;
			albumItems.add(item);
		}

		return albumItems;
	}

    /**
     * Chooses the slot for the next startUpload or startDelete; the list uploads leave the index
     * advanced past their last item, so callers set it again before each operation.
     */
    public void setActingIndex(int actingIndex) {
        _actingIndex = actingIndex;
    }
}
