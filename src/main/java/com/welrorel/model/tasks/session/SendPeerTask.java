/*
 * Channel task that sends a string to the video room's current target as a peer-channel request.
 * It signs the request with the player's UID and token and tags it with the room's session ID.
 * Success and failure are only logged.
 */
package com.welrorel.model.tasks.session;

import com.welrorel.channel.ChannelTask;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.PeerChannelRequest;

import java.util.HashMap;
import java.util.Locale;

import org.xutils.common.util.LogUtil;

public class SendPeerTask extends ChannelTask {

    private String msg;

    public SendPeerTask(String msg){
        this.msg = msg;
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        // Target and session are read from the room singleton when the task runs, not when it is
        // built, so a room change made after queueing but before running is picked up.
        VideoRoom room =VideoRoom.get();
        String targetUID = room.getTargetID();
        long sid = room.getSID();

        LogUtil.d(String.format(Locale.getDefault(), "发送视频链接数据(%s - %d).", targetUID, sid));
        LogUtil.i("发送视频连接数据..");
        PlayerProxy player = PlayerProxy.get();
        // The listener is the only place the outcome shows up, and neither branch retries or
        // reports back. A failed send leaves nothing but the error log with its return code.
        PeerChannelRequest request =
                new PeerChannelRequest(player.getUID(), player.getToken(), room.getTargetID(), room.getSID(), msg,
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
        request.run();
    }
}
