/*
 * Syncs the user's own published events between the local cache and the server, running once per
 * registration on a background thread started by onRegister. run first reloads cached events from
 * the database and refreshes the UI, then pages through the server list with a checkpoint through
 * fetchDataOnServer. Each page's listener files every event into the closed, published or pulled
 * list, saves it, starts its cover download and records it in _tmp. After paging, run deletes
 * every cached event the server did not return, starts fan downloaders for the published list and
 * unregisters this mediator.
 */
package com.welrorel.event.controller;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyCreateEventProxy;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetMyPublishRequest;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

/**
 * 历史约会信息下载器
 */
public class MyEventDownloader extends Mediator implements Runnable
{
    public static final String NAME = "MyEventDownloader";

    /**
     * Does nothing when a mediator named NAME is already registered; otherwise registering it
     * makes PureMVC call onRegister, which starts one sync pass.
     */
    public static void register()
    {
        if (MyFacade.get().hasMediator(NAME)) { return; }
        MyFacade.get().registerMediator(new MyEventDownloader());
    }

    /**
     * run calls this at the end of its pass, so each registration performs a single sync; call
     * register again for another.
     */
    public static void remove()
    {
        MyFacade.get().removeMediator(NAME);
    }

    public MyEventDownloader()
    {
        super(NAME, null);
    }

    @Override
    public String[] listNotificationInterests() { return new String[0]; }

    @Override
    public void handleNotification(INotification notification)
    {

    }

    @Override
    public void onRegister() { LogUtil.d("注册");
        // The whole sync runs on this new thread, so registering never blocks the caller on
        // database or network work.
        new Thread(this).start(); }

    @Override
    public void onRemove() { LogUtil.w("注销"); }

    /**
     * Events the server returned during the current pass, filled by the request listeners and read
     * by run afterwards to decide what to delete; run clears it before paging.
     */
    private List<MyEventEntity> _tmp = new ArrayList<>();

    @Override
    public void run()
    {
        MyCreateEventProxy proxy = MyCreateEventProxy.get();
        // The cache is rebuilt from the database before any server call, so the UI and the fan
        // downloaders can work from stored data while the network pages load.
        proxy.resetCache();
        proxy.readDataFromSQL();
        if (!proxy.isEmpty()) { registerFanDownloader(); } // 已发布列表有数据, 启动粉丝下载
        MyFacade.get().sendUINotification("UiRefreshMyEvent");
        _tmp.clear();
        // The first call passes -1; each later call passes the checkpoint the previous page
        // returned, and 0 or -1 ends the loop. Example: pages answer 120, then 80, then an empty
        // list, so calls run with -1, 120 and 80, and the fourth call returns 0.
        for (long cp = fetchDataOnServer(-1); cp > 0; cp = fetchDataOnServer(cp)) { }

        // toDel starts as every cached event; removing each entity seen in _tmp, matched by
        // MyEventEntity's equals, leaves only events the server no longer lists. If the first
        // request fails, _tmp stays empty and every cached event ends up in toDel.
        List<MyEventEntity> toDel = proxy.getAll();
        while (!_tmp.isEmpty())
        {
            MyEventEntity e = _tmp.get(0);
            toDel.remove(e);
            _tmp.remove(0);
        }
        if (!toDel.isEmpty())
        {
            for (MyEventEntity e : toDel) // 删除过期或不存在的约会
            {
                proxy.removeCache(e); // 删除缓存
                proxy.removeEntity(e); // 删除数据缓存
            }
            MyFacade.get().sendUINotification("UiRefreshMyEvent");
        }
        // Called again after paging so events that became published during this pass also get a
        // fan downloader.
        registerFanDownloader();
        // Unregisters itself as the last step, so a later register call starts a fresh pass.
        remove();
    }

    /**
     * 启动粉丝下载
     */
    private void registerFanDownloader()
    {
        // Registers one FanDownloader per currently published event, keyed by its date ID.
        List<MyEventEntity> list = MyCreateEventProxy.get().getPublished();
        if (!list.isEmpty())
        {
            for (MyEventEntity e : list)
            {
                FanDownloader.register(e.getDateID());
            }
        }
    }

