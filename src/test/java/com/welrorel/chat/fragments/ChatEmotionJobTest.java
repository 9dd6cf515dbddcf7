package com.welrorel.chat.fragments;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.github.lorronix.apngview.assist.MyApngHelper;
import com.welrorel.chat.ChatDriver;
import com.welrorel.chat.emotion.EmotionItem;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.SendMsgReq;

import org.json.JSONObject;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatEmotionJobTest {
    @Test
    public void sendSticker() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = ChatDriver.friend(server, "13800000411", "Lily");
        Activity chat = ChatDriver.openChat(ChatDriver.signedInWithFriend(server, "13800000410", lily), "Lily");

        ChatDriver.tap(chat.findViewById(R.id.chat_btn_emo));
        GridView[] grid = new GridView[1];
        AppDriver.idleUntil(() -> (grid[0] = grid(chat.getWindow().getDecorView())) != null && grid[0].getChildCount() > 0, 10000);
        View cell = grid[0].getChildAt(0);
        EmotionItem item = (EmotionItem) cell.findViewById(R.id.session_emotion_item_img).getTag();
        ChatDriver.tap(cell.findViewById(R.id.emotion_item_background));
        JSONObject sent = new JSONObject(ChatDriver.nextPush(lily.getUid(), MType.MSG_CHAT, 15000).getPayload());
        assertEquals(MessageDataProxy.MsgContentType.kEMOTION.code, sent.getInt("type"));
        JSONObject sticker = new JSONObject(sent.getString("content"));
        assertEquals(item.packageName, sticker.getString("package"));
        assertEquals(item.key, sticker.getString("key"));

        // Lily's sticker from a server package (emoticons.json): the bubble fetches it from the emoticon files
        String cat = new JSONObject().put("package", "afs_c_cat_apng").put("key", "cat_wave").put("type", "apng")
                .put("name", "表情").put("name_zh", "你好").toString();
        server.SendMsg(new SendMsgReq(lily.getUid(), lily.getToken(), PlayerProxy.get().getUID(),
                new JSONObject().put("type", MessageDataProxy.MsgContentType.kEMOTION.code).put("content", cat).toString(),
                "表情", MType.MSG_CHAT, false));
        File apng = MyApngHelper.getInstance().getApngFile("afs_c_cat_apng", "cat_wave");
        android.widget.ListView list = chat.findViewById(R.id.chat_list_message);
        AppDriver.idleUntil(() -> ChatDriver.items(chat).size() == 2, 10000);
        list.setSelection(list.getCount() - 1);
        AppDriver.idleUntil(() -> apng.length() > 0 && remoteSticker(list) != null, 15000);
    }

    private static View remoteSticker(android.widget.ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(R.id.chat_remote_emo_content);
            if (found != null) return found;
        }
        return null;
    }

    private static GridView grid(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.isShown()) return null;
        if (view instanceof GridView) return (GridView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = grid(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
