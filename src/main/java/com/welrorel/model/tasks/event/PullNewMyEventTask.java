/*
 * Re-downloads the full list of events the player published and reconciles local storage with it.
 * A snapshot map of the local cache is taken first. Each activity the server returns is removed
 * from that map and passed to the inherited handleData, and whatever is still in the map
 * afterwards goes to removeSQLByCache. The stored checkpoint is replaced by the server's. The
 * first 30 rows are then reloaded from SQL and two UI notifications are sent before the task
 * reports itself stopped to appEngine.
 */
package com.welrorel.model.tasks.event;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetMyEventRequest;

import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * 服务器更新我发布的活动.
 */
public class PullNewMyEventTask extends PullMyEventTask {
    /**
     * Keyed by activity id. After the loop it holds only the local entries the server did not
     * return: for example, local a, b and c with a server list of a and c leaves only b.
     */
    private HashMap<String, MyEventEntity> checkMap;

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        try {
            // 本地缓存, 服务器上不存在的将被删除
            checkMap = MyEventManager.get().buildMapCache();

            String uid = PlayerProxy.get().getUID();
            String token = PlayerProxy.get().getToken();

            // -1L is passed as the checkpoint here, where the load-more tasks pass the stored
            // checkpoint minus one.
            DateGetMyEventRequest request = new DateGetMyEventRequest(uid, token, -1L, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {
                    long cp = (Long) results.get("CHECK_POINT");
                    long now = (Long) results.get("NOW");
                    List<Activity> list = (List<Activity>) results.get("LIST");

                    LogUtil.i("服务器上我发布的活动数量:" + list.size());
                    MyEventManager.checkpoint = cp;
                    for (Activity activity : list) {
                        // 从检查列表中移除
                        checkMap.remove(activity.getAid());
                        handleData(activity, cp, now);
                    }
                    MyEventManager.get().removeSQLByCache(checkMap);
                }

                @Override
                public void onFailure(ReturnCode code) {
                    LogUtil.e("下载服务器上我发布的活动失败, " + code);
                }
            });
            request.run();

            MyEventManager.get().readDataFromSQL(30);
            MyFacade.get().sendUINotification("MyEventUiChanged");
            MyFacade.get().sendUINotification("MyEventUiNewFinish");
            appEngine.onStop(this);
        } catch (Exception ex) {
            LogUtil.e("Error", ex);
        }
    }
}
