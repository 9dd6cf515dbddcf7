/*
 * Base for Runnable work queued by a channel engine. Each instance gets a sequential id, and the
 * engine injects itself and the target channel before posting the task.
 */
package com.welrorel.model.tasks;

import com.welrorel.model.Channel;
import com.welrorel.model.IChannelEngine;

import java.lang.ref.WeakReference;

public abstract class ChannelTask implements Runnable{
    protected static int sID = 0;

    protected int id;
    /**
     * This field must be set before getChannel or getChannelName is called, or those calls throw
     * NullPointerException.
     */
    protected WeakReference<Channel> channel;
    protected IChannelEngine appEngine;

    public ChannelTask() {
        id = (++sID);
    }

    public void setEngine(IChannelEngine engine) {
        appEngine = engine;
    }

    public void setChannel(Channel channel) {
        this.channel = new WeakReference<>(channel);
    }

    /**
     * 如无最新特殊情况处理，请勿使用其返回值，请使用这个方法的快捷方式 <br>
     * {@link #getChannelName()}
     * @return 返回TASK将要执行的通道
     * */
    public Channel getChannel() {
        return channel.get();
    }

    /**
     * 通道的名字
     * @return 通道名字
     * */
    public String getChannelName() {
        return channel.get().getName();
    }

    public abstract String getKey();

    public abstract String toString();

    /**
     * When true, the engine refuses to queue this task while another with the same key is pending.
     */
    public abstract boolean once();
}
