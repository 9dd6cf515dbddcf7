/*
 * Runs one PullOldMyEventTask through the "requirement" channel engine per notification, ignoring
 * the body. When no such engine is found, the command returns without queuing anything.
 */
package com.welrorel.model.commands;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.model.tasks.event.PullOldMyEventTask;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * 拉取我的活动(上拉加载更多)
 */
public class PullOldMyEvent extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        ChannelEngine channelEngine = ChannelEngine.find("requirement");
        if (channelEngine != null) {
            channelEngine.execute(new PullOldMyEventTask());
        }
    }
}
