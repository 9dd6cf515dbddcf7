/*
 * Reads image request fields from a Bundle notification body and queues one PullImageTask with
 * priority on the "image" channel engine. Nothing happens if that engine is not found.
 */
package com.welrorel.model.commands;

import android.os.Bundle;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.model.tasks.common.PullImageTask;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class PullImage extends SimpleCommand {
    /**
     * These are the Bundle keys the sender must use, and the body must be a Bundle or the cast in
     * execute throws; absent keys read back as null.
     */
    public static final String ArgDomain = "domain";
    public static final String ArgPath = "path";
    public static final String ArgCommand = "command";
    public static final String ArgName = "name";

    @Override
    public void execute(INotification notification) {
        Bundle body = (Bundle) notification.getBody();
        String domain = body.getString(ArgDomain);
        String user = body.getString(ArgPath);
        String link = body.getString(ArgCommand);
        String name = body.getString(ArgName);
        ChannelEngine engine = ChannelEngine.find("image");
        if(engine != null) {
            PullImageTask task = new PullImageTask(name,domain,user,link);
            engine.executePriority(task);
        }
    }

}
