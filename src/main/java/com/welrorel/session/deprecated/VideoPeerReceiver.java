/*
 * Runs a background worker that drains a queue of string messages and passes each one to the
 * current VideoRoom channel's handlePeerMessage. register adds one instance to the facade only
 * when none exists under NAME. PureMVC then calls onRegister, which sets the run flag and starts
 * the thread. remove leads to onRemove, which clears the flag, so the loop ends after its current
 * sleep or message. putMessage may be called from any thread, since LinkedBlockingQueue is
 * thread-safe. The single listed notification is matched but does nothing.
 */
package com.welrorel.session.deprecated;

import com.welrorel.coredata.MyFacade;
import com.welrorel.session.model.VideoChannel;
import com.welrorel.session.model.VideoRoom;
import com.melnedor.ThreadHelper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class VideoPeerReceiver extends Mediator implements Runnable{

    public final static String NAME = "VideoPeerReceiver";

    /**
     * The worker loop runs while this flag is true; onRegister sets it and onRemove clears it.
     */
    private boolean _turnOn;

    LinkedBlockingQueue<String> _queue = new LinkedBlockingQueue<String>();

    public VideoPeerReceiver() {
        super(NAME, null);
    }

    /**
     * Checking for an existing instance first keeps a second worker thread from starting.
     */
    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new VideoPeerReceiver());
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static VideoPeerReceiver get() {
        return (VideoPeerReceiver) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "UiCallVideoEnable":
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[] {
                "UiCallVideoEnable",
        };
    }

    @Override
    public void onRegister() {
        _turnOn = true;
        new Thread(this).start();
    }

    @Override
    public void onRemove() {
        _turnOn = false;
    }

    public void putMessage(String msg) {
        _queue.add(msg);
    }

    @Override
    public void run() {
        while (_turnOn) {
            // When idle, the loop sleeps 200 ms and then rechecks the flag, so it stops within
            // about that time after removal.
            if (_queue.isEmpty()) {
                ThreadHelper.sleep(200);
            } else {
                String msg;
                try {
                    // poll runs only once the queue looked non-empty, so it returns at once unless
                    // another consumer took the item first.
                    msg = _queue.poll(45, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LogUtil.e("视频链接数据处理: " + e.getMessage());
                    continue;
                }

                if (msg == null) {
                    // 超时的情况下，会返回null
                    LogUtil.e("视频链接数据处理: msg == null");
                    continue;
                }

                // The room and channel are looked up for each message, so every message goes to
                // whichever room is current. A false result only skips the success log.
                VideoRoom room = VideoRoom.get();
                VideoChannel channel = room.getChannel();
                LogUtil.d("视频链接数据处理...");

                if (channel.handlePeerMessage(msg)) {
                    LogUtil.i("视频链接数据处理...OK");
                }
            }
        }
    }
}
