/*
 * On each notification, looks up the "requirement" channel engine and queues one PullOldEventTask
 * there. The body is ignored, and if no engine is found the call does nothing.
 */
package com.welrorel.model.commands;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.model.tasks.event.PullOldEventTask;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * 拉取活动,是上拉加载更多
 */
public class PullOldEvents extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        ChannelEngine channelEngine = ChannelEngine.find("requirement");
        if (channelEngine != null) {
            channelEngine.execute(new PullOldEventTask());
        }
    }
}
