/*
 * Mediator that, on a DownloadDatesByUser notification carrying a user id, fetches that user's
 * dates from the server on a background task. It turns each date into a local entity with a cover
 * path, hands the list to the proxy for syncing, then notifies the UI. A per-user timestamp map
 * keeps a user from being fetched again while a request runs or within 3 seconds of the last one
 * ending.
 */
package com.welrorel.event.controller;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.DateByUserEntity;
import com.welrorel.event.model.DateByUserProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetByUserRequest;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 从服务器下载约会列表
 */

public class DateByUserDownloader extends Mediator {

    public static final String NAME = "DateByUserDownloader";
    /**
     * Per user id, holds Long.MAX_VALUE while a request is in flight, otherwise the time in
     * milliseconds when the last request ended.
     */
    private HashMap<String, Long> fetchMap = new HashMap<>();

    public static void register() {
        MyFacade.get().registerMediator(new DateByUserDownloader());
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public DateByUserDownloader() {
        super(NAME, null);
    }

    @Override
    public String[] listNotificationInterests() {
        String[] intests = {
                "DownloadDatesByUser",
        };
        return intests;
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "DownloadDatesByUser":
                // The body must be the user id string.
                String uid = (String) notification.getBody();
                startDownload(uid);
                break;
            default:
                break;
        }
    }


    @Override
    public void onRegister() {
        LogUtil.d("注册");

    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    private void startDownload(final String uid){
        // Moves the request off the notifying thread.
        x.task().run(new Runnable() {
            @Override
            public void run() {
                fetchDataOnServer(uid);
            }
        });
    }

    private void fetchDataOnServer(final String uid) {
        // With MAX_VALUE stored, now minus it is negative and so below 3000, which skips an
        // in-flight user; e.g. if the last request ended at 10000 ms, a call at 12000 ms is
        // skipped and one at 13000 ms runs.
        if(null==fetchMap.get(uid) || System.currentTimeMillis()-fetchMap.get(uid)>=3000){
            fetchMap.put(uid, Long.MAX_VALUE);
            final DateByUserProxy dateByUserProxy = DateByUserProxy.get();
            final List<DateByUserEntity> entities = new ArrayList<>();
            final DateGetByUserRequest dateGetByUserRequest = new DateGetByUserRequest(uid, false, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {

                    List<Activity> activityList = (List<Activity>) results.get("LIST");
                    for(Activity activity: activityList){
                        DateByUserEntity entity = dateByUserProxy.createDateEntity(activity, uid);
                        entities.add(entity);

                        String url = entity.getCoverURL();
                        String md5 = Encrypt.md5(url);
                        // The cover goes under the event directory, in a folder named by the MD5
                        // of its URL; only the folder is created here, and the thumb path is just
                        // recorded.
                        File path = new File(ImageDirectory.MY_EVENT_DIR, md5);
                        File fileSrc = new File(path, "cover.jpg");
                        entity.setThumbFilePath(fileSrc.getAbsolutePath());
                        path.mkdirs();

                    }

                    // Sync runs after the whole list is built, and the UI refresh follows the
                    // sync.
                    dateByUserProxy.synchronousDate(entities, uid);
                    MyFacade.get().sendUINotification("UiRefreshDateByUser");

                    fetchMap.put(uid, System.currentTimeMillis());
                }

                @Override
                public void onFailure(ReturnCode code) {
                    // A failure also records the time, so the same user can be retried 3 seconds
                    // later.
                    fetchMap.put(uid, System.currentTimeMillis());
                    LogUtil.i("获取服务器约会列表...失败, " + code);
                }

            });

            dateGetByUserRequest.run();
        }
    }

}
