/*
 * Turns each message waiting to be sent into a running send. The proxy's pending list is read
 * once. For every entry, the friend's time is updated, the proxy is told the send has begun, the
 * UI is asked to add a display row, and a sender mediator chosen by content type is registered
 * with the facade.
 */
package com.welrorel.chat.commands;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.chat.model.MessageSender;
import com.welrorel.chat.model.VoiceMessageSender;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.model.accessor.PeopleAccessor;

import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * MESSAGE_PENDING: starts a sender for every pending message of the player, as
 * AdminMessageDataProxy.simpleSendMessages does for the admin chat.
 */
public class MessageSend extends SimpleCommand {

    @Override
    public void execute(INotification notification) {
        MessageDataProxy proxy = MessageDataProxy.get();
        List<MessageHistoryEntity> entities = proxy.getNeedSendMessage();
        // A null list means there is nothing to send, and the loop below would throw on it, so the
        // command ends here.
        if (entities == null) {
            return;
        }
        for (MessageHistoryEntity entity : entities) {
            PeopleAccessor.get().updateFriendTime(entity.getFriendUID());
            // This runs before the display notification and before the sender mediator is
            // registered, so both come after the proxy has marked this entry as begun.
            proxy.beginSendMessage(entity);
            MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
            // getType maps the stored type code to a MsgContentType. Only kVOICE gets a
            // VoiceMessageSender; every other value, including unknown ones, gets a MessageSender.
            if (MessageDataProxy.MsgContentType.getType(entity.getType()) == MessageDataProxy.MsgContentType.kVOICE) {
                MyFacade.get().registerMediator(new VoiceMessageSender(entity, false));
            } else {
                MyFacade.get().registerMediator(new MessageSender(entity, false));
            }
        }
    }
}
