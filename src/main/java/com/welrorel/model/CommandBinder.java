/*
 * Registers nine command objects with the MyFacade singleton, each under a key string taken from
 * Command, so the facade's registry holds the constants' values rather than their field names.
 * bind does all the work in one run of registerCommand calls and creates a fresh instance of each
 * command class per call.
 */
package com.welrorel.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.model.commands.InitEvents;
import com.welrorel.model.commands.PullImage;
import com.welrorel.model.commands.PullNewEvents;
import com.welrorel.model.commands.PullNewFollowEvent;
import com.welrorel.model.commands.PullNewMyEvent;
import com.welrorel.model.commands.PullOldEvents;
import com.welrorel.model.commands.PullOldFollowEvent;
import com.welrorel.model.commands.PullOldMyEvent;
import com.welrorel.model.commands.RestartEngine;

public class CommandBinder {
    /**
     * For example, Command.FollowEventPullNew holds "FollowEventPN", so PullNewFollowEvent is
     * registered under that short string.
     */
    public static void bind() {
        MyFacade.get().registerCommand(Command.EventInit, new InitEvents());
        MyFacade.get().registerCommand(Command.EventPullNew, new PullNewEvents());
        MyFacade.get().registerCommand(Command.EventLoadMore, new PullOldEvents());
        MyFacade.get().registerCommand(Command.MyEventPullNew, new PullNewMyEvent());
        MyFacade.get().registerCommand(Command.MyEventLoadMore, new PullOldMyEvent());
        MyFacade.get().registerCommand(Command.FollowEventPullNew, new PullNewFollowEvent());
        MyFacade.get().registerCommand(Command.FollowEventLoadMore, new PullOldFollowEvent());
        MyFacade.get().registerCommand(Command.EngineImagePull, new PullImage());
        MyFacade.get().registerCommand(Command.EngineRestart, new RestartEngine());
    }
}
