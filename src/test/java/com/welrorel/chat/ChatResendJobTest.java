/*
 * Checks that a chat message which fails to send can be resent. Server access is stopped, a text
 * is sent, and the test waits for its stored send flag to become kFAILURE and for the row's
 * failure mark to show. Access is then restarted, the mark is clicked and the resend entry chosen.
 * The test checks that the pushed message carries the same content and is_retry, that the flag
 * becomes kSUCCESS, and that the mark is hidden.
 */
package com.welrorel.chat;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatResendJobTest {
    @Test
    public void resendFailedMessage() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = ChatDriver.friend(server, "13800000341", "Lily");
        Activity home = ChatDriver.signedInWithFriend(server, "13800000340", lily);
        Activity chat = ChatDriver.openChat(home, "Lily");

        // Access is stopped before the text is typed, so the first send has no server to reach.
        StandIns.stopAccess();
        EditText input = chat.findViewById(R.id.chat_edit_input);
        input.setText("再发一次");
        AppDriver.click(chat.findViewById(R.id.chat_btn_send));
        // getSendFlags returns an int, so it is compared with the enum's ordinal; this waits up to
        // 20 s for the failure.
        AppDriver.idleUntil(() -> ChatDriver.items(chat).stream().anyMatch(e -> "再发一次".equals(e.getMessage())
                && e.getSendFlags() == MessageDataProxy.SendFlags.kFAILURE.ordinal()), 20000);
        ListView list = chat.findViewById(R.id.chat_list_message);
        View failure = ChatDriver.rowWith(list, "再发一次").findViewById(R.id.chat_msg_local_text_failure);
        assertEquals(View.VISIBLE, failure.getVisibility());

        // Access must be back before the resend, or the retry would fail as well.
        StandIns.start();
        AppDriver.click(failure);
        ChatDriver.clickInDialog(chat.getString(R.string.chat_msg_resend));
        Msg msg = ChatDriver.nextPush(lily.getUid(), MType.MSG_CHAT, 10000);
        assertEquals("再发一次", new JSONObject(msg.getPayload()).getString("content"));
        // is_retry is the flag that tells the resent message apart from a first send.
        assertTrue(msg.isIs_retry());
        AppDriver.idleUntil(() -> ChatDriver.items(chat).stream().anyMatch(e -> "再发一次".equals(e.getMessage())
                && e.getSendFlags() == MessageDataProxy.SendFlags.kSUCCESS.ordinal()), 5000);
        assertNotEquals(View.VISIBLE, ChatDriver.rowWith(list, "再发一次").findViewById(R.id.chat_msg_local_text_failure).getVisibility());
    }
}
