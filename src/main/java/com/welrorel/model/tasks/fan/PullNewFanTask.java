/*
 * Refreshes the newest fans of one event and removes local fans the server no longer lists. run
 * first shows what is stored by loading MAX fans from SQL into FanAccessor's cache and notifying
 * "FanUiUpdate", then builds a check map of the event's stored fans. Each fan the server returns
 * is saved, stamped with the response checkpoint and struck from the check map, and whatever
 * remains is deleted. The cache is then reloaded and the UI notified again.
 */
package com.welrorel.model.tasks.fan;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.HumanFanRelationshipEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.FanAccessor;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.LikedUser;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.FanFetchRequest;

import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class PullNewFanTask extends ChannelTask {
    private String eventID;

    //检查项
    private HashMap<String, HumanFanRelationshipEntity> checkmap = new HashMap<>();

    public PullNewFanTask(String eventID) {
        this.eventID = eventID;
    }

    @Override
    public String getKey() {
        return eventID;
    }

    @Override
    public String toString() {
        return eventID;
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        // Loading stored data before the network call lets the UI show fans without waiting on the
        // request.
        FanAccessor.get().fillCacheFromSql(this.eventID, MAX);
        MyFacade.get().sendUINotification("FanUiUpdate");//发送数据源变换

        LogUtil.d("下拉新粉丝数据:" + this.eventID);
        // Stored fans of eventID awaiting confirmation, keyed by user ID; entries still left after
        // a successful fetch are the ones deleted.
        checkmap = FanAccessor.get().generateCheckMap(this.eventID);
        FanFetchRequest request = new FanFetchRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), this.eventID, -1, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> ret) {
                List<LikedUser> fans = (List<LikedUser>) ret.get("LIST");
                long cp = (Long) ret.get("CHECK_POINT");
                // The checkpoint is static and shared with PullOldFanTask, which pages older fans
                // starting just below it.
                FanAccessor.checkpoint = cp;//刷新并记录CP
                LogUtil.i("下载[" + fans.size() + "]粉丝");
                for (int i = 0; i < fans.size(); i++) {
                    LikedUser u = fans.get(i);
                    HumanEntity human = PeopleAccessor.get().updateOrCreate(u);
                    FanAccessor.get().create(eventID, u, cp);
                    //去除检查项
                    checkmap.remove(u.getUid());

                    ChannelEngine engine = ChannelEngine.find("image");
                    if (engine != null) {
                        engine.execute(new PullImageTask(human.getNickname()
                                , human.getAvatar(), human.getPhotoThumbnail(), "FanUiUpdate"));
                    }
                }

                //清理检查项，剩下的就是已不再是粉丝的
                FanAccessor.get().deleteByCheckmap(checkmap);

            }

            @Override
            public void onFailure(ReturnCode code) {
                // On failure the check map is never passed to deleteByCheckmap, so no stored fan
                // is removed.
                LogUtil.e("下载Fan..." + code);
            }
        });
        request.setTimeout(5000);
        request.run();

        //这边注意再刷一次
        FanAccessor.get().fillCacheFromSql(eventID, MAX);
        // This second reload picks up whatever the callback saved or deleted before request.run()
        // returned.
        MyFacade.get().sendUINotification("FanUiUpdate");//发送数据源变换

        MyFacade.get().sendUINotification("UiNotificationComing");
        appEngine.onStop(this);
    }


    /**
     * For example, an event with 50 stored fans puts only 20 of them in the cache after either
     * reload.
     */
    private static final int MAX = 20;  //取访问前MAX个fan
}
