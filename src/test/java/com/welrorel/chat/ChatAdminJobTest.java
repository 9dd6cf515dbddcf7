/*
 * Signs in, opens the chat with the admin, sends the same question twice and checks that both
 * reach the server. The admin then sends HTML, which must show as styled text. Last, the coin
 * screen's contact button must open the same chat with both questions still in it.
 */
package com.welrorel.chat;

import static org.junit.Assert.*;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.giftshop.activities.CoinRechargeActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.AdminMsgType;
import com.welrorel.thrift.Msg;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatAdminJobTest {
    @Test
    public void chatWithAdmin() throws Exception {
        AccessHandler server = AppDriver.standIns();
        // No friend is passed; the admin chat is opened by the admin's name from the friend list.
        Activity home = ChatDriver.signedInWithFriend(server, "13800000360", null);
        String me = PlayerProxy.get().getUID();
        String admin = home.getString(R.string.xiao_a_name);
        Activity chat = ChatDriver.openChat(home, admin);
        assertTrue(AppDriver.visibleTexts(chat).contains(admin));

        EditText input = chat.findViewById(R.id.chat_edit_input);
        input.setText("怎么充值？");
        AppDriver.click(chat.findViewById(R.id.chat_btn_send));
        AppDriver.idleUntil(() -> !server.adminMessages().isEmpty(), 10000);
        Msg asked = server.adminMessages().get(0);
        assertEquals(me, asked.getFrom_uid());
        // The question goes out as JSON whose content field holds the typed text.
        assertEquals("怎么充值？", new JSONObject(asked.getPayload()).getString("content"));
        // the same question again is a second message of its own
        input.setText("怎么充值？");
        AppDriver.click(chat.findViewById(R.id.chat_btn_send));
        AppDriver.idleUntil(() -> server.adminMessages().size() == 2, 10000);

        String html = "<p>请看 <del>旧价</del> 新价</p>";
        // The admin message carries HTML in the same JSON shape the app sends.
        server.sendAdminMsg(me, AdminMsgType.MSG_ADMIN_CHAT, new JSONObject().put("type", 0).put("content", html).toString());
        ListView list = chat.findViewById(R.id.chat_list_message);
        // The shown text drops the tags, so the row is found by the plain words.
        AppDriver.idleUntil(() -> ChatDriver.rowWith(list, "请看 旧价 新价") != null, 10000);
        TextView text = ChatDriver.rowWith(list, "请看 旧价 新价").findViewById(R.id.chat_remote_text_content);
        Spanned shown = (Spanned) text.getText();
        StrikethroughSpan[] del = shown.getSpans(0, shown.length(), StrikethroughSpan.class);
        // The del element becomes a strikethrough span covering exactly 旧价.
        assertEquals("旧价", shown.subSequence(shown.getSpanStart(del[0]), shown.getSpanEnd(del[0])).toString());

        // the coin screen's contact button opens the same chat
        chat.finish();
        CoinRechargeActivity coins = Robolectric.buildActivity(CoinRechargeActivity.class).setup().get();
        AppDriver.click(coins.findViewById(R.id.rose_buy_contact_admin));
        Activity again = AppDriver.follow(5000);
        assertTrue(again instanceof ChatActivity);
        // Two copies of the question, one per send, show that the reopened chat keeps the earlier
        // history.
        AppDriver.idleUntil(() -> java.util.Collections.frequency(AppDriver.visibleTexts(again), "怎么充值？") == 2, 5000);
    }
}
