/*
 * Refreshes the home event list without loading the cache first. It requests published events for
 * the player's gender and position, replaces HomeEventManager's contents with the reply through
 * the inherited handleData, and rereads up to MAX_COUNT rows. It then posts "EventUiChangedForce"
 * followed by "EventUiPullNewFinish". Unlike PullEventTask, it posts no refresh during the loop
 * and returns false from once().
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

public class PullNewEventTask extends PullEventTask {
    private HashMap<String, HomeEventEntity> map;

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
        /**
         * 这里开始拉取列表
         */
        PlayerProxy player = PlayerProxy.get();
        Gender gender = Gender.findByValue(player.getGender());
        double longitude = player.getLongitude();
        double latitude = player.getLatitude();
        String uid = player.getUID();
        map = HomeEventManager.get().buildCacheMap();
        DateGetPublishRequest request = new DateGetPublishRequest(gender, longitude, latitude, -1, uid,new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> data) {
                // A missing or non-Long entry throws during unboxing, before the checkpoint or the
                // list is touched.
                long cp = (long) data.get("CHECK_POINT");
                long now = (long) data.get("NOW");
                EventBuilder.get().refreshTimeDiff(now);
                List<Activity> list = (List<Activity>) data.get("LIST");

                //更新检查点
                HomeEventManager.checkpoint = cp;
                //删除所有项目
                HomeEventManager.get().removeAll();
                // handleData skips SILENTLY_PULLED, DELETED and PULLED and queues image, address
                // and user tasks for the rest; the entity it returns is ignored here.
                for (Activity activity : list) {
                    LogUtil.d(activity.getTitle());
                    //处理新项目
                    handleData(activity, now, cp);
                }
            }

            @Override public void onFailure(ReturnCode code) {
                LogUtil.e("获取服务器约会列表...失败, " + code);
                if(code.equals(ReturnCode.NotFound)){
                    //清空缓存
                    HomeEventManager.get().removeAll();
                }
            }
        });
        request.run();
        //这里刷新内存
        HomeEventManager.get().readDataFromSQL(MAX_COUNT);
        MyFacade.get().sendUINotification("EventUiChangedForce");
        // Posted after the forced refresh, whether the request succeeded or failed.
        MyFacade.get().sendUINotification("EventUiPullNewFinish");
        // Unlike the parent, appEngine is checked for null, so run() can finish on an instance
        // with no engine set.
        if(appEngine != null)
            appEngine.onStop(this);
    }
}
