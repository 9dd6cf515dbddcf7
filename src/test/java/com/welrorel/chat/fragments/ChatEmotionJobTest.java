package com.welrorel.chat.fragments;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.github.lorronix.apngview.assist.MyApngHelper;
import com.welrorel.chat.ChatDriver;
import com.welrorel.chat.emotion.EmotionItem;
import com.welrorel.chat.emotion.EmotionManageActivity;
import com.welrorel.chat.emotion.EmotionManageDetailActivity;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.SendMsgReq;
import com.welrorel.ui.FSListView.FSListView;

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
        // The grid may not exist or be filled right after the tap, so each poll searches again and
        // requires at least one cell.
        AppDriver.idleUntil(() -> (grid[0] = grid(chat.getWindow().getDecorView())) != null && grid[0].getChildCount() > 0, 10000);
        View cell = grid[0].getChildAt(0);
        // The sticker image view's tag carries the EmotionItem, whose package name and key the
        // pushed message must match.
        EmotionItem item = (EmotionItem) cell.findViewById(R.id.session_emotion_item_img).getTag();
        ChatDriver.tap(cell.findViewById(R.id.emotion_item_background));
        // The push is waited for up to 15 s. Its payload is a JSON object whose content is a
        // second JSON string.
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
        // This is the file the sticker's APNG is expected at. Its length stays 0 until the file
        // has been fetched and written.
        File apng = MyApngHelper.getInstance().getApngFile("afs_c_cat_apng", "cat_wave");
        android.widget.ListView list = chat.findViewById(R.id.chat_list_message);
        // The chat holds two items, the sticker just sent and Lily's.
        AppDriver.idleUntil(() -> ChatDriver.items(chat).size() == 2, 10000);
        // Selecting the last position brings Lily's row into the list's children, which is the
        // only place remoteSticker looks.
        list.setSelection(list.getCount() - 1);
        AppDriver.idleUntil(() -> apng.length() > 0 && remoteSticker(list) != null, 15000);

        // the emotion manager: the dog package comes from the stand-in's emoticon files, shows under
        // "mine" and adds its page to the chat's emotions; a long press and delete removes it again
        int pages = EmotionDataProxy.get().getEmotionPageCount(true);
        EventDriver.click(chat.getWindow().getDecorView(), "表情管理");
        Activity manage = AppDriver.follow(5000);
        assertTrue(manage instanceof EmotionManageActivity);
        ViewGroup root = (ViewGroup) manage.findViewById(android.R.id.content);
        // In the manager's layout, child 1 of the content's first view is the list of all packages
        // and child 3 is the "mine" list.
        ListView all = (ListView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        FSListView mine = (FSListView) ((ViewGroup) root.getChildAt(0)).getChildAt(3);
        // the dog comes last in both lists
        AppDriver.idleUntil(() -> {
            all.setSelection(all.getCount() - 1);
            return ChatDriver.rowWith(all, "小狗") != null;
        }, 5000);
        assertNull(ChatDriver.rowWith(mine, "小狗"));
        AppDriver.click(ChatDriver.rowWith(all, "小狗").findViewById(R.id.emotion_manager_item_all_button));
        AppDriver.idleUntil(() -> {
            mine.setSelection(mine.getCount() - 1);
            return ChatDriver.rowWith(mine, "小狗") != null;
        }, 15000);
        assertTrue(MyApngHelper.getInstance().getApngFile("afs_d_dog_apng", "dog_bye").length() > 0);
        assertEquals(pages + 1, EmotionDataProxy.get().getEmotionPageCount(true));

        AppDriver.click(ChatDriver.rowWith(all, "小狗"));
        Activity detail = AppDriver.follow(5000);
        assertTrue(detail instanceof EmotionManageDetailActivity);
        assertTrue(AppDriver.visibleTexts(detail).containsAll(java.util.Arrays.asList("小狗", "替你说话的小狗")));

        View front = ChatDriver.rowWith(mine, "小狗").findViewById(R.id.emotion_manager_item_mine_front);
        // The long press on the row's front view comes before the delete view in the same row is
        // clicked.
        ChatDriver.longPress(front);
        AppDriver.click(ChatDriver.rowWith(mine, "小狗").findViewById(R.id.emotion_manager_item_mine_delete));
        AppDriver.idleUntil(() -> ChatDriver.rowWith(mine, "小狗") == null, 5000);
        assertEquals(pages, EmotionDataProxy.get().getEmotionPageCount(true));

        // a sticker whose asset is missing leaves nothing under the finished copy's name
        assertFalse(MyApngHelper.getInstance().copyApngToDisk("afs_c_cat_apng", "emotions/none.apng", "none").exists());
    }

    /**
     * This returns the first remote sticker content view among the current rows, or null.
     */
    private static View remoteSticker(android.widget.ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = list.getChildAt(i).findViewById(R.id.chat_remote_emo_content);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The search is depth-first and stops at the first match. Any view that is not visible or not
     * shown is skipped with its whole subtree.
     */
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
