/*
 * Exercises a text chat with a friend from both sides. A message that arrives while the chat is
 * closed counts as unread, and opening the chat clears the count. A typing notice from Lily adds a
 * typing item at the end of the list. Text typed and sent is pushed to Lily with the player's uid
 * and content, and its stored flag turns to kSUCCESS with the progress mark hidden. A message that
 * arrives while the chat is open shows up and leaves the unread count at 0.
 */
package com.welrorel.chat;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.TypingReq;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatTextJobTest {
    @Test
    public void openChatAndSendText() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = ChatDriver.friend(server, "13800000301", "Lily");
        Activity home = ChatDriver.signedInWithFriend(server, "13800000300", lily);
        String me = PlayerProxy.get().getUID();

        // received while the chat is closed: unread on the friend list, read once the chat opens
        ChatDriver.sendText(server, lily, me, "你好 Tom");
        Activity chat = ChatDriver.openChat(home, "Lily", "1");
        assertTrue(chat instanceof ChatActivity);
        assertTrue(AppDriver.visibleTexts(chat).contains("你好 Tom"));
        // Opening the chat must have marked Lily's messages read, so her unread count is 0.
        assertEquals(0, MessageDataProxy.get().getUnreadMessage(lily.getUid()));

        server.Typing(new TypingReq(lily.getUid(), lily.getToken(), me, false));
        // The last list item's type becomes the typing code once the notice arrives; the wait is
        // up to 5 s.
        AppDriver.idleUntil(() -> ChatDriver.lastItemType(chat) == MessageDataProxy.MsgContentType.kTYPING.code, 5000);

        EditText input = chat.findViewById(R.id.chat_edit_input);
        input.requestFocus();
        input.setText("晚上好 Lily");
        AppDriver.click(chat.findViewById(R.id.chat_btn_send));
        Msg sent = ChatDriver.nextPush(lily.getUid(), MType.MSG_CHAT, 10000);
        assertEquals(me, sent.getFrom_uid());
        // The payload is JSON, and its content field carries the typed text unchanged.
        assertEquals("晚上好 Lily", new JSONObject(sent.getPayload()).getString("content"));
        // delivered: the stored state is SUCCESS and the bubble's progress mark is gone
        AppDriver.idleUntil(() -> ChatDriver.items(chat).stream().anyMatch(e -> "晚上好 Lily".equals(e.getMessage())
                && e.getSendFlags() == MessageDataProxy.SendFlags.kSUCCESS.ordinal()), 5000);
        View bubble = ChatDriver.rowWith(chat.findViewById(R.id.chat_list_message), "晚上好 Lily");
        assertNotEquals(View.VISIBLE, bubble.findViewById(R.id.chat_msg_local_text_progress).getVisibility());

        // received in the open chat: shown and read
        ChatDriver.sendText(server, lily, me, "明天见");
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(chat).contains("明天见"), 10000);
        // Because the chat is open, the new message is read at once and the count stays 0.
        assertEquals(0, MessageDataProxy.get().getUnreadMessage(lily.getUid()));
    }
}
