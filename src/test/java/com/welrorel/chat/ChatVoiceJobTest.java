package com.welrorel.chat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.chat.fragments.ChatBottomRecordFragment;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.SendVoiceMsgReq;
import com.welrorel.thrift.VoiceMsgFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import standin.AccessHandler;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ChatVoiceJobTest {
    /**
     * The inflated bubble is held only by a WeakReference, so it can be collected once nothing
     * else refers to it.
     */
    @Test
    public void sendAndPlayVoiceMessage() throws Exception {
        // a voice bubble whose screen is gone is not kept alive by the bubbles' shared ticker
        WeakReference<View> bubble = new WeakReference<>(LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.chat_msg_remote_voice, null));
        // The loop calls System.gc() up to 50 times with 20 ms pauses, about 1 s, because a single
        // gc call does not guarantee collection.
        for (int i = 0; i < 50 && bubble.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(bubble.get());

        // Recording needs RECORD_AUDIO, which is granted on the Robolectric application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = ChatDriver.friend(server, "13800000391", "Lily");
        Activity home = ChatDriver.signedInWithFriend(server, "13800000390", lily);
        String me = PlayerProxy.get().getUID();
        Activity chat = ChatDriver.openChat(home, "Lily");

        // a press under a second and a press dragged off the button send nothing; then hold about 1.5 s, release on it
        record(chat, 500, 5);
        record(chat, 1500, -50);
        record(chat, 1500, 5);
        List<Msg> pushed = new ArrayList<>();
        // Each poll drains Lily's pending pushes into the list and stops at the first voice
        // message, waiting up to 15 s.
        AppDriver.idleUntil(() -> {
            pushed.addAll(StandIns.push().takePending(lily.getUid()));
            return pushed.stream().anyMatch(m -> m.getType() == MType.MSG_VOICE_MSG);
        }, 15000);
        // The extra second followed by a final drain catches any late push from the two earlier
        // presses. Without it, the single-message assertion could pass too early.
        AppDriver.idle(1000);
        pushed.addAll(StandIns.push().takePending(lily.getUid()));
        pushed.removeIf(m -> m.getType() != MType.MSG_VOICE_MSG);
        assertEquals(1, pushed.size());
        Msg sent = pushed.get(0);
        byte[] clip = sent.getBinary_payload();
        // The payload starts with four ASCII bytes, followed by a big-endian int of the clip
        // length in milliseconds; ByteBuffer is big-endian by default.
        assertEquals("iSAC", new String(clip, 0, 4, "US-ASCII"));
        int ms = ByteBuffer.wrap(clip, 4, 4).getInt();
        assertTrue(ms >= 1500 && ms < 5000);

        // Lily's 2-second clip shows as a remote voice bubble and plays to its end
        ByteBuffer lilyClip = ByteBuffer.allocate(8 + 2000 / 30).put("iSAC".getBytes("US-ASCII")).putInt(2000);
        // The puts left the position at 8. Rewinding makes the whole buffer readable from byte 0
        // when it is sent.
        lilyClip.rewind();
        server.SendVoiceMsg(new SendVoiceMsgReq(lily.getUid(), lily.getToken(), me, lilyClip, VoiceMsgFormat.ISAC, false));
        ListView list = chat.findViewById(R.id.chat_list_message);
        View[] row = new View[1];
        AppDriver.idleUntil(() -> (row[0] = remoteVoice(list)) != null, 10000);
        TextView time = row[0].findViewById(R.id.chat_msg_remote_voice_msg_time);
        View play = row[0].findViewById(R.id.chat_msg_remote_voice_msg_play);
        View stop = row[0].findViewById(R.id.chat_msg_remote_voice_msg_stop);
        // 2000 ms shows as "0:02". During playback the label counts down to "0:01", and the stop
        // view is swapped back for play when the clip ends.
        assertEquals("0:02", time.getText().toString());
        AppDriver.click(play);
        assertEquals(View.VISIBLE, stop.getVisibility());
        AppDriver.idleUntil(() -> "0:01".contentEquals(time.getText()), 3000);
        AppDriver.idleUntil(() -> play.getVisibility() == View.VISIBLE && stop.getVisibility() != View.VISIBLE, 5000);
        // The newest chat item is Lily's clip, and after it has played its play flags read 1.
        assertEquals(1, ChatDriver.items(chat).get(ChatDriver.items(chat).size() - 1).getPlayFlags());

        // the same to the admin goes out at once as SendVoiceMsgToAdmin
        chat.finish();
        Activity admin = ChatDriver.openChat(home, home.getString(R.string.xiao_a_name));
        record(admin, 1500, 5);
        AppDriver.idleUntil(() -> !server.adminMessages().isEmpty(), 10000);
        Msg asked = server.adminMessages().get(0);
        assertEquals(MType.MSG_VOICE_MSG, asked.getType());
        assertEquals("iSAC", new String(asked.getBinary_payload(), 0, 4, "US-ASCII"));

        // one that fails goes out when it is resent
        StandIns.stopAccess();
        record(admin, 1500, 5);
        ListView adminList = admin.findViewById(R.id.chat_list_message);
        View[] failure = new View[1];
        AppDriver.idleUntil(() -> (failure[0] = failedVoice(adminList)) != null, 20000);
        StandIns.start();
        AppDriver.click(failure[0]);
        ChatDriver.clickInDialog(admin.getString(R.string.chat_msg_resend));
        AppDriver.idleUntil(() -> server.adminMessages().size() == 2, 10000);
    }

    /**
     * This returns the first visible failure view among the list's current child views, or null if
     * there is none.
     */
    private static View failedVoice(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View failure = list.getChildAt(i).findViewById(R.id.chat_msg_local_voice_failure);
            if (failure != null && failure.getVisibility() == View.VISIBLE) return failure;
        }
        return null;
    }

    /**
     * The hold is a real Thread.sleep rather than a clock advance. The down event is at (5, 5),
     * and the up event is stamped ms later at upX, so a negative upX releases left of the button.
     */
    private static void record(Activity chat, long ms, float upX) throws Exception {
        ChatDriver.tap(chat.findViewById(R.id.chat_btn_record));
        // The 500 ms idle lets the record panel appear before its button is looked up.
        AppDriver.idle(500);
        View button = recordButton(chat);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(ms);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, upX, 5, 0));
    }

    /**
     * The button is the first child of the ChatBottomRecordFragment's root view. If no such
     * fragment is attached, the test fails with an AssertionError.
     */
    private static View recordButton(Activity chat) {
        for (Fragment f : ((FragmentActivity) chat).getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatBottomRecordFragment) return ((ViewGroup) f.getView()).getChildAt(0);
        }
        throw new AssertionError("no record panel");
    }

    /**
     * This returns the first child row that contains a remote voice line view, or null.
     */
    private static View remoteVoice(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.chat_msg_remote_voice_msg_line) != null) return list.getChildAt(i);
        }
        return null;
    }
}
