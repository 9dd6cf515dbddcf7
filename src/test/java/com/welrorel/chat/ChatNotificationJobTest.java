/*
 * Two friends write while the app's second state flag is off, and the test checks the
 * notifications. Lily's two messages share one notification whose text ends with the latest, and
 * Lucy's gets its own. Tapping Lily's goes through MainActivity and home to Lily's chat with both
 * messages.
 */
package com.welrorel.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.home.HomeActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.MainActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatNotificationJobTest {
    @Test
    public void notificationOpensTheChat() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = ChatDriver.friend(server, "13800000371", "Lily");
        LoginAns lucy = ChatDriver.friend(server, "13800000372", "Lucy");
        Activity first = ChatDriver.signedInWithFriend(server, "13800000370", lily);
        // Lucy is befriended after sign-in, so her row is awaited on its own below.
        server.befriend(PlayerProxy.get().getUID(), lucy.getUid());
        ChatDriver.friendRow(first, "Lily");
        ListView friends = first.findViewById(R.id.friend_list_view);
        AppDriver.idleUntil(() -> ChatDriver.rowWith(friends, "Lucy") != null, 10000);
        // From here, incoming messages are expected to surface as notifications.
        AppDriver.appState(true, false);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        ChatDriver.sendText(server, lily, PlayerProxy.get().getUID(), "在吗？");
        // the second message comes later (messages stored in the same millisecond have no order)
        AppDriver.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000);
        ChatDriver.sendText(server, lily, PlayerProxy.get().getUID(), "回我");
        // A one-slot array lets the lambda hand back the list it read.
        List<Notification>[] posted = new List[1];
        // Still one notification after the second message, updated to end with it.
        AppDriver.idleUntil(() -> (posted[0] = shadowOf(nm).getAllNotifications()).size() == 1
                && shadowOf(posted[0].get(0)).getContentText().toString().endsWith("回我"), 10000);
        Notification n = posted[0].get(0);
        assertEquals("Lily", shadowOf(n).getContentTitle().toString());
        // The count matches Lily's two messages.
        assertEquals(2, SettingProxy.get().getShortcutNumber());
        // Lucy writes too: a notification of her own, and Lily's still opens Lily's chat
        ChatDriver.sendText(server, lucy, PlayerProxy.get().getUID(), "我也在");
        // n still refers to Lily's notification, captured before Lucy's arrived.
        AppDriver.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 2, 10000);

        // the tap: MainActivity with "boot", then home, then the chat with Lily
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap's saved intent targets MainActivity, not the chat directly.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Both flags go back on before the launch.
        AppDriver.appState(true, true);
        AppDriver.launch(tap);
        // The longer wait covers the pass through MainActivity before home starts.
        Activity home = AppDriver.follow(15000);
        assertTrue(home instanceof HomeActivity);
        Activity chat = AppDriver.follow(5000);
        assertTrue(chat instanceof ChatActivity);
        // The chat shows Lily's name and both of her messages.
        assertTrue(AppDriver.visibleTexts(chat).containsAll(java.util.Arrays.asList("Lily", "在吗？", "回我")));
    }
}
