/*
 * Refreshes the list of events the current user published. It loads up to MAX_COUNT cached rows
 * and notifies the UI, then fetches the server list, replaces local data with it and queues a
 * poster download for each event that is not deleted. A NotFound failure also empties local data,
 * while other failures keep it. Afterwards it re-reads storage, sends PublishEventUiChanged again
 * and calls onStop.
 */
package com.welrorel.model.tasks.event;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.Engines;
import com.welrorel.channel.ChannelTask;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetMyEventRequest;

import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class PullPublishEventTask extends ChannelTask {

    protected long checkpoint = -1;
    protected static final int MAX_COUNT = 30;

    @Override
    public String getKey() {
        // The key is fixed and once() is false, so a second execute while one is pending still
        // queues another run.
        return "PullPublishEvent";
    }

    @Override
    public String toString() {
        return "PullPublishEvent";
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        // Cached rows are shown before the network call, so the screen has data while the request
        // is in flight.
        int count = MyEventManager.get().readDataFromSQL(MAX_COUNT);
        if (count > 0) {
            MyFacade.get().sendUINotification("PublishEventUiChanged");
        }
        String uid = PlayerProxy.get().getUID();
        String token = PlayerProxy.get().getToken();
        DateGetMyEventRequest request = new DateGetMyEventRequest(uid, token, -1,
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> data) {
                        long cp = (long) data.get("CHECK_POINT");
                        long now = (long) data.get("NOW");
                        List<Activity> list = (List<Activity>) data.get("LIST");
                        // 清空
                        MyEventManager.get().removeAll();
                        LogUtil.i("服务器上我发布的活动数量:" + list.size());
                        int sn = 0;
                        for (Activity item : list) {
                            handleData(item, cp, now);
                            sn++;
                            // sn is never reset, so this mid-loop refresh fires only once, after
                            // the third item; lists with fewer than three items get no mid-loop
                            // refresh.
                            if (sn == 3) {
                                MyFacade.get().sendUINotification("PublishEventUiChanged");
                            }
                        }
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("下载服务器上我发布的活动失败, " + code);
                        // On NotFound local data is emptied, just as an empty successful list
                        // would leave it; other codes keep the cached list.
                        if (code.equals(ReturnCode.NotFound)) {
                            // 清空
                            MyEventManager.get().removeAll();
                        }
                    }
                });
        request.setTimeout(10000);
        request.run();

        // Reloading makes the final notification show what the callback stored, or the unchanged
        // cache after a failure.
        MyEventManager.get().readDataFromSQL(MAX_COUNT);
        MyFacade.get().sendUINotification("PublishEventUiChanged");

        appEngine.onStop(this);
    }


    protected boolean handleData(Activity data, long cp, long now) {
        boolean shouldUpdateNow = false;

        // Only DELETED is skipped here, while the follow task also skips the pulled states.
        switch (data.getState()) {
            case DELETED:
                break;

            default:
                MyEventEntity entity = MyEventManager.get().updateOrCreate(data, now, cp);
                ChannelEngine engine = ChannelEngine.find(Engines.Image);
                if (engine != null) {
                    // Only the poster thumbnail is fetched, and the notification name passed along
                    // lets the image task refresh this list.
                    engine.execute(
                            new PullImageTask(
                                    entity.getTitle(),
                                    entity.getPosterDomain(),
                                    entity.getPosterThumbnail(),
                                    "PublishEventUiChanged"
                            )
                    );
                } else {
                    // The event has already been stored when this is logged; only its image
                    // download is skipped.
                    LogUtil.e("检查到没有注册 ImageEngine");
                }
                shouldUpdateNow = true;
                break;
        }
        return shouldUpdateNow;
    }
}
