/*
 * Loads the next page of events the player published, asking from one below
 * MyEventManager.checkpoint and storing the returned checkpoint on success. Activities accepted by
 * handleData are counted. The local read is then widened to the current size of
 * MyEventManager.getAll() plus that count, and the UI gets a change notification and a
 * load-more-finished flag. Failures set found only for NotFound. Any exception in run() is logged
 * and skips the notifications and onStop.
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
 * 服务器拉取更多活动
 */
public class PullOldMyEventTask extends PullMyEventTask {
    private int eventCount;
    private boolean found;

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {

        try {
            String uid = PlayerProxy.get().getUID();
            String token = PlayerProxy.get().getToken();

            LogUtil.d("加载更多活动...");
            // Cleared before the request so the count reflects only this page.
            eventCount = 0;

            DateGetMyEventRequest request = new DateGetMyEventRequest(uid, token, MyEventManager.checkpoint - 1L,
                    new RequestBase.OnResultListener() {
                        @Override
                        public void onSuccess(HashMap<String, Object> results) {
                            long cp = (Long) results.get("CHECK_POINT");
                            long now = (Long) results.get("NOW");

                            List<Activity> list = (List<Activity>) results.get("LIST");

                            found = true;
                            MyEventManager.checkpoint = cp;
                            for (Activity activity : list) {
                                if (handleData(activity, cp, now))
                                    eventCount++;
                            }
                        }

                        @Override
                        public void onFailure(ReturnCode code) {
                            LogUtil.e("加载更多服务器上我发布的活动失败, " + code);
                            // Only NotFound sets found to true; other failure codes leave it
                            // false.
                            found = code.equals(ReturnCode.NotFound);
                        }
                    });
            request.run();

            LogUtil.i("加载更多活动: " + eventCount);

            // 分页从数据库中获取
            List<MyEventEntity> all = MyEventManager.get().getAll();
            // Example: 12 rows from getAll() and 3 accepted activities give a read of 15 rows.
            int count = eventCount + all.size();
            MyEventManager.get().readDataFromSQL(count);

            MyFacade.get().sendUINotification("MyEventUiChanged");
            // True when found is false or at least one activity was accepted; a success with none
            // accepted, or a NotFound failure, gives false.
            MyFacade.get().sendUINotification("MyEventUiLoadMoreFinish", found == false || eventCount != 0);

            PullOldMyEventTask.this.appEngine.onStop(PullOldMyEventTask.this);
        } catch (Exception ex) {
            LogUtil.e("Error", ex);
        }
    }
}
