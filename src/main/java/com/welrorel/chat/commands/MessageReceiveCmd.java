package com.welrorel.chat.commands;

import com.welrorel.chat.ChatVM;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

/**
 * MESSAGE_RECEIVE: the message in the body is already stored. When its chat is open, its
 * messages are marked read (as ChatActivity.onResume does) and the newer ones loaded into it;
 * otherwise the lists are told that a message came in.
 */
public class MessageReceiveCmd extends SimpleCommand {

    @Override
    public void execute(INotification notification) {
        Msg msg = (Msg) notification.getBody();
        HumanEntity friend = PeopleAccessor.get().getSelectFriend();
        // The chat counts as open only while ChatVM is registered, a friend is selected and a
        // message came.
        boolean chatOpen = MyFacade.get().hasMediator(ChatVM.NAME) && friend != null && msg != null;
        // Admin messages are loaded into the chat only when the selected friend has type 3.
        if (chatOpen && MType.MSG_ADMIN.equals(msg.getType()) && friend.getType() == 3) {
            AdminMessageDataProxy.get().readAllMessage();
            AdminMessageDataProxy.get().fetchNewerMessages();
            MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
        } else if (chatOpen && friend.getUid() != null && friend.getUid().equals(msg.getFrom_uid())) {
            MessageDataProxy.get().readAllMessage(friend.getUid());
            MessageDataProxy.get().fetchNewerMessages();
            MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
        } else {
            // Any other case, a null message included, only refreshes the lists.
            MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
        }
    }
}
