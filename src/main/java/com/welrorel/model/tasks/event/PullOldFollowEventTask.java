/*
 * Loads the next page of events the player has liked, starting one below
 * FollowEventManager.checkpoint. On success it stores the returned checkpoint, sets found, and
 * counts the activities for which handleData returns true; on failure, found becomes true only for
 * NotFound. The follow list is then re-read from SQL, the UI is notified, and the task reports
 * itself stopped. All of this runs inside a try, so any exception is only logged.
 */
package com.welrorel.model.tasks.event;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.FollowEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetMyLikedRequest;

import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class PullOldFollowEventTask extends PullFollowEventTask {
    private int eventCount;
    private boolean found;

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        // Cleared before the request so the count reflects only this page.
        eventCount = 0;

        try {
            PlayerProxy player = PlayerProxy.get();
            String uid = player.getUID();
            String token = player.getToken();
            DateGetMyLikedRequest request = new DateGetMyLikedRequest(uid, token, FollowEventManager.checkpoint - 1L, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {
                    long cp = (Long) results.get("CHECK_POINT");
                    long now = (Long) results.get("NOW");
                    List<Activity> list = (List<Activity>) results.get("LIST");

                    found = true;
                    FollowEventManager.checkpoint = cp;
                    for (Activity activity : list) {
                        // Only activities that handleData accepts are counted, so eventCount can
                        // be smaller than list.size().
                        if (handleData(activity, cp, now)) {
                            eventCount++;
                        }
                    }
                    LogUtil.i("加载更多我已经感兴趣的活动: " + eventCount);
                }

                @Override
                public void onFailure(ReturnCode code) {
                    LogUtil.e("在服务器上发现我关注过的活动:" + code);
                    found = code.equals(ReturnCode.NotFound);
                }
            });
            request.run();

            // Grows the SQL read by the rows this page added to the rows already held.
            FollowEventManager.get().readDataFromSQL(eventCount + FollowEventManager.get().cache.size());
            MyFacade.get().sendUINotification("FollowEventUiChanged");
            // Traced: 4 accepted rows give true; a success with none accepted or a NotFound
            // failure gives false; any other failure gives true.
            MyFacade.get().sendUINotification("FollowEventUiLMF", found == false || eventCount != 0);
            PullOldFollowEventTask.this.appEngine.onStop(PullOldFollowEventTask.this);

        } catch (Exception ex) {
            // An exception anywhere above, including a failed cast of a result value, skips the UI
            // notifications and onStop.
            LogUtil.e("Error", ex);
        }
    }
}
