/*
 * Removes local events that the server reports as deleted, pulled or missing, then unregisters
 * itself. Calling register() leads to onRegister, which starts a thread running run(). That thread
 * sends one DateGetRequest per stored event, and each result callback deletes its event when
 * needed. When the list runs out, or is empty from the start, run() calls remove(), so a later
 * register() creates a fresh instance.
 */
package com.welrorel.event.controller;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.EventEntity;
import com.welrorel.event.model.EventProxy;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

/**
 * 约会清理
 * 删除本地数据库中在服务器上已删除、已下架或不存在的约会。
 * 检查完毕后注销掉。
 */
public class EventCleaner extends Mediator implements Runnable{
    public final static String NAME = "EventCleaner";

    /**
     * Keeps at most one cleaner registered, since each registration starts another scan thread.
     */
    public static void register(){
        if (!MyFacade.get().hasMediator(NAME)){
            MyFacade.get().registerMediator(new EventCleaner());
        }
    }

    public static void remove(){
        MyFacade.get().removeMediator(NAME);
    }

    public EventCleaner() {
        super(NAME, null);
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {

        }
    }

    @Override
    public String[] listNotificationInterests() {
        // No interests: the mediator reacts to no notifications and exists only to drive the scan.
        return new String[]{};
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
        // 启动线程
        new Thread(this).start();
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    @Override
    public void run() {
        EventProxy eventProxy = EventProxy.get();
        // Copies the events into a local list, so removing processed items here leaves the proxy's
        // collection untouched.
        List<EventEntity> events = new ArrayList<>();
        events.addAll(eventProxy.getAll());
        if (events.isEmpty()){
            EventCleaner.remove();
            return;
        }
        PlayerProxy playerProxy = PlayerProxy.get();
        do {
            final EventEntity eventEntity = events.get(0);


            DateGetRequest request = new DateGetRequest(eventEntity.getDateID(), playerProxy.getUID(), false, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {
                    Activity activity = (Activity) results.get("DATE");
                    LogUtil.d("检测约会状态:" + activity.getTitle());
                    // DELETED, SILENTLY_PULLED and PULLED remove the event and notify the UI; any
                    // other state keeps it.
                    switch (activity.getState()) {
                        case DELETED:
                        case SILENTLY_PULLED:
                        case PULLED:
                            LogUtil.i("清理约会：" + activity.getTitle());
                            eventProxy.remove(eventEntity);
                            MyFacade.get().sendUINotification("UiEventChanged");
                            break;
                    }
                }

                @Override
                public void onFailure(ReturnCode code) {
                    LogUtil.e("清理约会..." + code);
                    switch (code){
                        // Only NotFound deletes the event, and unlike the success path it sends no
                        // UI notification.
                        case NotFound:
                            eventProxy.remove(eventEntity);
                            break;
                    }
                }
            });
            request.run();
            // Drops the item just handled, so the loop walks the copied list front to back; three
            // events give three requests.
            events.remove(eventEntity);
        } while (!events.isEmpty());
        remove();
    }
}
