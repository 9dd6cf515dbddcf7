/*
 * Fetches user profiles from the server on a background task, stores them in the local people
 * database and keeps each user's photo wall in memory by uid. fetchFriend and fetchPeople share
 * fetchingUids, so a uid already being fetched by either is not requested again until its callback
 * removes it. On success the entity is created or updated, the photo wall is stored and a success
 * notification is sent; on failure only a failure notification is sent. The mediator lists no
 * notification interests, so only direct calls drive it.
 */
package com.welrorel.home.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.User;
import com.welrorel.thrift.requests.FriendFetchRequest;
import com.welrorel.thrift.requests.PeopleFetchRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class PeopleDownloader extends Mediator {
    public static final String NAME = "PeopleDownloader";

    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new PeopleDownloader());
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static PeopleDownloader get() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new PeopleDownloader());
        }
        return (PeopleDownloader) MyFacade.get().retrieveMediator(NAME);
    }

    public PeopleDownloader() {
        super(NAME, null);
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[0];
    }

    @Override
    public void handleNotification(INotification notification) {

    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.e("注销");
    }

    /**
     * Added on the calling thread before the task runs and removed in both the success and failure
     * callbacks.
     */
    private HashSet<String> fetchingUids = new HashSet<>();
    /**
     * Latest photo wall per requested uid, replaced on each successful fetch and never cleared
     * here.
     */
    private HashMap<String,ArrayList<String>> photoWall = new HashMap<>();
    /**
     * Uses the current player's UID and token; the result arrives under "USER_INFO" and is matched
     * by the returned user's uid to create or update the friend row.
     */
    public void fetchFriend(final String uid) {
        if (!fetchingUids.contains(uid)) {
            fetchingUids.add(uid);
            x.task().run(new Runnable() {
                @Override
                public void run() {
                    PlayerProxy mPlayerProxy = PlayerProxy.get();
                    FriendFetchRequest request = new FriendFetchRequest(mPlayerProxy.getUID(), mPlayerProxy.getToken(), uid, new RequestBase.OnResultListener() {
                        @Override
                        public void onSuccess(HashMap<String, Object> map) {
                            User user = (User) map.get("USER_INFO");
                            PeopleAccessor peopleDB = PeopleAccessor.get();
                            HumanEntity humanEntity = peopleDB.findFriendEntity(user.getUid());
                            if (humanEntity == null) {
                                peopleDB.createFriend(user);
                            } else {
                                peopleDB.updateFriendEntity(humanEntity, user);
                            }

                            // Keyed by the uid that was requested, not the uid in the response.
                            photoWall.put(uid, new ArrayList<String>(user.getPhotowall()));
                            MyFacade.get().sendUINotification("FRIEND_FETCH_SUCCESS");
                            fetchingUids.remove(uid);
                        }

                        @Override
                        public void onFailure(ReturnCode returnCode) {
                            LogUtil.e("获取服务器好友数据..." + returnCode);
                            MyFacade.get().sendUINotification("FRIEND_FETCH_FAILURE");
                            fetchingUids.remove(uid);
                        }
                    });
                    request.run();
                }
            });
        }
    }


    /**
     * Needs no player credentials and sets a timeout of 5000 before running. The result under
     * "PEOPLE_INFO" goes through updateOrCreate, then small avatar and cover images are downloaded
     * if missing, to the same paths ImageStorageProxy uses for user photos.
     */
    public void fetchPeople(final String uid) {
        if (!fetchingUids.contains(uid)) {
            fetchingUids.add(uid);
            x.task().run(new Runnable() {

                @Override
                public void run() {
                    PeopleFetchRequest request = new PeopleFetchRequest(uid, new RequestBase.OnResultListener() {
                        @Override
                        public void onSuccess(HashMap<String, Object> data) {
                            User user = (User) data.get("PEOPLE_INFO");
                            PeopleAccessor peopleDB = PeopleAccessor.get();
                            HumanEntity humanEntity = peopleDB.updateOrCreate(user);
                            // getUserPhotoFile returns null for a null or empty avatar key, so no
                            // download starts then.
                            File file = ImageStorageProxy.get().getUserPhotoFile(humanEntity.getAvatar(), ImageStorageProxy.ImageSize.SMALL);
                            if (file != null && !file.exists()) {
                                ImageDownloader.get().download(ImageStorageProxy.get().getUrlBySize(humanEntity.getAvatar(), ImageStorageProxy.ImageSize.SMALL), file);
                            }
                            File cover = ImageStorageProxy.get().getUserPhotoFile(humanEntity.getCover(), ImageStorageProxy.ImageSize.SMALL);
                            if (cover != null && !cover.exists()) {
                                ImageDownloader.get().download(ImageStorageProxy.get().getUrlBySize(humanEntity.getCover(), ImageStorageProxy.ImageSize.SMALL), cover);
                            }
                            photoWall.put(uid, new ArrayList<String>(user.getPhotowall()));
                            MyFacade.get().sendUINotification("PEOPLE_FETCH_SUCCESS");
                            fetchingUids.remove(uid);
                        }

                        @Override
                        public void onFailure(ReturnCode returnCode) {
                            LogUtil.e("获取服务器People数据..." + returnCode);
                            MyFacade.get().sendUINotification("PEOPLE_FETCH_FAILURE");
                            fetchingUids.remove(uid);
                        }
                    });
                    request.setTimeout(5000);
                    request.run();
                }
            });
        }
    }

    /**
     * Returns null for a uid that has not been fetched successfully.
     */
    public List<String> getPhotoWall(String uid){
        return this.photoWall.get(uid);
    }
    /**
     * Returns the live map, so changes by the caller affect later lookups.
     */
    public HashMap<String,ArrayList<String>> getPhotoWall(){
        return this.photoWall;
    }
}
