/*
 * Queues one PullPublishEventTask on the engine registered as requirement, and does nothing when
 * no such engine exists.
 */
package com.welrorel.model.commands;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.channel.Engines;
import com.welrorel.model.tasks.event.PullPublishEventTask;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class PullPublishedEvent extends SimpleCommand {
    @Override
    public void execute(INotification notification) {
        ChannelEngine engine = ChannelEngine.find(Engines.Requirement);
        if (engine != null) {
            engine.execute(new PullPublishEventTask());
        }
    }
}
