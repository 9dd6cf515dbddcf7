/*
 * Prepares event data at startup by setting up the random-event poster, loading ghost events from
 * SQL, touching the follow manager and filling the recommend cache. It then queues six pull tasks
 * on the "requirement" channel engine and unregisters the "EventInit" command.
 */
package com.welrorel.model.commands;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.FollowEventManager;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.RandomEventAccessor;
import com.welrorel.event.model.RecommendEventManager;
import com.welrorel.model.tasks.event.PullEventTask;
import com.welrorel.model.tasks.event.PullFollowEventTask;
import com.welrorel.model.tasks.event.PullMyEventTask;
import com.welrorel.model.tasks.event.PullRecommendEventTask;
import com.welrorel.model.tasks.fan.PullDefaultFanTask;
import com.welrorel.model.tasks.random.PullRandomEventTask;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * 初始化EventTask
 */
public class InitEvents extends SimpleCommand {

    @Override
    public void execute(INotification notification) {
        RandomEventAccessor.get().createDefaultPoster();
        GhostEventManager.get().readDataFromSQL(100);
        FollowEventManager.get();
        // These setup calls run before the engine lookup, so they repeat on every execution even
        // when no engine is found.
        RecommendEventManager.get().fillCache();//准备缓存事件
        ChannelEngine engine = ChannelEngine.find("requirement");
        if (engine != null) {
            engine.execute(new PullRecommendEventTask());
            engine.execute(new PullEventTask());
            engine.execute(new PullMyEventTask());
            engine.execute(new PullDefaultFanTask());
            engine.execute(new PullFollowEventTask());
            engine.execute(new PullRandomEventTask());
            // Unregistering happens only after the tasks are queued, so if the engine is missing
            // the command stays registered and can run again.
            MyFacade.get().removeCommand("EventInit");
        }
    }

}
