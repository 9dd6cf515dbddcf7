/*
 * Reads the yo asset list first and quietly stops on an I/O error, a null uid or an empty folder.
 * Otherwise it stores a pending YO through MessageDataProxy and then sends MESSAGE_PENDING, so the
 * message is already queued when that notification arrives.
 */
package com.welrorel.chat.commands;

import android.graphics.Color;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;

import java.io.IOException;
import java.util.Random;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.xutils.common.util.LogUtil;

/**
 * YO_RANDOM_CREATE: queues a YO to the uid in the body, in a random font of assets/yo and a
 * random bright colour, then sends it.
 */
public class GenerateYoCmd extends SimpleCommand {

    /**
     * One Random is shared by all executions of the command.
     */
    private static final Random RANDOM = new Random();

    @Override
    public void execute(INotification notification) {
        String friendUID = (String) notification.getBody();
        String[] fonts;
        try {
            fonts = MyFacade.getContext().getAssets().list("yo");
        } catch (IOException e) {
            LogUtil.e(e.getMessage());
            return;
        }
        if (friendUID == null || fonts == null || fonts.length == 0) {
            return;
        }
        String font = fonts[RANDOM.nextInt(fonts.length)];
        // The hue is random from 0 to 359, while saturation 0.8 and value 0.9 are fixed, so
        // colours differ only in hue; hue 120, for example, gives a green.
        int color = Color.HSVToColor(new float[]{RANDOM.nextInt(360), 0.8f, 0.9f});
        MessageDataProxy.get().addPendingMessage(friendUID, MessageDataProxy.MsgContentType.kYO, color, font);
        MyFacade.get().sendNotification("MESSAGE_PENDING");
    }
}
