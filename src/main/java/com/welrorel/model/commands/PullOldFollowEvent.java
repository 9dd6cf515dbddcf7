/*
 * Queues one PullOldFollowEventTask on the "requirement" channel engine whenever the command runs.
 * The notification body plays no part, and a null lookup result skips queuing without logging.
 */
package com.welrorel.model.commands;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.model.tasks.event.PullOldFollowEventTask;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * 上拉加载关注
 */
public class PullOldFollowEvent extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        ChannelEngine channelEngine = ChannelEngine.find("requirement");
        if (channelEngine != null) {
            channelEngine.execute(new PullOldFollowEventTask());
        }
    }
}
