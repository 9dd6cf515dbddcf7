/*
 * Checks each event currently in the home list against the server and drops the ones that are no
 * longer valid. It copies HomeEventManager's cache, then fetches every copied event by id, one at
 * a time. A returned state of DELETED, SILENTLY_PULLED or PULLED, or a NotFound failure, removes
 * the entity from HomeEventManager and forces a UI refresh. Other failures are only logged,
 * leaving the entity in place. once() returns true here, unlike the pull tasks.
 */
package com.welrorel.model.tasks.event;

import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * 服务器同步清理约会
 */
public class RemoveEventTask extends ChannelTask {

    @Override
    public boolean once() {
        return true;
    }

    @Override
    public void run() {
        LogUtil.i("当前显示的活动有效性检测...");

        final List<HomeEventEntity> list = new ArrayList<HomeEventEntity>();

        // 复制副本
        list.addAll(HomeEventManager.get().cache);

        // An empty cache sends no requests and stops straight away.
        if (list.isEmpty()) {
            appEngine.onStop(this);
        } else {
            PlayerProxy player = PlayerProxy.get();
            do {
                // Always takes index 0. The list.remove below is what moves the loop on, so three
                // cached events give three requests.
                final HomeEventEntity entity = list.get(0);
                DateGetRequest request = new DateGetRequest(entity.getEventID(), player.getUID(), false, new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        Activity activity = (Activity) results.get("DATE");
                        switch (activity.getState()) {
                            case DELETED:
                            case SILENTLY_PULLED:
                            case PULLED:
                                LogUtil.i("清理约会：" + activity.getTitle());
                                // 如果已经失效的event
                                HomeEventManager.get().remove(entity);
                                MyFacade.get().sendUINotification("EventUiChangedForce");
                                break;
                            // Every state not listed above keeps the entity; only the three listed
                            // states remove it.
                            default:
                                LogUtil.v("约会 (" + activity.getTitle() + ") 正常");
                                break;
                        }
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        // Only NotFound counts as invalid; other failure codes keep the entity, so
                        // a network error never removes an event.
                        if (code.equals(ReturnCode.NotFound)) {
                            LogUtil.i("清理约会：" + entity.getEventID());
                            // 如果已经失效的event
                            HomeEventManager.get().remove(entity);
                            MyFacade.get().sendUINotification("EventUiChangedForce");
                        } else {
                            LogUtil.e("清理约会..." + code);
                        }
                    }
                });
                request.run();
                // 移除本次已经提交
                list.remove(entity);
            } while (!list.isEmpty());

            // Reached only after every copied entity has had its request run.
            appEngine.onStop(this);
        }
    }
}
