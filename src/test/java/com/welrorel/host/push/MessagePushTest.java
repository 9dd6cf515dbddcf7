package com.welrorel.host.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.welrorel.chat.ChatDriver;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.AppDriver;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.MessageSendRequest;
import com.welrorel.thrift.RequestBase;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;

import standin.AccessHandler;
import standin.StandIns;

/** A chat message from one user's MessageSendRequest to the other's PushClient (native push) and store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class MessagePushTest {
    @Test
    public void messageTravelsFromRequestToPushReceiverStore() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = ChatDriver.friend(server, "13800000321", "Lily");
        AppDriver.signIn(server, "13800000320", "Tom", com.welrorel.thrift.Gender.MALE);
        Application app = RuntimeEnvironment.getApplication();
        // HomeActivity asks for PushService, which the manifest declares
        Intent asked = shadowOf(app).peekNextStartedService();
        // peekNextStartedService leaves the intent queued. The service is checked both as
        // requested by home and as declared in the manifest, since getServiceInfo throws when no
        // such component is declared.
        assertEquals(PushService.class.getName(), asked.getComponent().getClassName());
        assertNotNull(app.getPackageManager().getServiceInfo(new ComponentName(app, PushService.class), 0));
        List<BasicNameValuePair> push = SettingProxy.get().getAllPushServers();
        assertEquals("127.0.0.1", push.get(0).getName());
        assertEquals(String.valueOf(StandIns.PUSH_PORT), push.get(0).getValue());

        AppDriver.appState(true, true);
        AppDriver.startServices();
        String me = PlayerProxy.get().getUID();
        // Waiting here keeps the send from running before Tom's push client has connected.
        AppDriver.idleUntil(() -> StandIns.push().isConnected(me), 10000);
        server.befriend(me, lily.getUid());

        String payload = new JSONObject().put("type", 0).put("content", "push 你好").toString();
        // A one-element array lets the anonymous listener write the result. If neither callback
        // runs, it stays null and the assertion below fails.
        ReturnCode[] ret = new ReturnCode[1];
        new MessageSendRequest(lily.getUid(), lily.getToken(), me, payload, "push 你好", MType.MSG_CHAT, false,
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        ret[0] = ReturnCode.Success;
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        ret[0] = code;
                    }
                }).run();
        assertEquals(ReturnCode.Success, ret[0]);

        MessageHistoryEntity[] stored = new MessageHistoryEntity[1];
        // The assignment inside the condition keeps the row found on the last poll, so the row is
        // not queried again afterwards.
        AppDriver.idleUntil(() -> (stored[0] = find(me, lily.getUid())) != null, 10000);
        assertEquals("push 你好", stored[0].getMessage());
        // The row must carry the kTARGET own type and a read flag of 0.
        assertEquals(MessageDataProxy.MsgOwnType.kTARGET.ordinal(), stored[0].getOwn());
        assertEquals(0, stored[0].getReadFlags());
        // send_time (us) / 1000: the stored time is on the millisecond clock of local messages
        assertTrue(Math.abs(stored[0].getCreateTime() - System.currentTimeMillis()) < 60000);
    }

    /**
     * Finds the first history row for this owner and friend. Any database error counts as not
     * found, so idleUntil simply keeps polling.
     */
    private static MessageHistoryEntity find(String me, String friend) {
        try {
            return MyFacade.getDB().selector(MessageHistoryEntity.class)
                    .where("UID", "==", me).and("friendUID", "==", friend).findFirst();
        } catch (Exception e) {
            return null;
        }
    }
}
