/*
 * Sends a picture from the chat's album strip and receives one from the friend. The test seeds the
 * album, opens the chat, finds the strip by walking the view tree with strip, selects the first
 * picture and clicks its send button. It then checks the pushed payload and the upload that
 * HttpStandIn.images holds under the payload's content key. For the other direction, it stores a
 * JPEG under a key and has the server relay Lily's picture message. It waits until remotePicture
 * finds a bubble sized to a third of the screen and the small cache file exists, then compares
 * bytes.
 */
package com.welrorel.chat;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrorel.album.Pictures;
import com.welrorel.home.model.ImageStorageProxy;
import com.melnedor.DeviceHelper;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.SendMsgReq;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;
import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatPhotoJobTest {
    @Test
    public void sendAndReceivePhoto() throws Exception {
        AccessHandler server = AppDriver.standIns();
        // The picture is dated with the current time in seconds since the epoch.
        Pictures.add("meadow.jpg", Pictures.landscape(), System.currentTimeMillis() / 1000);
        LoginAns lily = ChatDriver.friend(server, "13800000381", "Lily");
        Activity home = ChatDriver.signedInWithFriend(server, "13800000380", lily);
        String me = PlayerProxy.get().getUID();
        Activity chat = ChatDriver.openChat(home, "Lily");

        // the bottom album strip: pick the picture, then its send button
        ChatDriver.tap(chat.findViewById(R.id.chat_btn_album));
        // A one-slot array carries the found view out of the lambda, whose captured locals must be
        // effectively final.
        AdapterView<?>[] strip = new AdapterView[1];
        // The tree is searched again on each poll, because the strip appears only after the album
        // button is tapped and must also have laid out at least one item.
        AppDriver.idleUntil(() -> (strip[0] = strip(chat.getWindow().getDecorView())) != null && strip[0].getChildCount() > 0, 10000);
        // The first click selects the item, and only then is the send button inside that same item
        // view clicked.
        strip[0].performItemClick(strip[0].getChildAt(0), 0, 0);
        AppDriver.idle(200);
        AppDriver.click(strip[0].getChildAt(0).findViewById(R.id.album_item_img_send));
        JSONObject sent = new JSONObject(ChatDriver.nextPush(lily.getUid(), MType.MSG_CHAT, 15000).getPayload());
        assertEquals(MessageDataProxy.MsgContentType.kPICTURE.code, sent.getInt("type"));
        // The payload's content is the key under which the upload was stored, so a missing or
        // empty entry means no upload.
        byte[] uploaded = HttpStandIn.images.get(sent.getString("content"));
        assertTrue(uploaded != null && uploaded.length > 0);

        // Lily's photo: uploaded by her phone, sent as a picture message; the bubble loads it
        String key = "chat/" + lily.getUid() + "_photo";
        HttpStandIn.images.put(key, ChatDriver.jpeg(0x00aa55));
        server.SendMsg(new SendMsgReq(lily.getUid(), lily.getToken(), me,
                new JSONObject().put("type", 2).put("content", key).toString(), "pict", MType.MSG_CHAT, false));
        ListView list = chat.findViewById(R.id.chat_list_message);
        java.io.File small = ImageStorageProxy.get().getFile(key, ImageStorageProxy.ImageSize.SMALL);
        // For example, a width of 1080 px gives 360; the max keeps a zero width from giving a side
        // of 0.
        int side = Math.max(1, DeviceHelper.SCREEN_WIDTH_PIXELS / 3);
        AppDriver.idleUntil(() -> {
            View row = remotePicture(list);
            // the bubble shows the downloaded picture (square, a third of the screen) instead of the placeholder
            return row != null && small.exists()
                    && row.findViewById(R.id.chat_remote_picture_content).getLayoutParams().width == side;
        }, 15000);
        // The cached small file holds exactly the bytes served for the key, so the picture was
        // saved unchanged.
        assertArrayEquals(HttpStandIn.images.get(key), java.nio.file.Files.readAllBytes(small.toPath()));
    }

    /**
     * The search is depth-first in child order and returns the first match. A view that is not
     * VISIBLE ends the search below it, and a match is found by its simple class name.
     */
    private static AdapterView<?> strip(View view) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof AdapterView && view.getClass().getSimpleName().equals("HorizontalListView")) return (AdapterView<?>) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = strip(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only the rows attached to the list are searched; rows whose layout lacks the remote picture
     * id give null from findViewById and are skipped.
     */
    private static View remotePicture(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.chat_remote_picture_content) != null) return list.getChildAt(i);
        }
        return null;
    }
}
