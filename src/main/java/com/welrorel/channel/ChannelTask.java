/*
 * Base class for work posted to a Channel, whose engine and channel ChannelEngine sets before
 * posting. getKey is the class's simple name, so all instances of one subclass share a key, and
 * the engine pairs it with once() to refuse duplicates.
 */
package com.welrorel.channel;

import java.lang.ref.WeakReference;

public abstract class ChannelTask implements Runnable {
    protected IChannelEngine appEngine;
    /**
     * Held weakly, so getChannel returns null once the channel is collected, and getChannelName
     * then throws NullPointerException.
     */
    protected WeakReference<Channel> channel;
    protected static int sID = 0;
    protected int id;

    public ChannelTask(){
        // Each new instance takes the next value of the shared static counter.
        id = ++sID;
    }

    public String getKey() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return  getClass().getSimpleName();
    }

    abstract public boolean once();

    public void setEngine(IChannelEngine engine) {
        this.appEngine = engine;
    }

    public void setChannel(Channel channel) {
        this.channel = new WeakReference<>(channel);
    }

    public Channel getChannel() {
        return channel.get();
    }

    public String getChannelName() {
        return channel.get().getName();
    }
}
