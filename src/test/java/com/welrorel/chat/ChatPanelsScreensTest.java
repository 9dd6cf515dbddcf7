/*
 * Opens a chat with a friend and taps each bottom-bar button in turn, checking that the shared
 * pager shows and turns to that button's page. At the end, all three panel fragments must be
 * shown.
 */
package com.welrorel.chat;

import static com.welrorel.host.Screens.assertFragmentsShown;
import static com.welrorel.host.Screens.assertShown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.welrorel.chat.fragments.ChatBottomAlbumFragment;
import com.welrorel.chat.fragments.ChatBottomEmotionFragment;
import com.welrorel.chat.fragments.ChatBottomRecordFragment;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

/** The chat's bottom panels (voice, album, emotions), opened by their buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatPanelsScreensTest {
    @Test
    public void bottomPanelsShow() throws Exception {
        // Granted up front so no panel stops on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = ChatDriver.friend(server, "13900001601", "Lily");
        Activity chat = ChatDriver.openChat(ChatDriver.signedInWithFriend(server, "13900001600", lily), "Lily");
        ViewPager pager = chat.findViewById(R.id.chat_bottom_pager);
        // Order matters: the button at index i must bring up pager page i.
        int[] buttons = {R.id.chat_btn_record, R.id.chat_btn_album, R.id.chat_btn_emo};
        for (int i = 0; i < buttons.length; i++) {
            // Sent as touch events rather than a click, matching how these buttons react.
            ChatDriver.tap(chat.findViewById(buttons[i]));
            // Gives the pager 500 ms to open and settle on the page.
            AppDriver.idle(500);
            assertShown(pager);
            assertEquals(i, pager.getCurrentItem());
        }
        // All three panel fragments must be shown in the chat.
        assertFragmentsShown(chat, ChatBottomRecordFragment.class, ChatBottomAlbumFragment.class, ChatBottomEmotionFragment.class);
    }
}