    /**
     * Fetches one page and returns the checkpoint for the next call, 0 when the page is empty or
     * the request failed, or -1 if the listener never ran during request.run().
     */
    private long fetchDataOnServer(long cp) // cp: 检查点
    {
        // A one-element array lets the anonymous listener hand its result back; it stays -1 if no
        // callback fires before run returns.
        final long[] ret = {-1}; // 用来返回数据
        PlayerProxy player = PlayerProxy.get();
        String uid = player.getUID();
        String token = player.getToken();
        DateGetMyPublishRequest request = new DateGetMyPublishRequest(uid, token, cp, new RequestBase.OnResultListener()
        {
            @Override
            public void onSuccess(HashMap<String, Object> data)
            {
                long cp = (long)data.get("CHECK_POINT");
                long now = (long)data.get("NOW");
                List<Activity> datelist = (List<Activity>)data.get("LIST");
                // An empty page returns 0 even though CHECK_POINT was read, which stops the paging
                // loop in run.
                if (datelist.isEmpty())
                {
                    ret[0] = 0;
                    LogUtil.w("获取我发布的约会列表...数据空");
                }
                else
                {
                    ret[0] = cp;

                    LogUtil.i("获取我发布的约会列表...成功");
                    MyCreateEventProxy proxy = MyCreateEventProxy.get();
                    SettingProxy setting = SettingProxy.get(); // 用来取出封面图片Url
                    String imageHost = setting.getImageUrlBase(); // 图片服务器地址
                    for (Activity activity : datelist)
                    {
                        MyEventEntity entity = proxy.findEventFromCache(activity.getAid());
                        if (entity == null)
                        {
                            entity = proxy.createEventEntity(activity);
                            // A new entity goes into the list matching its server state; DELETED
                            // skips the rest of the loop body, so it is neither recorded in _tmp
                            // nor saved.
                            switch (activity.getState())
                            {
                                case CLOSED: // 打烊
                                case EXPIRED: // 过期
                                    proxy.addClosed(entity);
                                    break;
                                case PUBLISHED: // 发布中
                                    proxy.addPublished(entity);
                                    break;
                                case PULLED: // 手动拉下
                                case SILENTLY_PULLED: // 自动拉下
                                    proxy.addPulled(entity);
                                    break;
                                case DELETED: // 彻底删除
                                    continue;
                            }
                        }
                        else // 表中已经存在, 是否发生了状态转移
                        {
                            // Stored state is compared with the enum's numeric value; on a change
                            // the entity leaves its old list and joins the new one. A change to
                            // DELETED drops it from the cache and skips the update, save and _tmp,
                            // so run later deletes it from the database too.
                            if (entity.getState() != activity.getState().getValue())
                            {
                                proxy.removeCache(entity); // 从本地缓存的原表中删除
                                switch (activity.getState())
                                {
                                    case CLOSED: // 打烊
                                    case EXPIRED: // 过期
                                        proxy.addClosed(entity);
                                        break;
                                    case PUBLISHED: // 发布中
                                        proxy.addPublished(entity);
                                        break;
                                    case PULLED: // 手动拉下
                                    case SILENTLY_PULLED: // 自动拉下
                                        proxy.addPulled(entity);
                                        break;
                                    case DELETED: // 彻底删除
                                        continue;
                                }
                            }
                            // 更新条目
                            proxy.updateEventEntity(entity, activity);
                        }
                        // Marks the event as still present on the server, which keeps run from
                        // deleting it.
                        _tmp.add(entity);
                        /**
                         * 下载封面
                         */
                        long ms = System.currentTimeMillis();
                        // The event's age is taken from the server's own clock and placed on the
                        // local clock, so device clock drift does not matter. Example: now
                        // 5,000,000 and create time 2,000,000 give dt 3,000,000, so the create
                        // time becomes the local time minus 3000.
                        long dt = now - activity.getCreate_time();
                        entity.setDuration(activity.getDuration());
                        entity.setCreateTime(ms - dt / 1000); // 设置创建时间戳, 精度为毫秒
                        String fileUrl = entity.getCoverURL();
                        // The folder name is the MD5 of the cover URL, so the same cover always
                        // maps to the same folder and file.
                        String fileName = Encrypt.md5(fileUrl);
                        File folder = new File(ImageDirectory.MY_EVENT_DIR, fileName);
                        File file = new File(folder, "cover.jpg");
                        // The path is set even when the download below has not finished or fails.
                        entity.setThumbFilePath(file.getAbsolutePath());
                        folder.mkdirs(); // 建立文件夹
                        if (!file.exists()) // 没有封面图片, 才去下载, 保证已经下载的图片不被覆盖
                        {
                            ImageDownloader downloader = ImageDownloader.get();
                            downloader.download(imageHost + fileUrl + "/small.jpg", file);
                        }
                        // Each event is saved and announced on its own, so the UI refreshes once
                        // per event on the page.
                        proxy.saveEntity(entity);
                        MyFacade.get().sendUINotification("UiRefreshMyEvent");
                    }
                }
            }

            @Override
            public void onFailure(ReturnCode code)
            {
                // A failure returns 0, which ends paging for this pass.
                LogUtil.i("获取我发布的约会列表...失败, " + code);
                ret[0] = 0;
            }
        });
        request.run();

        return ret[0];
    }
}
