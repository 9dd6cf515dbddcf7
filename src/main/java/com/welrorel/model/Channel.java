/*
 * Wraps one named HandlerThread and its Handler so Runnables can be queued onto that thread, and
 * links channels through next into a chain that the engine walks for retries and priority work.
 */
package com.welrorel.model;

import android.os.Handler;
import android.os.HandlerThread;

import org.xutils.common.util.LogUtil;

public class Channel {
    protected Handler handler;
    protected HandlerThread thread;
    protected Channel next;

    protected String name;
    protected boolean started;

    public Channel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Calling this again is harmless: once a thread exists it returns true without restarting. A
     * fresh start creates the thread, takes its Looper and binds the handler to it.
     */
    public boolean start() {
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
            return started;
        }
        return true;
    }

    public Channel setNext(Channel channel) {
        next = channel;
        return next;
    }

    public Channel getNext() {
        return next;
    }

    /**
     * While the channel is unstarted or after quit, handler is null and the runnable is silently
     * dropped.
     */
    public void post(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public void postAtFront(Runnable r) {
        if (handler != null) {
            handler.postAtFrontOfQueue(r);
        }
    }

    /**
     * Clearing thread lets a later start() build a new thread, while name and next are kept, so
     * the chain stays intact.
     */
    public void quit() {
        if (thread != null) {
            thread.quit();
            thread = null;
            handler = null;
        }
    }
}
