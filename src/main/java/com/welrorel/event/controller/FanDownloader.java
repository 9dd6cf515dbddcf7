/*
 * Keeps one event's fan list in the local database in step with the server, with one mediator
 * registered per event id. On registration a background thread loads the cached fans and snapshots
 * the locally known fan relations into _tempMap. It then pages through the server by checkpoint
 * until one comes back at or below zero, deleting relations the server no longer lists. The
 * InitialFan, FanFavoriteMe and DownloadFan notifications either reload from SQL or refetch the
 * first page, and _runLock keeps those fetches and the startup thread from running at the same
 * time over the shared _tempMap.
 */
package com.welrorel.event.controller;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.HumanFanRelationshipEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.FanAccessor;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.LikedUser;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.FanFetchRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class FanDownloader extends Mediator implements Runnable {
    public static final String NAME = "FanDownloader";
    /**
     * Held by the startup thread for its whole paging loop and by each notification-driven fetch,
     * so only one fetch at a time reads and prunes _tempMap.
     */
    private final Object _runLock = new Object();
    /**
     * Fans known locally for this event; each fetched user is taken out, so whatever is left once
     * the last page (checkpoint 0 or less) is fetched is deleted as stale.
     */
    private HashMap<String, HumanFanRelationshipEntity> _tempMap = new HashMap<>();
    private String _dateID = null;  //活动编号，Mediator名称组成部分

    /**
     * The mediator name is NAME followed by the event id, so id 42 gives FanDownloader42; register
     * and remove find the mediator by that same name.
     */
    public FanDownloader(String dateID) {
        super(NAME + dateID, null);
        _dateID = dateID;
    }

    //注册Mediator
    public static void register(String dateID) {
        // A second register call for the same event builds no new mediator; instead it asks the
        // existing one to refetch by sending DownloadFan asynchronously.
        if (MyFacade.get().hasMediator(NAME + dateID)) {
            //存在则重复下载
            MyFacade.get().sendAsyncNotification("DownloadFan", dateID);
        } else {
            MyFacade.get().registerMediator(new FanDownloader(dateID));
        }
    }

    //注销Mediator
    public static void remove(String dateID) {
        MyFacade.get().removeMediator(NAME + dateID);
    }

    @Override
    public void handleNotification(INotification nt) {
        switch (nt.getName()) {
            case "InitialFan": {
                //初始化名单
                String dateID = (String) nt.getBody();
                // Every registered FanDownloader receives the same notification, so each one acts
                // only when the body matches its own event id.
                if (dateID.equals(_dateID)) {
                    readFanDataFromSQL();
                }
                break;
            }

            case "FanFavoriteMe": {
                Msg msg = (Msg) nt.getBody();
                String dateID = msg.getAid();
                if (dateID.equals(_dateID)) {
                    // Fetches only the first page and reuses the current _tempMap without
                    // rebuilding it, so any stale-fan cleanup works on whatever entries the
                    // previous fetch left there.
                    synchronized (_runLock) {
                        fetchData(-1);
                        //通知UI刷新
                        MyFacade.get().sendUINotification("UiNotificationComing");
                    }
                }
                break;
            }

            case "DownloadFan": {
                String dateID = (String) nt.getBody();
                handleDownloadFans(dateID);
                break;
            }

            default:
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{"InitialFan", "FanFavoriteMe", "DownloadFan"};
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
        // The initial load runs on its own thread so registration returns at once; this load and
        // the notification-driven fetches all take _runLock, so they run one after another.
        new Thread(this).start();         //启动线程
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }


    @Override
    public void run() {
        synchronized (_runLock) {
            initialFanList();
        }
    }

    private void handleDownloadFans(String eventId) {
        LogUtil.d(String.format("接收 DownloadFan{%s, %s}", eventId, _dateID));
        // _tempMap is rebuilt before the id check, so it is refreshed even when the notification
        // names another event; only one page is then fetched, so cleanup happens only if that
        // page's checkpoint is at or below zero.
        synchronized (_runLock) {
            _tempMap = FanAccessor.get().generateCheckMap(_dateID);     //1 查询缓存
            if (eventId.equals(_dateID)) {
                fetchData(-1);
            }
        }
    }

    private void readFanDataFromSQL() {
        final PeopleAccessor peopleAccessor = PeopleAccessor.get();
        peopleAccessor.readFansFromSQL(_dateID);

        //通知UI刷新
        MyFacade.get().sendUINotification("UiUpdateFans");
    }

    private void initialFanList() {
        readFanDataFromSQL(); //1 读取缓存
        _tempMap = FanAccessor.get().generateCheckMap(_dateID);     //1 查询缓存

        //2 从服务器获取
        long cp = -1;
        // Paging starts at checkpoint -1 and follows each returned checkpoint. For example, -1
        // yields 120, 120 yields 0, and the loop stops; a failed request also returns 0 and stops
        // it.
        do {
            cp = fetchData(cp);
        }
        while (cp > 0);
    }

    /**
     * Sends one FanFetchRequest for this event from the given checkpoint, writes each returned
     * user locally, and returns the next checkpoint, or -1 if neither callback ran.
     */
    private long fetchData(long checkpoint) {
        // A one-element array because the anonymous listener can only write to an effectively
        // final local; its value is read after request.run() returns.
        final long ret[] = {-1};
        final PlayerProxy player = PlayerProxy.get();
        FanFetchRequest request = new FanFetchRequest(player.getUID(), player.getToken(), _dateID, checkpoint, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> p_data) {
                List<LikedUser> users = (List<LikedUser>) p_data.get("LIST");
                ret[0] = (Long) p_data.get("CHECK_POINT");
                //保存到数据库
                PeopleAccessor peopleAccessor = PeopleAccessor.get();
                for (LikedUser user : users) {
                    // A user the server still lists is taken out of the snapshot, so the cleanup
                    // below leaves that user alone.
                    _tempMap.remove(user.getUid());
                    HumanEntity entity = peopleAccessor.find(user.getUid());
                    // A person already known is only marked as a fan of this event and saved
                    // again; just the other branch refreshes profile data and the avatar.
                    if (entity != null) {
                        entity.setDateID(_dateID);
                        entity.setFan(1);
                        peopleAccessor.saveSQL(entity);
                    } else {
                        entity = peopleAccessor.findFanEntity(_dateID, user.getUid());
                        if (entity != null) {
                            peopleAccessor.update(entity, user);
                        }
                        LogUtil.d(String.format("更新约会[%s]:%s", _dateID, user.getNickname()));
                        peopleAccessor.saveSQL(entity);
                        //下载头像
                        SettingProxy setting = SettingProxy.get();
                        String urlBase = setting.getImageUrlBase();
                        // The thumbnail URL is the configured image base, then the avatar key,
                        // then /small.jpg; for an avatar key abc that is the base followed by
                        // abc/small.jpg.
                        String url = urlBase + entity.getAvatar() + "/small.jpg";           //缩略图
                        File path = new File(entity.getPhotoThumbnail());
                        // The download is skipped when the thumbnail file already exists, so later
                        // pages and refetches do not fetch it again.
                        if (!path.exists()) {
                            LogUtil.d("下载Fan头像:" + url);
                            ImageDownloader.get().download(url, path);
                        }
                    }
                }

                //清理多余的数据
                Iterator iter = _tempMap.entrySet().iterator();
                // ret[0] does not change inside this loop, so either every leftover relation is
                // removed (last page, checkpoint at or below zero) or none is; the entries
                // themselves stay in _tempMap.
                while (ret[0] <= 0 && iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    HumanFanRelationshipEntity relationshipEntity = (HumanFanRelationshipEntity) entry.getValue();
                    FanAccessor.get().remove(relationshipEntity);
                }

                //通知UI刷新
                MyFacade.get().sendUINotification("UiUpdateFans");
            }

            @Override
            public void onFailure(ReturnCode rc) {
                LogUtil.e("下载Fan..." + rc);
                // Zero ends the paging loop in initialFanList and skips the cleanup, so a failed
                // page deletes nothing.
                ret[0] = 0;
            }
        });
        request.run();
        return ret[0];
    }
}
