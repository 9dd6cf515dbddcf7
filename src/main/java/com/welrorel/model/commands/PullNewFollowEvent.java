/*
 * Queues a single PullNewFollowEventTask on the "requirement" channel engine for each
 * notification. The body is unused, and a missing engine means the request is dropped without any
 * log.
 */
package com.welrorel.model.commands;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.model.tasks.event.PullNewFollowEventTask;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * 下拉刷新关注
 */
public class PullNewFollowEvent extends SimpleCommand{

    @Override
    public void execute(INotification notification) {
        ChannelEngine channelEngine = ChannelEngine.find("requirement");
        if (channelEngine != null) {
            channelEngine.execute(new PullNewFollowEventTask());
        }
    }
}
