/*
 * Rebuilds the list of events the player has liked. Cached rows are loaded first. A
 * DateGetMyLikedRequest built from uid and token then replaces FollowEventManager's contents with
 * the reply's activities; each one is stored through GhostEventManager and queued for a poster
 * thumbnail. "FollowEventUiChanged" is posted after a cache load that found rows, after a
 * successful reply, and again after the final reload.
 */
package com.welrorel.model.tasks.event;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.event.model.FollowEventManager;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetMyLikedRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class PullFollowEventTask extends ChannelTask {
    protected long checkpoint = -1;
    protected int findCount = 0;
    /**
     * Row cap for readDataFromSQL, reused by PullNewFollowEventTask.
     */
    protected static final int MAX_LIMIT = 30;
    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        int count = FollowEventManager.get().readDataFromSQL(MAX_LIMIT);
        if(count>0){
            MyFacade.get().sendUINotification("FollowEventUiChanged");
        }
        PlayerProxy player = PlayerProxy.get();
        String uid = player.getUID();
        String token = player.getToken();
        DateGetMyLikedRequest request = new DateGetMyLikedRequest(uid, token, -1, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> data) {
                // A missing or non-Long entry throws during unboxing, before removeAll, so the
                // current list stays.
                long cp = (long) data.get("CHECK_POINT");
                long now = (long) data.get("NOW");
                List<Activity> list = (List<Activity>) data.get("LIST");
                // Old entries are removed before the loop, so the list afterwards holds only
                // activities from this reply.
                FollowEventManager.get().removeAll();
                for (Activity activity : list) {
                    // handleData takes cp before now, while updateOrCreate takes now before cp;
                    // keep both orders matched when editing.
                    handleData(activity, cp, now);
                }
                MyFacade.get().sendUINotification("FollowEventUiChanged");
                LogUtil.i("在服务器上发现我关注过的活动:"+ findCount);
            }
            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("在服务器上发现我关注过的活动:"+ code);
                if(code.equals(ReturnCode.NotFound)){
                    FollowEventManager.get().removeAll();
                }
            }
        });
        request.run();
        //这里刷新内存
        FollowEventManager.get().readDataFromSQL(MAX_LIMIT);
        MyFacade.get().sendUINotification("FollowEventUiChanged");
        appEngine.onStop(this);
    }

    protected boolean handleData(Activity activity, long cp, long now) {
        // Unlike PullEventTask, DELETED is not skipped: deleted activities are still stored and
        // added to the follow list. Only SILENTLY_PULLED and PULLED are left out, returning false.
        switch (activity.getState()) {
            case SILENTLY_PULLED:
            case PULLED:break;
            default:
                GhostEventEntity entity = GhostEventManager.get().updateOrCreate(activity, now, cp);
                FollowEventManager.get().addEventInSQL(entity);
                String name = entity.getTitle();
                ChannelEngine conEngine = ChannelEngine.find("image");
                // Only the poster thumbnail is fetched here, never the photo, and the image task
                // posts "FollowEventUiChanged" when it completes.
                if (conEngine != null && entity.getPosterThumbPath() != null && !new File(entity.getPosterThumbPath()).exists()) {
                    conEngine.execute(new PullImageTask(name, entity.getPosterDomain(), entity.getPosterThumbPath(), "FollowEventUiChanged"));
                }
                return true;
        }
        return false;
    }
}
