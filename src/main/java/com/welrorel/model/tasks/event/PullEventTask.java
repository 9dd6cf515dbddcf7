/*
 * Refreshes the home event list. It first loads up to MAX_COUNT cached rows and posts
 * "EventUiChangedForce" if any exist, then requests published events for the player's gender,
 * position and uid and rebuilds the list from the reply. Each kept activity fans out into work on
 * other engines: thumbnail downloads on "image", address decoding on "Address" and a priority
 * PullHumanTask for its user on "requirement". The reply's "NOW" value refreshes EventBuilder's
 * time offset, and "CHECK_POINT" becomes HomeEventManager.checkpoint. Afterwards the list is
 * reread from storage, a forced refresh is posted and appEngine.onStop is called.
 */
package com.welrorel.model.tasks.event;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.tasks.common.DecodeLatLngTask;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.model.tasks.fan.PullHumanTask;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetPublishRequest;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class PullEventTask extends ChannelTask {
    /**
     * Row limit for every readDataFromSQL call, reused by PullNewEventTask.
     */
    protected static final int MAX_COUNT = 30;

    @Override
    public String getKey() {
        // Key and toString both use the runtime simple class name, so each subclass gets its own
        // key without overriding them.
        return this.getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    @Override
    public boolean once() {
        // PullNewEventTask overrides this to return false.
        return true;
    }

    @Override
    public void run() {
        int count = HomeEventManager.get().readDataFromSQL(MAX_COUNT);
        if(count>0){
            MyFacade.get().sendUINotification("EventUiChangedForce");
        }
        /**
         * 这里开始拉取列表
         */
        PlayerProxy player = PlayerProxy.get();
        Gender gender = Gender.findByValue(player.getGender());
        double longitude = player.getLongitude();
        double latitude = player.getLatitude();
        String uid = player.getUID();
        DateGetPublishRequest request = new DateGetPublishRequest(gender, longitude, latitude, -1, uid,new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> data) {
                // These casts unbox Object values. A missing entry throws NullPointerException and
                // a non-Long value throws ClassCastException, and either happens before removeAll
                // runs, so the old list stays.
                long cp = (long) data.get("CHECK_POINT");
                long now = (long) data.get("NOW");
                EventBuilder.get().refreshTimeDiff(now);
                List<Activity> list = (List<Activity>) data.get("LIST");
                LogUtil.i("在服务器上发现活动:"+list.size());
                //貌似这里应该清空了
                HomeEventManager.get().removeAll();
                //更新检查点
                HomeEventManager.checkpoint = cp;
                // The post-increment compares the old value, so the forced refresh fires once,
                // right after the fifth activity is handled, which lets early items show before
                // the loop ends. Lists of four or fewer get no refresh here.
                int status = 0;
                for (Activity activity : list) {
                    handleData(activity, now, cp);
                    if(status++ == 4){
                        MyFacade.get().sendUINotification("EventUiChangedForce");
                    }
                }
            }
            @Override public void onFailure(ReturnCode code) {
                LogUtil.e("获取服务器约会列表...失败, " + code);
                // Only NotFound clears the list; other failure codes keep the current entries.
                if(code.equals(ReturnCode.NotFound)){
                    HomeEventManager.get().removeAll();
                }
            }
        });
        // Whatever the outcome, the lines after this reread storage, post a refresh and stop the
        // task.
        request.run();
        //这里刷新内存
        HomeEventManager.get().readDataFromSQL(MAX_COUNT);
        MyFacade.get().sendUINotification("EventUiChangedForce");
        appEngine.onStop(this);
    }

    /**
     * 处理单条记录状态
     */
    protected HomeEventEntity handleData(Activity activity, long now, long cp) {
        // SILENTLY_PULLED, DELETED and PULLED break out and return null without touching any
        // store.
        switch (activity.getState()){
            case SILENTLY_PULLED:
            case DELETED:
            case PULLED:break;
            default:
                // Any exception in these steps is logged with its cause, the remaining steps are
                // skipped and null is returned.
                try{
                    // The ghost entity is created first because the image and decode tasks below
                    // are built from it.
                    GhostEventEntity ghostEntity = GhostEventManager.get().updateOrCreate(activity, now, cp );
                    /**
                     * 拉取缩略图
                     */
                    pullImage(ghostEntity);
                    /**
                     * 将地理位置解析出其他信息
                     */
                    ChannelEngine conEngine = ChannelEngine.find("Address");
                    conEngine.execute(new DecodeLatLngTask(ghostEntity));
                    /**
                     * 约会对象加入拉取队列
                     */
                    conEngine = ChannelEngine.find("requirement");
                    conEngine.executePriority(new PullHumanTask(ghostEntity.getUserID()));
                    /**
                     * 会自动更新约会状态，所以DELETED 不会在这里出现的!
                     */
                    HomeEventEntity event = HomeEventManager.get().updateOrCreate(activity, now, cp);
                    return event;
                }catch (Exception e){ LogUtil.e("异常出错啦", e); }
        }
        return null;
    }

    /**
     * 拉取图片
     * @param activity
     */
    protected void pullImage(GhostEventEntity activity){
        String name = activity.getTitle();
        ChannelEngine conEngine = ChannelEngine.find("image");
        // Without an "image" engine, no downloads are queued.
        if(conEngine != null){
            // Each thumbnail is queued only when it has a path and no file exists there yet.
            // Poster and photo are checked independently, so zero, one or two tasks result.
            if(activity.getPosterThumbPath() != null && !new File(activity.getPosterThumbPath()).exists()){
                conEngine.execute(new PullImageTask(name, activity.getPosterDomain(), activity.getPosterThumbPath(), "EventUiChanged"));
            }
            if(activity.getPhotoThumbPath() != null && !new File(activity.getPhotoThumbPath()).exists()){
                conEngine.execute(new PullImageTask(name, activity.getPhotoDomain(), activity.getPhotoThumbPath(), "EventUiChanged"));
            }
        }
    }
}
