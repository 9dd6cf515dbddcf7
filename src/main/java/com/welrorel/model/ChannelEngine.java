/*
 * Runs ChannelTask objects on a chain of background channels, published as a PureMVC mediator
 * under a name. Registration builds a started master channel followed by five unstarted spares.
 * execute queues a task on the master, executePriority puts it on a spare, and tryAgain moves a
 * task one channel down the chain. Two maps guarded by pendingSync record busy channel names and
 * pending task keys: they are filled before posting and cleared when a task calls onStop.
 */
package com.welrorel.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.model.tasks.ChannelTask;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class ChannelEngine extends Mediator implements IChannelEngine {
    private static final int MAX_THREAD_COUNT = 5;

    private HashMap<String, Object> pendingTask = new HashMap<String, Object>();
    private HashMap<String, Object> pendingChannel = new HashMap<String, Object>();
    private final Object pendingSync = new Object();

    private Channel master;

    /**
     * Reuses the mediator already registered under name, so repeated calls share one engine and
     * one set of threads.
     */
    public static ChannelEngine register(String name) {
        ChannelEngine dispatcher;
        if (MyFacade.get().hasMediator(name)) {
            dispatcher = find(name);
        } else {
            dispatcher = new ChannelEngine(name);
            MyFacade.get().registerMediator(dispatcher);
        }
        return dispatcher;
    }

    public static void remove(String name) {
        MyFacade.get().removeMediator(name);
    }

    public static ChannelEngine find(String name) {
        return (ChannelEngine) MyFacade.get().retrieveMediator(name);
    }

    public ChannelEngine(String name) {
        super(name, null);
    }

    @Override
    public void onRegister() {
        // Only the master gets a thread here; spares start lazily in executePriority or tryAgain.
        master = new Channel(getMediatorName());
        master.start();

        Channel pre = master;
        // For the name image the chain becomes image, image_0 through image_4, and the last link's
        // next stays null.
        for (int i = 0; i < MAX_THREAD_COUNT; i++) {
            String name = getMediatorName() + "_" + i;
            Channel channel = new Channel(name);
            pre.setNext(channel);
            pre = channel;
        }
    }

    @Override
    public void onRemove() {
        super.onRemove();
        master.quit();
        Channel temp = master.getNext();
        while (temp != null) {
            temp.quit();
            temp = temp.getNext();
        }
        master = null;
    }

    @Override
    public void handleNotification(INotification notification) {
        super.handleNotification(notification);
    }

    @Override
    public String[] listNotificationInterests() {
        return super.listNotificationInterests();
    }

    public ChannelEngine execute(ChannelTask task) {
        synchronized (pendingSync) {
            // A task whose key is already pending is dropped only when once() is true; otherwise
            // duplicates are queued behind it.
            if (pendingTask.containsKey(task.getKey()) && task.once()) {
                LogUtil.w(task + " 已经在队列中..");
                return this;
            }

            task.setEngine(this);
            task.setChannel(master);

            // Entries are recorded before posting, so the task cannot run and call onStop before
            // they exist.
            handleStart(task);

            master.post(task);

            return this;
        }
    }

    public ChannelEngine executePriority(ChannelTask task) {
        if (master.getNext() == null) {
            LogUtil.e(getMediatorName() + "没有优先队列，无法进行‘优先执行’");
        } else {
            synchronized (pendingSync) {
                if (pendingTask.containsKey(task.getKey()) && task.once()) {
                    LogUtil.w(task + "已经在队列中..");
                } else {
                    Channel channel = findIdleChannel();

                    task.setEngine(this);
                    task.setChannel(channel);

                    handleStart(task);

                    channel.start();
                    // The task jumps ahead of anything already queued there; when every spare is
                    // busy it shares the last one, such as image_4.
                    channel.postAtFront(task);
                }
            }
        }
        return this;
    }

    // First channel after master without a pending task, otherwise the last one
    private Channel findIdleChannel() {
        Channel temp = master.getNext();
        Channel result = temp;
        while (temp != null) {
            if (!pendingChannel.containsKey(temp.getName())) {
                result = temp;
                break;
            }
            // Tracking the tail lets a fully busy chain fall back to the last spare instead of
            // returning null.
            if (temp.getNext() == null) {
                result = temp;
            }
            temp = temp.getNext();
        }
        return result;
    }

    /**
     * Every channel is stopped but only the master is restarted; spares get threads again on
     * demand.
     */
    public void restart() {
        master.quit();
        Channel temp = master.getNext();
        while (temp != null) {
            temp.quit();
            temp = temp.getNext();
        }
        master.start();
        LogUtil.i("Engine restart...");
    }

    private void handleStart(ChannelTask task) {
        // The stored value is ignored, so both maps act as sets of keys.
        pendingChannel.put(task.getChannelName(), "");
        pendingTask.put(task.getKey(), "");
    }

    @Override
    public void onStop(ChannelTask task) {
        synchronized (pendingSync) {
            // Takes the same lock as execute, because tasks call this from their own channel
            // thread.
            pendingChannel.remove(task.getChannelName());
            pendingTask.remove(task.getKey());
        }
    }

    @Override
    public void tryAgain(ChannelTask task) {
        try {
            Channel channel = task.getChannel();
            Channel next = channel.getNext();
            // From the last spare there is nowhere further to go and the task is dropped; from the
            // master it moves to image_0, whose thread is started if needed. Any exception here is
            // logged and the task is dropped.
            if (next == null) {
                LogUtil.e(task + " 无法再尝试..");
            } else {
                task.setChannel(next);
                if (next.start()) {
                    next.post(task);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }
}
