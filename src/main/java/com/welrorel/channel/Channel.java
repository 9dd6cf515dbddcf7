/*
 * Wraps one named HandlerThread and its Handler as a task queue. start creates both on its first
 * call, and post and postAtFront drop tasks while no handler exists. quit tears both down so that
 * start can build a fresh thread. next links channels into the chain that ChannelEngine walks.
 */
package com.welrorel.channel;

import android.os.Handler;
import android.os.HandlerThread;

import org.xutils.common.util.LogUtil;

public class Channel {
    protected String name;
    protected boolean started;
    /**
     * Next channel in the chain; null at the end.
     */
    protected Channel next;
    protected HandlerThread thread;
    protected Handler handler;

    public Channel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean start() {
        boolean result = true;
        // Only the first call creates a thread; while one exists, this returns true and changes
        // nothing.
        if (thread == null) {
            try {
                thread = new HandlerThread(name);
                thread.start();
                handler = new Handler(thread.getLooper());
                started = true;
                LogUtil.i(name + " $ 线程启动.");
            } catch (Exception e) {
                LogUtil.e(name + " $ 线程失败.");
                started = false;
            }
            result = started;
        }
        return result;
    }


    public Channel setNext(Channel channel) {
        this.next = channel;
        // Returns the new channel, not this one, so repeated calls append to the chain's tail.
        return next;
    }

    public Channel getNext() {
        return next;
    }

    public void post(Runnable task) {
        // Before start or after quit, the task is dropped silently.
        if (handler != null) {
            handler.post(task);
        }
    }

    public void postAtFront(Runnable task) {
        if (handler != null) {
            handler.postAtFrontOfQueue(task);
        }
    }


    public void quit() {
        if (thread != null) {
            // Both fields are nulled so a later start creates a new thread.
            thread.quit();
            this.thread = null;
            this.handler = null;
        }
    }
}
