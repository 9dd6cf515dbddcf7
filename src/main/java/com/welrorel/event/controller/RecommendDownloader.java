/*
 * Downloads cover and avatar thumbnails for recommended events on demand. downloadBy turns a
 * message's activity into a stored ghost event, queues it, and starts a worker thread when none is
 * marked running. The worker drains the queue, submits two priority image tasks per event to the
 * image channel engine, and refreshes the recommendation cache and notifies the UI after each
 * event. The _running flag, guarded by _syncLock, is what decides whether a new thread is started.
 */
package com.welrorel.event.controller;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.RecommendEventManager;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.channel.ChannelEngine;
import com.welrorel.model.tasks.common.PullImageTask;
import com.welrorel.thrift.Msg;
import com.melnedor.ThreadHelper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class RecommendDownloader extends Mediator implements Runnable {
    public static final String NAME = "RecommendDownloader";
    /**
     * An unbounded LinkedBlockingQueue, so put in downloadBy never waits for capacity.
     */
    private BlockingQueue<GhostEventEntity> queue = new LinkedBlockingQueue<>();  //推荐队列
    private boolean _running = false;
    private final Object _syncLock = new Object();

    public RecommendDownloader() {
        super(NAME, null);
    }

    //注册Mediator
    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new RecommendDownloader());
        }
    }

    //获取实例
    public static RecommendDownloader get() {
        // Registers first if needed, so callers always get the single mediator registered under
        // NAME.
        RecommendDownloader.register();
        return (RecommendDownloader) MyFacade.get().retrieveMediator(NAME);
    }

    //注销Mediator
    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Adds no notification handling of its own; work reaches this mediator only through
     * downloadBy.
     */
    @Override
    public void handleNotification(INotification note) {
        super.handleNotification(note);
    }

    @Override
    public String[] listNotificationInterests() {
        return super.listNotificationInterests();
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
        //不在此处启动线程，由downloadBy启动
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    @Override
    public void run() {
        // Marked running before the loop, so downloadBy calls made while the queue drains only
        // enqueue instead of starting a second thread.
        setRunning(true);
        //注册图片下载者
        ImageDownloader.register();
        try {
            while (!queue.isEmpty()) {
                // Waits up to five seconds for an entry; a null result pauses one more second, and
                // then the loop checks again whether the queue is empty.
                GhostEventEntity entity = queue.poll(5000, TimeUnit.MILLISECONDS);
                if (entity == null) {
                    ThreadHelper.sleep(1000);
                    continue;
                }
                //下载活动封面
                String message = entity.getTitle();
                ChannelEngine engine = ChannelEngine.find("image");
                // Without an image channel engine both images are skipped, but the cache refresh
                // and UI notice below still run.
                if (engine != null) {
                    PullImageTask task = new PullImageTask(message, entity.getPosterDomain(), entity.getPosterThumbPath(), "UiUpdateRecommendEvents");
                    engine.executePriority(task);
                    //下载头像
                    task = new PullImageTask(message, entity.getPhotoDomain(), entity.getPhotoThumbPath(), "UiUpdateRecommendEvents");
                    engine.executePriority(task);
                }

                //将下载好的信息放入Manager缓存中
                RecommendEventManager.get().fillCache();
                //通知UI更新
                MyFacade.get().sendUINotification("UiUpdateRecommendEvents");
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop, and the flag is still cleared afterwards so the next
            // downloadBy can start a new thread.
            LogUtil.e(e.getMessage());
        }
        setRunning(false);
    }

    private void setRunning(boolean p_running) {
        synchronized (_syncLock) {
            _running = p_running;
        }
    }

    private boolean isRunning() {
        synchronized (_syncLock) {
            return _running;
        }
    }

    //向下载器加入下载数据
    public void downloadBy(Msg msg) {
        GhostEventManager.register();
        // Each entity created here gets checkpoint 0 and takes the message's send time as its time
        // argument.
        GhostEventEntity entity = GhostEventManager.get().updateOrCreate(msg.getActivity(), msg.getSend_time(), 0);
        try {
            queue.put(entity);
            if (!isRunning()) {
                new Thread(this).start();/**加入下载后再启动线程，启动线程RUN方法里面要判断队列是否为空*/
            }
        } catch (InterruptedException e) {
            LogUtil.e(e.getMessage());
        }
    }

}
