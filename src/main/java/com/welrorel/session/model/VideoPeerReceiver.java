/*
 * Mediator that owns a worker thread which drains queued peer messages into the current video
 * channel. register adds one instance to the facade if none exists. onRegister then starts a
 * thread on run, and onRemove clears the flag so the loop stops at its next check. putMessage
 * feeds the queue from any thread, and the worker passes each message to the room's channel
 * through handlePeerMessage. It lists "UiCallVideoEnable" as an interest, but handleNotification
 * takes no action for it.
 */
package com.welrorel.session.model;

import com.welrorel.coredata.MyFacade;
import com.melnedor.ThreadHelper;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class VideoPeerReceiver extends Mediator implements Runnable{
    public static final String NAME = "VideoPeerReceiver";

    /**
     * Unbounded blocking queue shared by putMessage callers and the worker thread; add never
     * blocks.
     */
    LinkedBlockingQueue<String> _queue = new LinkedBlockingQueue<>();

    /**
     * Set in onRegister and cleared in onRemove; the worker loop runs while it is true.
     */
    private boolean _turnOn;

    public VideoPeerReceiver() {
        super(NAME, null);
    }

    /**
     * The hasMediator guard keeps one instance per facade, so a repeated call does nothing.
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
            default:
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        String[] arr = {"UiCallVideoEnable"};
        return arr;
    }

    @Override
    public void onRegister() {
        // Set before the thread starts so the loop's first check sees true.
        _turnOn = true;
        new Thread(this).start();
        LogUtil.d("register");
    }

    @Override
    public void onRemove() {
        _turnOn = false;
        LogUtil.w("remove");
    }


    public void putMessage(String msg) {
        _queue.add(msg);
    }


    @Override
    public void run() {
        while (_turnOn) {
            // On an empty queue the loop sleeps 200 ms and rechecks the flag, so removal is
            // noticed within about that interval.
            if (_queue.isEmpty()) {
                ThreadHelper.sleep(200); // 条件变量可替代
                continue;
            }

            String msg;
            try {
                // The queue was just seen non-empty, so poll normally returns at once; a null
                // after the 45 s timeout simply restarts the loop.
                msg = _queue.poll(45, TimeUnit.SECONDS);
                if (msg == null) continue; // 条件变量可替代
            } catch (InterruptedException e) {
                LogUtil.e(e.getMessage());
                continue;
            }

            // Room and channel are looked up for each message, so it goes to whichever channel is
            // current at that moment.
            VideoRoom room = VideoRoom.get();
            VideoChannel channel = room.getChannel();

            LogUtil.d("视频链接数据处理...");
            if (channel.handlePeerMessage(msg)) {
                LogUtil.i("视频链接数据处理...OK");
            }
        }
    }
}
