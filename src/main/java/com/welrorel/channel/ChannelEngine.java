/*
 * Runs ChannelTasks on named worker threads as a PureMVC mediator. On registration it starts a
 * master channel and links five unstarted priority channels behind it. execute queues tasks on the
 * master, executePriority puts a task at the front of a free priority channel it starts, and
 * tryAgain moves a task one channel down the chain. pendingTask and pendingChannel record task
 * keys and channel names from submission until onStop, under pendingSync. This lets a once() task
 * be refused while another with the same key is pending.
 */
package com.welrorel.channel;

import com.welrorel.coredata.MyFacade;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class ChannelEngine extends Mediator implements IChannelEngine {
    private Channel master;
    /**
     * Keyed by task key, which is a class simple name; only the keys matter.
     */
    private HashMap<String, Object> pendingTask = new HashMap<>();//任务
    /**
     * Keyed by channel name, so there is one entry per channel however many tasks it holds, and
     * the first onStop on that channel removes it.
     */
    private HashMap<String, Object> pendingChannel = new HashMap<>();//频道

    private final Object pendingSync = new Object();
    /**
     * Number of priority channels behind the master, so an engine has at most six threads.
     */
    private static final int MAX_THREAD_COUNT = 5;

    public ChannelEngine(String name) {
        super(name, null);
    }


    /**
     * Returns the mediator already registered under this name, or registers a new one, which
     * triggers onRegister.
     */
    public static ChannelEngine register(String channelName) {
        ChannelEngine engine = null;
        if (MyFacade.get().hasMediator(channelName)) {
            engine = find(channelName);
        } else {
            engine = new ChannelEngine(channelName);
            MyFacade.get().registerMediator(engine);
        }
        return engine;
    }

    public static void remove(String channelName) {
        // Removal triggers onRemove, which quits every channel's thread.
        MyFacade.get().removeMediator(channelName);
    }

    public static ChannelEngine find(String channelName) {
        return (ChannelEngine) MyFacade.get().retrieveMediator(channelName);
    }

    @Override
    public void onRegister() {
        // Only the master is started here; priority channels start when first used.
        master = new Channel(getMediatorName());
        master.start();
        Channel channel = master;
        String name = "";
        for (int i = 0; i < MAX_THREAD_COUNT; i++) {
            name = getMediatorName() + "_" + i;
            // Names follow the engine name, for example image_0 through image_4 for an engine
            // named image.
            channel = channel.setNext(new Channel(name));
        }
    }

    @Override
    public void onRemove() {
        super.onRemove();
        master.quit();
        Channel current = master.getNext();
        while (current != null) {
            current.quit();
            current = current.getNext();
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
            // A duplicate key is refused only when once() is true; otherwise the task is queued
            // again.
            if (pendingTask.containsKey(task.getKey()) && task.once()) {
                LogUtil.w(task + " 已经在队列中..");
            } else {
                task.setEngine(this);
                // The channel must be set before handleStart, which reads its name.
                task.setChannel(master);
                handleStart(task);
                master.post(task);
            }
        }
        return this;
    }

    public ChannelEngine executePriority(ChannelTask task) {
        // Without a chain, the task is logged and never run.
        if(master.getNext() == null){
            LogUtil.e(getMediatorName() + "没有优先队列，无法进行‘优先执行’");
        }else {
            synchronized (pendingSync) {

                if (pendingTask.containsKey(task.getKey()) && task.once()) {
                    LogUtil.w(task + "已经在队列中..");
                } else {
                    Channel idleChannel = findIdleChannel();
                    task.setEngine(this);
                    task.setChannel(idleChannel);
                    handleStart(task);
                    idleChannel.start();
                    idleChannel.postAtFront(task);
                }
            }
        }
        return this;
    }

    /**
     * Returns the first priority channel with no pending entry, or the last one if all are busy.
     * With image_0 and image_1 pending it returns image_2; with all five pending it returns
     * image_4.
     */
    private Channel findIdleChannel() {
        Channel priorityChannel = master.getNext();
        Channel channel = priorityChannel, nullChannel = priorityChannel;
        while (channel != null) {
            if (!pendingChannel.containsKey(channel.getName())) {
                return channel;
            } else {
                if (channel.getNext() == null) {
                    nullChannel = channel;
                }
            }
            channel = channel.getNext();
        }
        return nullChannel;
    }

    public void restart() {
        // Afterwards only the master runs; priority channels restart lazily through the start
        // calls in executePriority and tryAgain.
        master.quit();
        Channel current = master.getNext();
        while (current != null) {
            current.quit();
            current = current.getNext();
        }
        master.start();
        LogUtil.i("Engine restart...");
    }

    private void handleStart(ChannelTask task) {
        // Called inside pendingSync from both submit paths.
        pendingChannel.put(task.getChannelName(), "");
        pendingTask.put(task.getKey(), "");
    }

    /**
     * Frees the task's channel and key, so a once() task of that class can be submitted again.
     */
    @Override
    public void onStop(ChannelTask task) {
        synchronized (pendingSync) {
            pendingChannel.remove(task.getChannelName());
            pendingTask.remove(task.getKey());
        }
    }


    @Override
    public void tryAgain(ChannelTask task) {
        try {
            // From the master, the task moves to the first priority channel; from the last channel
            // there is no next, so the task is dropped with a log.
            Channel current = task.getChannel();
            Channel ch = current.getNext();

            if (ch == null) {
                LogUtil.e(task + " 无法再尝试..");
            } else {
                task.setChannel(ch);
                // start returns true for a channel already running, so the task is posted either
                // way unless thread creation fails.
                if (ch.start()) {
                    ch.post(task);
                }
            }
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }
}
