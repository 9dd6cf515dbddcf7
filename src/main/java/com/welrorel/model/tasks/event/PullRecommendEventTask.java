/*
 * Handles a recommendation push and updates the recommended-event list. With no message, or a
 * message carrying neither an activity nor an aid, it only refills the recommend cache and
 * notifies the UI. A message with an embedded activity is stored straight away through
 * GhostEventManager and RecommendEventManager. A message with only an aid first fetches the
 * activity from the server. In both of those cases the poster and photo thumbnails are queued on
 * the "image" channel engine, each PullImageTask given the same notification key, and every branch
 * ends with appEngine.onStop.
 */
package com.welrorel.model.tasks.event;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.RecommendEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetRequest;

import java.util.HashMap;

/**
 * 推荐约会任务
 */
public class PullRecommendEventTask extends ChannelTask {
    protected long checkpoint = -1L;
    /**
     * Null selects the refresh-only branch in run(). Otherwise its activity, aid and send_time
     * choose and drive the other branches.
     */
    protected Msg msg;

    /**
     * Builds a task with no message, which run() treats as a plain refresh.
     */
    public PullRecommendEventTask() {
        this.msg = null;
    }

    public PullRecommendEventTask(Msg msg) {
        this.msg = msg;
    }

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
        // 空推送
        if (msg == null) {
            RecommendEventManager.get().fillCache();
            MyFacade.get().sendUINotification("UiUpdateRecommendEvents");
            appEngine.onStop(this);
        }
        // 有内嵌的消息
        else if (msg.activity != null) {
            // The ghost entity is created or updated first because RecommendEventManager.create
            // takes it as input, together with the push's send_time.
            GhostEventEntity entity = GhostEventManager.get().updateOrCreate(msg.activity, msg.send_time, 0L);
            RecommendEventManager.get().create(entity, msg.send_time);
            // The cache is refilled after create so the notification below sees the new
            // recommendation.
            RecommendEventManager.get().fillCache();

            MyFacade.get().sendUINotification("UiUpdateRecommendEvents");

            String title = entity.getTitle();
            ChannelEngine engine = ChannelEngine.find("image");

            // If no engine is registered under "image", the thumbnails are skipped, but the
            // recommendation is still stored and the UI already notified.
            if (engine != null) {
                engine.executePriority(new PullImageTask(title,
                        entity.getPosterDomain(),
                        entity.getPosterThumbPath(),
                        "UiUpdateRecommendEvents"));

                engine.executePriority(new PullImageTask(title,
                        entity.getPhotoDomain(),
                        entity.getPhotoThumbPath(),
                        "UiUpdateRecommendEvents"));
            }
            appEngine.onStop(this);
        }
        // 推送只有 aid
        else if (msg.aid != null) {
            // The listener reads msg from the enclosing task, so send_time comes from the same
            // push that supplied the aid.
            DateGetRequest request = new DateGetRequest(
                    msg.aid,
                    PlayerProxy.get().getUID(),
                    false,
                    new RequestBase.OnResultListener() {
                        @Override
                        public void onSuccess(HashMap<String, Object> results) {
                            Activity activity = (Activity) results.get("DATE");
                            GhostEventEntity entity = GhostEventManager.get().updateOrCreate(activity, msg.send_time, 0L);
                            RecommendEventManager.get().create(entity, msg.send_time);
                            RecommendEventManager.get().fillCache();
                            MyFacade.get().sendUINotification("UiUpdateRecommendEvents");

                            String title = entity.getTitle();
                            ChannelEngine engine = ChannelEngine.find("image");

                            if (engine != null) {
                                engine.executePriority(new PullImageTask(title,
                                        entity.getPosterDomain(),
                                        entity.getPosterThumbPath(),
                                        "UiUpdateRecommendEvents"));

                                engine.executePriority(new PullImageTask(title,
                                        entity.getPhotoDomain(),
                                        entity.getPhotoThumbPath(),
                                        "UiUpdateRecommendEvents"));
                            }
                            // In this branch onStop is called from inside the listener, on success
                            // and on failure, rather than after request.run().
                            appEngine.onStop(PullRecommendEventTask.this);
                        }

                        @Override
                        public void onFailure(ReturnCode code) {
                            // A failed fetch stores nothing but still refills the cache and
                            // notifies the UI, so the list shows what was already stored.
                            RecommendEventManager.get().fillCache();
                            MyFacade.get().sendUINotification("UiUpdateRecommendEvents");
                            appEngine.onStop(PullRecommendEventTask.this);
                        }
                    });
            request.run();
        }
        // 刷新最终状态
        else {
            // Reached when the message has neither an embedded activity nor an aid.
            RecommendEventManager.get().fillCache();
            MyFacade.get().sendUINotification("UiUpdateRecommendEvents");
            appEngine.onStop(this);
        }
    }
}
