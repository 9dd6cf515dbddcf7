/*
 * Sends a Yo to a friend in two ways and checks what is pushed. First the chat's Yo button sends
 * one, and the test checks the payload's type, its "YO" content, a colour of six lowercase hex
 * digits, and a font that names a file under the assets folder yo. Then the chat is closed, the
 * friend's row on the home list is long-pressed, and the row's Yo button must push a second Yo
 * from the player.
 */
package com.welrorel.chat;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatYoJobTest {
    @Test
    public void sendYoFromChatAndFriendList() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = ChatDriver.friend(server, "13800000311", "Lily");
        Activity home = ChatDriver.signedInWithFriend(server, "13800000310", lily);
        String me = PlayerProxy.get().getUID();

        Activity chat = ChatDriver.openChat(home, "Lily");
        ChatDriver.tap(chat.findViewById(R.id.chat_btn_yo));
        JSONObject yo = new JSONObject(ChatDriver.nextPush(lily.getUid(), MType.MSG_YO, 10000).getPayload());
        assertEquals(1, yo.getInt("type"));
        assertEquals("YO", yo.getString("content"));
        assertTrue(yo.getString("color").matches("#[0-9a-f]{6}"));
        // The trailing dot makes a font match only a whole file name: "bold" matches "bold.ttf"
        // but not "bolder.ttf".
        String font = yo.getString("font") + ".";
        assertTrue(java.util.Arrays.stream(chat.getAssets().list("yo")).anyMatch(f -> f.startsWith(font)));
        // Going back returns to the home screen, whose friend list is used next.
        AppDriver.click(chat.findViewById(R.id.chat_btn_back));
        // a long press opens the row's buttons; its Yo button sends another
        ListView list = home.findViewById(R.id.friend_list_view);
        View row = ChatDriver.rowWith(list, "Lily");
        View front = row.findViewById(R.id.friend_list_swipe_front);
        // The long press is made on the row's front layer, and the Yo button is then clicked in
        // the same row view.
        ChatDriver.longPress(front);
        AppDriver.click(row.findViewById(R.id.friend_list_back_btn_yo));
        Msg second = ChatDriver.nextPush(lily.getUid(), MType.MSG_YO, 10000);
        assertEquals(me, second.getFrom_uid());
    }
}
