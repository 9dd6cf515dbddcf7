/*
 * Covers a friend call started from the chat screen, with the friend's side played through the
 * server. First an audio call is cancelled while it rings, which must push a matching cancel. Then
 * a video call is accepted, the offer is answered, and the connected screen's mute, camera switch
 * and hang-up are each checked. Mute and hang-up are checked by what they push, and the camera
 * switch by the camera status.
 */
package com.welrorel.session.views;

import static org.junit.Assert.*;

import android.app.Activity;

import com.welrorel.chat.ChatActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.session.CallSide;
import com.welrorel.thrift.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelrilia.android.CameraHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

/** Job 1: the app calls a friend from the chat screen; the friend is a raw device. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class FriendCallJobTest {
    @Test
    public void callFriendCancelThenTalkAndHangUp() throws Exception {
        // Every user, friendship and fan-side reply below goes through this server handler.
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = AppDriver.otherUser(server, "13900011002", "Lily", Gender.FEMALE);
        // The account is made first only to learn its uid for the friendship; the app signs in
        // with the same phone below.
        String me = AppDriver.otherUser(server, "13900011001", "Tom", Gender.MALE).getUid();
        server.befriend(me, lily.getUid());
        CallSide.signInOnline(server, "13900011001", "Tom", Gender.MALE);
        // The friend must be loaded locally before it can be selected.
        AppDriver.idleUntil(() -> PeopleAccessor.get().find(lily.getUid()) != null, 10000);
        // The friend is selected before ChatActivity is built, and the buttons below are on that
        // screen.
        PeopleAccessor.get().selectFriend(PeopleAccessor.get().find(lily.getUid()));
        // `setup()` takes the activity through create, start and resume, so its buttons are ready
        // to click.
        Activity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        CallSide other = new CallSide(lily.getUid());

        // an audio call, cancelled before Lily answers
        AppDriver.click(chat.findViewById(R.id.chat_btn_action_audio_chat));
        Activity ringing = AppDriver.follow(5000);
        // The audio button must push a MSG_CALL with the video flag off.
        Msg audio = other.await(MType.MSG_CALL, 10000);
        assertFalse(audio.isIs_video_call());
        assertTrue(AppDriver.visibleTexts(ringing).contains("Lily"));
        AppDriver.click(ringing.findViewById(R.id.call_audio_cancel));
        // The cancel must carry the same session id as the call it ends.
        assertEquals(audio.getSession_id(), other.await(MType.MSG_CANCEL_CALL, 5000).getSession_id());
        AppDriver.idleUntil(ringing::isFinishing, 5000);

        // a video call: Lily accepts and answers the engine's offer, then the app mutes, switches camera, hangs up
        AppDriver.idle(400);
        AppDriver.click(chat.findViewById(R.id.chat_btn_action_video_chat));
        Activity session = AppDriver.follow(5000);
        Msg call = other.await(MType.MSG_CALL, 10000);
        assertTrue(call.isIs_video_call());
        assertEquals(ReturnCode.Success, server.AcceptCall(new AcceptCallReq(lily.getUid(), lily.getToken(), me, call.getSession_id())).getRet());
        // Once the fan accepts, the app's offer must arrive on the peer channel as "offer 11".
        assertEquals("offer 11", other.await(MType.MSG_PEER_CHANNEL, 10000).getPayload());
        server.PeerChannel(new PeerChannelReq(lily.getUid(), lily.getToken(), me, call.getSession_id(), "answer 11"));
        // The hang-up button exists only on the connected layout, so its appearance marks the call
        // as up.
        AppDriver.idleUntil(() -> session.findViewById(R.id.friend_link_hangup) != null, 10000);

        AppDriver.click(session.findViewById(R.id.friend_link_mute_audio));
        // Muting is relayed to the fan's side as a peer-channel message with this payload.
        assertEquals("media 01", other.await(MType.MSG_PEER_CHANNEL, 5000).getPayload());
        AppDriver.idle(400);
        CameraHelper.CameraStatus before = CameraHelper.getCameraStatus();
        AppDriver.click(session.findViewById(R.id.friend_link_switch_camera));
        // The switch is checked by comparing the camera status before and after the click.
        assertNotEquals(before, CameraHelper.getCameraStatus());
        AppDriver.idle(400);
        AppDriver.click(session.findViewById(R.id.friend_link_hangup));
        // Hanging up must push MSG_HANGUP_CALL for the same session.
        assertEquals(call.getSession_id(), other.await(MType.MSG_HANGUP_CALL, 5000).getSession_id());
        AppDriver.idleUntil(session::isFinishing, 5000);
    }
}
