/*
 * Channel task that runs when peer connection data arrives and hands the message payload to the
 * video room's current channel.
 */
package com.welrorel.model.tasks.session;

import com.welrorel.channel.ChannelTask;
import com.welrorel.session.model.VideoChannel;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.thrift.Msg;

import org.xutils.common.util.LogUtil;

public class HandlePeerTask extends ChannelTask {

    private Msg msg;

    public HandlePeerTask(Msg msg){
        this.msg = msg;
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        VideoRoom room = VideoRoom.get();
        VideoChannel channel = room.getChannel();
        LogUtil.i("接收视频连接数据..");
        // The success log appears only when handlePeerMessage returns true; a false result is
        // silent.
        if(channel.handlePeerMessage(msg.payload)){
            LogUtil.i("接收视频连接数据...OK");
        }


    }
}
