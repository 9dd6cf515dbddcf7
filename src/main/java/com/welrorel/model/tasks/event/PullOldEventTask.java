/*
 * Fetches the next page of nearby events for the home list, using the player's gender, longitude,
 * latitude and uid, and starting one below HomeEventManager.checkpoint. The success listener moves
 * the checkpoint to the returned value, refreshes the time difference from the server's NOW, and
 * counts the activities for which handleData returns an entity. After run(), the SQL read is
 * widened by that count and the UI is notified with a flag built from found and eventCount. run()
 * has no try/catch around this sequence.
 */
package com.welrorel.model.tasks.event;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetPublishRequest;

import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * 服务器拉取更多活动
 */
public class PullOldEventTask extends PullEventTask {
    private int eventCount;
    private boolean found;

    @Override
    public String getKey() {
        return this.getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        PlayerProxy player = PlayerProxy.get();
        Gender gender = Gender.findByValue(player.getGender());
        double lng = player.getLongitude();
        double lat = player.getLatitude();
        String uid = player.getUID();

        // Reset on each run so the count covers only this page.
        eventCount = 0;

        DateGetPublishRequest request = new DateGetPublishRequest(
                gender,
                lng,
                lat,
                HomeEventManager.checkpoint - 1L,
                uid,
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        long cp = (Long) results.get("CHECK_POINT");
                        long now = (Long) results.get("NOW");

                        EventBuilder.get().refreshTimeDiff(now);

                        List<Activity> list = (List<Activity>) results.get("LIST");

                        HomeEventManager.checkpoint = cp;
                        found = true;

                        for (int i = 0; i < list.size(); i++) {
                            Activity activity = list.get(i);
                            LogUtil.d(activity.toString());

                            // A null result is not counted, so eventCount is the number of
                            // activities that produced an entity, not list.size().
                            HomeEventEntity _entity = handleData(activity, cp, now);
                            if (_entity != null)
                                eventCount++;
                        }
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("获取服务器约会列表...失败, " + code);
                        // Only NotFound sets found to true; any other failure code leaves it
                        // false.
                        found = code.equals(ReturnCode.NotFound);
                    }
                });
        request.run();

        LogUtil.i("加载更多活动: " + eventCount);

        // 分页从数据库中获取
        List<HomeEventEntity> all = HomeEventManager.get().cache;
        // Example: 20 cached rows and 5 new entities give a read of 25 rows.
        int count = eventCount + all.size();

        HomeEventManager.get().readDataFromSQL(count);

        MyFacade.get().sendUINotification("EventUiChangedForce");
        // Traced: a success with 5 new entities gives true; a success with 0 new gives false; a
        // NotFound failure gives false; any other failure gives true.
        MyFacade.get().sendUINotification("EventUiLoadMoreFinished", found == false || eventCount != 0);

        appEngine.onStop(this);
    }
}
