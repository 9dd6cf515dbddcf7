/*
 * Sends outgoing peer messages for a video call. A background worker takes strings from a queue
 * one at a time, in order, and wraps each in a PeerChannelRequest. The request carries the
 * player's UID and token plus the current VideoRoom's target ID and SID. Results are only logged:
 * a failed message is not retried or re-queued. Lifecycle matches the receiver: register adds one
 * instance under NAME, onRegister starts the thread, and onRemove clears the flag so the loop
 * exits after its current sleep or send.
 */
package com.welrorel.session.deprecated;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.PeerChannelRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class VideoPeerSender extends Mediator implements Runnable{

    public final static String NAME = "VideoPeerSender";

    LinkedBlockingQueue<String> _queue = new LinkedBlockingQueue<String>();

    private boolean _turnOn;

    public VideoPeerSender() {
        super(NAME, null);
    }

    /**
     * Adds an instance only if none is registered under NAME, so only one sender thread runs per
     * registration.
     */
    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new VideoPeerSender());
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static VideoPeerSender get() {
        return (VideoPeerSender) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * Both overrides defer to the base Mediator, so this mediator reacts to no notifications of
     * its own.
     */
    @Override
    public void handleNotification(INotification notification) {
        super.handleNotification(notification);
    }

    @Override
    public String[] listNotificationInterests() {
        return super.listNotificationInterests();
    }

    @Override
    public void onRegister() {
        _turnOn = true;
        LogUtil.d("注册..");
        new Thread(this).start();
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销..");
        _turnOn = false;
    }

    /**
     * Safe to call from any thread; the message waits until the worker's next check, at most about
     * 500 ms when idle.
     */
    public void putMessage(String msg) {
        _queue.add(msg);
        LogUtil.d("发送视频链接数据:" + msg);
    }

    @Override
    public void run() {
        // The proxy object is taken once when the thread starts; UID and token are read from it
        // again for each message.
        final PlayerProxy player = PlayerProxy.get();
        while (_turnOn) {
            if (_queue.isEmpty()) {
                // Idle polling interval is 500 ms, longer than the receiver's 200 ms.
                ThreadHelper.sleep(500);
            } else {
                String msg;
                try {
                    msg = _queue.poll(45, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    LogUtil.e("发送视频链接数据:" + e.getMessage());
                    continue;
                }

                if (msg == null) {
                    // 超时的情况下，会返回null
                    LogUtil.e("发送视频链接数据: msg == null");
                    continue;
                }

                // Target ID and SID are read for the log and read again for the request. If the
                // room changes in between, the logged and sent values can differ.
                final VideoRoom room = VideoRoom.get();
                String targetUID = room.getTargetID();
                long sid = room.getSID();
                LogUtil.d(String.format(Locale.getDefault(),
                        "(%s - %d)发送视频链接数据...", targetUID, sid));

                PeerChannelRequest request = new PeerChannelRequest(
                        player.getUID(), player.getToken(),
                        room.getTargetID(),
                        room.getSID(),
                        msg, new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        LogUtil.i("发送视频链接数据..." + "OK");
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("发送视频链接数据..." + code);
                    }
                });

                // run is called directly on the worker thread; the loop continues only after this
                // call returns.
                request.run();
            }
        }
    }
}
