package com.welrorel.chat.commands;

import com.welrorel.chat.model.YoFontProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * MESSAGE_DISPLAY_PREP: loads the YO font named in the body before a message shows it.
 */
public class MessageLoadDisplayResource extends SimpleCommand {

    @Override
    public void execute(INotification notification) {
        Object font = notification.getBody();
        // A missing or non-string body is ignored.
        if (font instanceof String) {
            // The returned typeface is not used; the call only loads it ahead of display.
            YoFontProxy.get().getTypeface((String) font);
        }
    }
}
