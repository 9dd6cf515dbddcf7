/*
 * Rebuilds the list of events the player published, following the same pattern as the other pull
 * tasks. Cached rows are shown first. A DateGetMyEventRequest built from uid and token then
 * replaces MyEventManager's contents with the reply and sets MyEventManager.checkpoint. Each kept
 * activity is stored through MyEventManager, and its poster thumbnail is queued on the "image"
 * engine when the file is not yet on disk. "MyEventUiChanged" is posted after a non-empty cache
 * load, after a successful reply and after the final reload.
 */
package com.welrorel.model.tasks.event;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetMyEventRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class PullMyEventTask extends ChannelTask {
    /**
     * Row cap for both readDataFromSQL calls in run().
     */
    protected static final int MAX_COUNT = 30;
    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        int count = MyEventManager.get().readDataFromSQL(MAX_COUNT);
        if(count > 0){
            MyFacade.get().sendUINotification("MyEventUiChanged");
        }
        /**
         * 这里开始拉取列表
         */
        String uid = PlayerProxy.get().getUID();
        String token = PlayerProxy.get().getToken();
        DateGetMyEventRequest request = new DateGetMyEventRequest(uid, token, -1, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> data) {
                // A missing or non-Long entry throws during unboxing, before the old entries are
                // removed.
                long cp = (long) data.get("CHECK_POINT");
                long now = (long) data.get("NOW");
                List<Activity> list = (List<Activity>) data.get("LIST");
                MyEventManager.get().removeAll();
                MyEventManager.checkpoint = cp;
                LogUtil.i("服务器上我发布的活动数量:" + list.size());
                for (Activity activity : list) {
                    handleData(activity, cp, now);
                }
                MyFacade.get().sendUINotification("MyEventUiChanged");
            }
            @Override public void onFailure(ReturnCode code) {
                LogUtil.e("下载服务器上我发布的活动失败, " + code);
                // Only NotFound clears the list; other failures leave the entries as they were.
                if(code.equals(ReturnCode.NotFound)){
                    MyEventManager.get().removeAll();
                }
            }
        });
        request.run();
        //这里刷新内存
        MyEventManager.get().readDataFromSQL(MAX_COUNT);
        MyFacade.get().sendUINotification("MyEventUiChanged");
        appEngine.onStop(this);
    }

    /**
     * 处理拉取下来的数据
     */
    protected boolean handleData(Activity activity, long cp, long now) {
        // Only DELETED is dropped; every other state, including PULLED and SILENTLY_PULLED, is
        // stored.
        switch (activity.getState()){
            case DELETED:break;
            default:
                // updateOrCreate takes now before cp, the reverse of this method's own parameters.
                MyEventEntity entity = MyEventManager.get().updateOrCreate(activity, now, cp);
                ChannelEngine conEngine = ChannelEngine.find("image");
                if(conEngine != null && entity.getPosterThumbnail() != null && !new File(entity.getPosterThumbnail()).exists()){
                    conEngine.execute(new PullImageTask(entity.getTitle(), entity.getPosterDomain(), entity.getPosterThumbnail(), "MyEventUiChanged"));
                } else {
                    // Reached in three cases alike: no "image" engine, a null thumbnail path, or a
                    // file already on disk.
                    LogUtil.e("检查到没有注册 ImageEngine 或者图片已存在");
                }
                // true means the activity was stored, whether or not a download was queued.
                return  true;
        }
        return false;
    }
}
