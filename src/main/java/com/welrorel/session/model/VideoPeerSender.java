/*
 * Mediator that owns a worker thread which sends queued peer-channel messages to the remote side
 * of the current video room. Its lifecycle matches the receiver's. register adds one instance if
 * absent, onRegister sets the flag and starts the thread, and onRemove clears the flag so the loop
 * exits. For each message the worker reads the target id and session id from VideoRoom and builds
 * a PeerChannelRequest with the player's uid and token. It runs that request from the loop, and
 * the listener only logs the outcome. The notification hooks defer to the Mediator base class.
 */
package com.welrorel.session.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;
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

public class VideoPeerSender extends Mediator implements Runnable {
    public static final String NAME = "VideoPeerSender";

    /**
     * Shared between putMessage callers and the worker; messages are taken in insertion order.
     */
    LinkedBlockingQueue<String> _queue = new LinkedBlockingQueue<>();

    /**
     * Set in onRegister and cleared in onRemove; the worker loop runs while it is true.
     */
    private boolean _turnOn;


    public VideoPeerSender() { super(NAME, null); }

    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new VideoPeerSender());
        }
    }
    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }
    public static VideoPeerSender get() {
        return (VideoPeerSender)MyFacade.get().retrieveMediator(NAME);
    }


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
        // Set before the thread starts so the loop does not exit on its first check.
        _turnOn = true;
        LogUtil.d("注册..");
        new Thread(this).start();
    }


    @Override
    public void onRemove() {
        LogUtil.w("注销..");
        _turnOn = false;
   }


    public void putMessage(String msg) {
        _queue.add(msg);
    }


    @Override
    public void run() {
        // Fetched once when the thread starts; the same proxy supplies uid and token for every
        // request this thread sends.
        PlayerProxy player =  PlayerProxy.get();

        while (_turnOn) {
            // On an empty queue the loop sleeps 500 ms before rechecking the flag and the queue.
            if (_queue.isEmpty()) {
                ThreadHelper.sleep(500); // 条件变量可替代
                continue;
            }

            String msg;
            try {
                msg = _queue.poll(45, TimeUnit.SECONDS);
                if (msg == null)
                    continue;
            } catch (InterruptedException e) {
                continue;
            }

            // Target and session id are read for each message, so each one goes to the room's peer
            // at that moment.
            VideoRoom room = VideoRoom.get();
            String targetUID = room.getTargetID();
            long sid = room.getSID();

            LogUtil.d(String.format(Locale.getDefault(), "(%s - %d)发送视频链接数据...", targetUID, sid));
            // The request carries the sender's uid and token, the target id, the session id and
            // the raw message; the listener only logs success or the failure code.
            PeerChannelRequest request = new PeerChannelRequest(
                    player.getUID(), player.getToken(),
                    room.getTargetID(), room.getSID(), msg,
                    new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {
                    LogUtil.i("发送视频链接数据...OK");
                }

                @Override
                public void onFailure(ReturnCode code) {
                    LogUtil.e("发送视频链接数据..." + code);
                }
            });

            // run is called from this loop, so the next message is polled only after it returns.
            request.run();
        }

    }
}
