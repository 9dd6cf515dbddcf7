/*
 * Refreshes the list of followed events. It first shows up to 30 cached rows, then fetches the
 * server list, replaces the local follow data with it and queues poster and photo downloads for
 * each live event. The UI is told through the UiUpdateMyFollowEvent notification at the start,
 * during the server loop and at the end. run finishes by calling onStop so the engine frees the
 * task's entries.
 */
package com.welrorel.model.tasks.event;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.event.model.FollowEventManager;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.Engines;
import com.welrorel.channel.ChannelTask;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetMyLikedRequest;

import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class PullDefaultFollowEventTask extends ChannelTask {

    protected long checkpoint = -1;
    /**
     * Set by the success callback and read after request.run() returns; it stays 0 when the
     * request fails.
     */
    protected int findCount = 0;

    @Override
    public String getKey() {
        // The key is the class name and once() is false, so every execute call queues another run.
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        // count is the number of cached rows loaded, at most 30; a non-zero count triggers an
        // early UI refresh before the network call.
        int count = FollowEventManager.get().readDataFromSQL(30);
        if (count > 0) {
            MyFacade.get().sendUINotification("UiUpdateMyFollowEvent");
        }

        PlayerProxy proxy = PlayerProxy.get();
        String uid = proxy.getUID();
        String token = proxy.getToken();
        DateGetMyLikedRequest request = new DateGetMyLikedRequest(uid, token, -1,
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> data) {
                        long cp = (long) data.get("CHECK_POINT");
                        long now = (long) data.get("NOW");
                        List<Activity> list = (List<Activity>) data.get("LIST");
                        findCount = list.size();
                        int sn = 0;
                        // Follow data is cleared only on success, so a failed request leaves the
                        // cached list in place.
                        FollowEventManager.get().removeAll();
                        for (int i = 0; i < list.size(); i++) {
                            Activity item = list.get(i);
                            LogUtil.d(item.title + " state:" + item.getState());
                            handleData(item, cp, now);
                            // sn is compared before it is incremented, so the refresh fires after
                            // every fourth item: with 10 items, after the 4th and the 8th.
                            if (sn++ == 3) {
                                sn = 0;
                                MyFacade.get().sendUINotification(
                                        "UiUpdateMyFollowEvent");
                            }
                        }
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("在服务器上发现我关注过的活动:" + code);
                    }
                });
        request.setTimeout(10000);
        request.run();

        // The logged figure is the server item count plus the cached row count.
        LogUtil.i("在服务器上发现我关注过的活动:" + (findCount + count));

        // Storage is re-read so the final notification reflects what the callback wrote.
        FollowEventManager.get().readDataFromSQL(30);
        MyFacade.get().sendUINotification("UiUpdateMyFollowEvent");

        appEngine.onStop(this);
    }

    protected boolean handleData(Activity data, long cp, long now) {
        boolean shouldUpdateNow = false;

        // Pulled, silently pulled and deleted events are skipped; any other state is stored and
        // triggers image downloads.
        switch (data.getState()) {
            case PULLED:
            case SILENTLY_PULLED:
            case DELETED:
                break;

            default:
                GhostEventEntity entity = GhostEventManager.get().updateOrCreate(data, now, cp);
                FollowEventManager.get().addEvent(entity);
                String name = entity.getTitle();

                shouldUpdateNow = true;

                // Images download on the image engine's own channels; without that engine the
                // event is still stored but no images are fetched.
                ChannelEngine engine = ChannelEngine.find(Engines.Image);
                if (engine != null) {
                    engine.execute(new PullImageTask(name, entity.getPosterDomain(),
                            entity.getPosterThumbPath(), "UiUpdateMyFollowEvent"));
                    engine.execute(new PullImageTask(name, entity.getPhotoDomain(),
                            entity.getPhotoThumbPath(), "UiUpdateMyFollowEvent"));
                }
                break;
        }
        // run ignores this return value.
        return shouldUpdateNow;
    }
}
