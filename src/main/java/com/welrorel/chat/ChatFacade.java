/*
 * Registers the chat commands with the shared MyFacade under their notification names, and holds
 * the minimum gap between emotion tips.
 */
package com.welrorel.chat;

import com.welrorel.chat.commands.GenerateYoCmd;
import com.welrorel.chat.commands.MessageLoadDisplayResource;
import com.welrorel.chat.commands.MessageReceiveCmd;
import com.welrorel.chat.commands.MessageSend;
import com.welrorel.coredata.MyFacade;

public class ChatFacade {
    public static void registerCommand(){
        MyFacade.get().registerCommand("MESSAGE_PENDING", new MessageSend());
        MyFacade.get().registerCommand("YO_RANDOM_CREATE",new GenerateYoCmd());
        MyFacade.get().registerCommand("MESSAGE_DISPLAY_PREP",new MessageLoadDisplayResource());
        MyFacade.get().registerCommand("MESSAGE_RECEIVE",new MessageReceiveCmd());
    }

    /**
     * 1000 ms × 3600 s × 48 h = 172,800,000 ms, which still fits in int before widening.
     * ChatVM.shouldShowEmoBubble compares elapsed time against it.
     */
    public static final long EMO_TIPS_SHOW_MIN_INTERVAL = 1000 * 3600 * 48;  //  两天
}
