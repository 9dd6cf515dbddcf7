/*
 * Refreshes the liked-events list straight from the server without loading cached rows first.
 * Unlike PullFollowEventTask, it stores the reply's "CHECK_POINT" in
 * FollowEventManager.checkpoint. It reuses the parent's handleData and MAX_LIMIT. After the
 * request it posts "FollowEventUiPNF" and then "FollowEventUiChanged" with the extra argument 500.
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

public class PullNewFollowEventTask extends PullFollowEventTask {
    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        PlayerProxy player = PlayerProxy.get();
        String uid = player.getUID();
        String token = player.getToken();
        DateGetMyLikedRequest request = new DateGetMyLikedRequest(uid, token, -1, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> data) {
                // A missing or non-Long entry throws during unboxing, before the checkpoint or the
                // list changes.
                long cp = (long) data.get("CHECK_POINT");
                long now = (long) data.get("NOW");
                List<Activity> list = (List<Activity>) data.get("LIST");
                LogUtil.i("在服务器上发现我关注过的活动:"+ list.size());

                // The checkpoint is set before the old entries are removed and the new ones
                // stored.
                FollowEventManager.checkpoint = cp;
                FollowEventManager.get().removeAll();
                for (Activity activity : list) {
                    //处理新项目
                    handleData(activity, cp, now);
                }
            }
            @Override public void onFailure(ReturnCode code) {
                LogUtil.e("在服务器上发现我关注过的活动:"+ code);
                if(code.equals(ReturnCode.NotFound)){
                    FollowEventManager.get().removeAll();
                }
            }
        });
        request.run();
        //这里刷新内存
        FollowEventManager.get().readDataFromSQL(MAX_LIMIT);
        // onSuccess posts nothing itself; these two notifications follow every request that
        // returns, successful or not.
        MyFacade.get().sendUINotification("FollowEventUiPNF");
        MyFacade.get().sendUINotification(500,"FollowEventUiChanged");
        appEngine.onStop(this);
    }
}
