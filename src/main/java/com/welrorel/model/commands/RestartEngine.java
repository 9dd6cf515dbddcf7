/*
 * Restarts the channel engine whose id arrives as the notification body, or logs an error naming
 * that id when no engine is found.
 */
package com.welrorel.model.commands;

import com.welrorel.channel.ChannelEngine;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.xutils.common.util.LogUtil;

public class RestartEngine extends SimpleCommand {

    @Override
    public void execute(INotification notification) {
        // The body must be a String, or this cast throws.
        String engineId = (String) notification.getBody();
        ChannelEngine engine = ChannelEngine.find(engineId);
        if(engine == null){
            LogUtil.e("没有找到Engine:"+engineId);
        }else {
            engine.restart();
        }
    }

}
