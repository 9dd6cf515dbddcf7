/*
 * Queues one PullMyEventTask on the "requirement" channel engine for each notification. The
 * notification body is ignored, and nothing is queued if that engine is not found.
 */
package com.welrorel.model.commands;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.model.tasks.event.PullMyEventTask;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * 拉取我的活动
 */
public class PullMyEvent extends SimpleCommand {

    @Override
    public void execute(INotification notification) {
        ChannelEngine channelEngine = ChannelEngine.find("requirement");
        if (channelEngine != null) {
            channelEngine.execute(new PullMyEventTask());
        }
    }

}
