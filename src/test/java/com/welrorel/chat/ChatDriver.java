package com.welrorel.chat;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.UpdateUserInfoReq;
import com.welrorel.thrift.Msg;

import java.util.ArrayList;
import java.util.List;

import standin.AccessHandler;
import standin.HttpStandIn;
import standin.StandIns;

/** Chat-area test steps: a signed-in app with its push service and a friend, the chat screen. */
public final class ChatDriver {
    private ChatDriver() {
    }

    /** Another user with a photo (uploaded to the HTTP stand-in as the phone's app would). */
    public static LoginAns friend(AccessHandler server, String phone, String nickname) throws Exception {
        LoginAns login = AppDriver.otherUser(server, phone, nickname, Gender.FEMALE);
        String avatar = "avatar/" + login.getUid() + "_0";
        HttpStandIn.images.put(avatar, jpeg(0x3366cc));
        server.UpdateUserInfo(new UpdateUserInfoReq(login.getUid(), login.getToken()).setAvatar(avatar));
        return login;
    }

    /** A small JPEG of one colour. */
    public static byte[] jpeg(int rgb) throws Exception {
        // Built with AWT and ImageIO, which run on the test JVM, rather than with Android's
        // Bitmap.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(32, 32, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) image.setRGB(x, y, rgb);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Signs in as Tom (app in the foreground, push connected) and befriends the other user. */
    public static Activity signedInWithFriend(AccessHandler server, String phone, LoginAns friend) throws Exception {
        Activity home = AppDriver.signIn(server, phone, "Tom", Gender.MALE);
        AppDriver.appState(true, true);
        AppDriver.startServices();
        String me = PlayerProxy.get().getUID();
        // Messages sent before the push link is up would not reach the app, so this waits for it.
        AppDriver.idleUntil(() -> StandIns.push().isConnected(me), 10000);
        // Needs the signed-in uid, so it comes after sign-in.
        if (friend != null) server.befriend(me, friend.getUid());
        return home;
    }

    /** Friend tab, then a tap on the friend's row (once it shows the texts): the chat screen. */
    public static Activity openChat(Activity home, String name, String... texts) throws Exception {
        // A touch tap, since the swipe row's front acts on touches rather than on performClick.
        tap(friendRow(home, name, texts).findViewById(R.id.friend_list_swipe_front));
        Activity chat = AppDriver.follow(5000);
        Thread.sleep(350); // xUtils drops a click within 300 ms of the one before
        return chat;
    }

    /** Friend tab (which fetches the friends): the friend's row once it shows the texts. */
    public static View friendRow(Activity home, String name, String... texts) {
        AppDriver.click(home.findViewById(R.id.home_tab_friend));
        ListView list = home.findViewById(R.id.friend_list_view);
        View[] row = new View[1];
        // With no texts given, only the name has to show.
        AppDriver.idleUntil(() -> (row[0] = rowWith(list, name)) != null
                && AppDriver.visibleTexts(row[0]).containsAll(java.util.Arrays.asList(texts)), 10000);
        return row[0];
    }

    /** A finger's tap (views that act on touches rather than on performClick). */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Up follows down after 50 ms at (5,5) inside the view: a tap, well short of a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** A long press (800 ms) on a swipe row's front, which opens the row's buttons. */
    public static void longPress(View front) {
        long t = SystemClock.uptimeMillis();
        front.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Keeps the finger down while the looper runs, so the long-press timer can fire before the
        // up.
        AppDriver.idle(800);
        front.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 5, 5, 0));
        // Gives the row's buttons time to open.
        AppDriver.idle(500);
    }

    /** The other user (a raw device) sends a text message, as its app's MessageSender would. */
    public static void sendText(AccessHandler server, LoginAns from, String to, String text) throws Exception {
        // Same payload shape the app uses for a text message: type 0 and the content.
        String payload = new org.json.JSONObject().put("type", 0).put("content", text).toString();
        server.SendMsg(new com.welrorel.thrift.SendMsgReq(from.getUid(), from.getToken(), to, payload, text, MType.MSG_CHAT, false));
    }

    /** Clicks the shown view of the latest dialog whose text is the given one. */
    public static void clickInDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        View view = withText(dialog.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no \"" + text + "\" in the dialog");
        AppDriver.click(view);
    }

    private static View withText(View view, String text) {
        // Hidden views and everything under them are skipped; the first match depth-first wins.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The shown row of a list that holds the text, or null. */
    public static View rowWith(ListView list, String text) {
        // Only rows the list has laid out are searched; a row scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.visibleTexts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** The chat's messages as its list adapter holds them. */
    public static List<MessageHistoryEntity> items(Activity chat) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.chat_list_message)).getAdapter();
        List<MessageHistoryEntity> list = new ArrayList<>();
        // A missing adapter gives an empty list; items of other types are skipped.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof MessageHistoryEntity) list.add((MessageHistoryEntity) item);
        }
        return list;
    }

    /**
     * The type of the chat's last message, or -1 when there is none.
     */
    public static int lastItemType(Activity chat) {
        List<MessageHistoryEntity> list = items(chat);
        return list.isEmpty() ? -1 : list.get(list.size() - 1).getType();
    }

    /** Waits for a message of the type to reach the other user's push queue (a raw device). */
    public static Msg nextPush(String uid, MType type, long timeoutMs) {
        Msg[] found = new Msg[1];
        // Taken messages are kept across polls and not handed back, so one taken in an earlier
        // poll still counts; the last match wins.
        List<Msg> seen = new ArrayList<>();
        AppDriver.idleUntil(() -> {
            seen.addAll(StandIns.push().takePending(uid));
            for (Msg m : seen) if (m.getType() == type) found[0] = m;
            return found[0] != null;
        }, timeoutMs);
        return found[0];
    }
}
