/*
 * Queues one PullNewEventTask on the "requirement" channel engine when a notification arrives,
 * ignoring its body. When ChannelEngine.find returns null, the request is dropped silently.
 */
package com.welrorel.model.commands;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.model.tasks.event.PullNewEventTask;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * 拉取活动,是下拉刷新
 */
public class PullNewEvents extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        ChannelEngine engine = ChannelEngine.find("requirement");
        if (engine != null) {
            engine.execute(new PullNewEventTask());
        }
    }

}
