/*
 * Checks the three actions a chat offers for a phone number inside a friend's message: dial, text
 * message and add as a new contact. Each round calls tapNumber, which clicks the number's link,
 * runs PhoneNumberOperationActivity while the chat is paused, and then resumes the chat so its
 * action sheet appears. The test then picks an entry with ChatDriver.clickInDialog and reads the
 * intent the app started from the shadow application's queue of started intents. The rounds share
 * one chat and one message.
 */
package com.welrorel.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welrorel.home.activities.PhoneNumberOperationActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatPhoneNumberJobTest {
    /**
     * The message text and tapNumber's row lookup both append NUMBER to the same prefix, so the
     * two must stay in step.
     */
    private static final String NUMBER = "13812345678";

    @Test
    public void actOnPhoneNumberInMessage() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = ChatDriver.friend(server, "13800000351", "Lily");
        Activity home = ChatDriver.signedInWithFriend(server, "13800000350", lily);
        ChatDriver.sendText(server, lily, PlayerProxy.get().getUID(), "我的电话 " + NUMBER);
        Activity chat = ChatDriver.openChat(home, "Lily", "我的电话 " + NUMBER);

        tapNumber(chat);
        ChatDriver.clickInDialog(chat.getString(R.string.phone_call));
        // getNextStartedActivity takes the oldest intent still queued; tapNumber already took the
        // link's own view intent, so this one is the dial intent.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + NUMBER, call.getDataString());

        Intent sms = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("smsto:" + NUMBER));
        // Robolectric's package manager resolves nothing unless told to, so this registers a
        // handler for the smsto intent before the message entry is chosen.
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(sms, new android.content.pm.ResolveInfo());
        tapNumber(chat);
        ChatDriver.clickInDialog(chat.getString(R.string.phone_message));
        assertEquals("smsto:" + NUMBER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        tapNumber(chat);
        ChatDriver.clickInDialog(chat.getString(R.string.phone_add_contact));
        // Adding a contact opens a second choice, and its "new contact" entry is the one that
        // starts the insert intent checked below.
        ChatDriver.clickInDialog(chat.getString(R.string.phone_add_contact_new));
        Intent contact = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals(NUMBER, contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }

    /** Taps the number's link in the bubble; the link's screen hands it to the chat, which shows the sheet on resume. */
    private static void tapNumber(Activity chat) {
        ListView list = chat.findViewById(R.id.chat_list_message);
        TextView text = ChatDriver.rowWith(list, "我的电话 " + NUMBER).findViewById(R.id.chat_remote_text_content);
        // If the number were not linkified, links would be empty and links[0] would throw before
        // the scheme check.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals("afscnpn:" + NUMBER, links[0].getURL());
        links[0].onClick(text);
        // URLSpan.onClick starts an ACTION_VIEW intent for its URL, and this takes that intent off
        // the queue.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Resolving the intent proves the manifest sends this scheme to
        // PhoneNumberOperationActivity.
        android.content.pm.ResolveInfo target = chat.getPackageManager().resolveActivity(view, 0);
        assertEquals(PhoneNumberOperationActivity.class.getName(), target.activityInfo.name);
        // Robolectric does not run a started activity, so the test builds it here with the same
        // intent, between a pause and a resume of the chat, as a real screen switch would.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(chat);
        Robolectric.buildActivity(PhoneNumberOperationActivity.class, view).setup();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(chat);
        // The 200 ms idle lets posted UI work run so that the sheet is showing before the caller
        // clicks in it.
        AppDriver.idle(200);
    }
}
