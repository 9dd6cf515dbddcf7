package standin;

import com.welrorel.thrift.AdminMsgType;
import com.welrorel.thrift.DelMsgsAns;
import com.welrorel.thrift.DelMsgsReq;
import com.welrorel.thrift.FetchMsgsAns;
import com.welrorel.thrift.FetchMsgsReq;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SendEmoticonAns;
import com.welrorel.thrift.SendEmoticonReq;
import com.welrorel.thrift.SendMsgAns;
import com.welrorel.thrift.SendMsgReq;
import com.welrorel.thrift.SendMsgToAdminAns;
import com.welrorel.thrift.SendMsgToAdminReq;
import com.welrorel.thrift.SendVoiceMsgAns;
import com.welrorel.thrift.SendVoiceMsgReq;
import com.welrorel.thrift.SendVoiceMsgToAdminAns;
import com.welrorel.thrift.SendVoiceMsgToAdminReq;
import com.welrorel.thrift.TypingAns;
import com.welrorel.thrift.TypingReq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Access server stand-in, messages: chat, voice, emoticon and typing go to the target's push queue;
 * messages to the admin account are kept; FetchMsgs hands out what the push could not deliver,
 * which stays until DelMsgs (the client deletes after handling, as MessageUpdater does).
 */
public abstract class MessageCalls extends EventCalls {
    /** R.string.xiao_a_uid: the admin ("Xiao A") account. */
    public static final String ADMIN_UID = "10000";
    /** The batch size MessageUpdater pulls again on. */
    private static final int FETCH_LIMIT = 50;

    private final List<Msg> adminInbox = new ArrayList<>();
    private final Map<String, List<Msg>> fetched = new HashMap<>();

    protected MessageCalls(PushServer push) {
        super(push);
    }

    /** The messages users sent to the admin, oldest first (from_uid is the sender). */
    public synchronized List<Msg> adminMessages() {
        return new ArrayList<>(adminInbox);
    }

    /** A message from the admin to a user, as AdminMessageReceiver reads it. */
    public Msg sendAdminMsg(String toUid, AdminMsgType kind, String payload) {
        Msg msg = newMsg(ADMIN_UID, MType.MSG_ADMIN);
        msg.setAdmin_msg_type(kind);
        msg.setPayload(payload);
        send(toUid, msg);
        return msg;
    }

    @Override
    public synchronized SendMsgAns SendMsg(SendMsgReq req) {
        SendMsgAns ans = new SendMsgAns(ReturnCode.Success, 0);
        ReturnCode ret = check(req.uid, req.token, req.target_uid);
        if (ret != ReturnCode.Success) return ans.setRet(ret);
        Msg msg = newMsg(req.uid, req.type == null ? MType.MSG_CHAT : req.type);
        msg.setPayload(req.payload);
        msg.setIs_retry(req.is_retry);
        send(req.target_uid, msg);
        return ans.setSend_time(msg.send_time);
    }

    @Override
    public synchronized SendVoiceMsgAns SendVoiceMsg(SendVoiceMsgReq req) {
        SendVoiceMsgAns ans = new SendVoiceMsgAns(ReturnCode.Success, 0);
        ReturnCode ret = check(req.uid, req.token, req.target_uid);
        if (ret != ReturnCode.Success) return ans.setRet(ret);
        if (req.payload == null) return ans.setRet(ReturnCode.InvalidParam);
        Msg msg = newMsg(req.uid, MType.MSG_VOICE_MSG);
        msg.setBinary_payload(req.payload);
        msg.setIs_retry(req.is_retry);
        send(req.target_uid, msg);
        return ans.setSend_time(msg.send_time);
    }

    @Override
    public synchronized SendEmoticonAns SendEmoticon(SendEmoticonReq req) {
        ReturnCode ret = check(req.uid, req.token, req.target_uid);
        if (ret == ReturnCode.Success) {
            Msg msg = newMsg(req.uid, MType.MSG_EMOTICON);
            msg.setPayload(req.emoticon);
            send(req.target_uid, msg);
        }
        return new SendEmoticonAns(ret);
    }

    /** Typing is only worth anything live: it goes out only to a connected target. */
    @Override
    public synchronized TypingAns Typing(TypingReq req) {
        ReturnCode ret = check(req.uid, req.token, req.target_uid);
        if (ret == ReturnCode.Success && push.isConnected(req.target_uid)) {
            Msg msg = newMsg(req.uid, MType.MSG_TYPING);
            msg.setPayload("{\"stop\":" + req.stop + "}");
            send(req.target_uid, msg);
        }
        return new TypingAns(ret);
    }

    @Override
    public synchronized SendMsgToAdminAns SendMsgToAdmin(SendMsgToAdminReq req) {
        SendMsgToAdminAns ans = new SendMsgToAdminAns(ReturnCode.Success, 0);
        if (authed(req.uid, req.token) == null) return ans.setRet(ReturnCode.AuthFailed);
        Msg msg = newMsg(req.uid, req.type == null ? MType.MSG_CHAT : req.type);
        msg.setPayload(req.payload);
        msg.setIs_retry(req.is_retry);
        adminInbox.add(msg);
        StandIns.log("admin got " + msg.type + " from " + req.uid + ": " + req.payload);
        return ans.setSend_time(msg.send_time);
    }

    @Override
    public synchronized SendVoiceMsgToAdminAns SendVoiceMsgToAdmin(SendVoiceMsgToAdminReq req) {
        SendVoiceMsgToAdminAns ans = new SendVoiceMsgToAdminAns(ReturnCode.Success, 0);
        if (authed(req.uid, req.token) == null) return ans.setRet(ReturnCode.AuthFailed);
        if (req.payload == null) return ans.setRet(ReturnCode.InvalidParam);
        Msg msg = newMsg(req.uid, MType.MSG_VOICE_MSG);
        msg.setBinary_payload(req.payload);
        msg.setIs_retry(req.is_retry);
        adminInbox.add(msg);
        StandIns.log("admin got a voice message from " + req.uid);
        return ans.setSend_time(msg.send_time);
    }

    @Override
    public synchronized FetchMsgsAns FetchMsgs(FetchMsgsReq req) {
        FetchMsgsAns ans = new FetchMsgsAns(ReturnCode.Success, System.currentTimeMillis() * 1000)
                .setMsgs(new ArrayList<>());
        if (authed(req.uid, req.token) == null) return ans.setRet(ReturnCode.AuthFailed);
        List<Msg> list = fetched.computeIfAbsent(req.uid, k -> new ArrayList<>());
        list.addAll(push.takePending(req.uid));
        ans.msgs.addAll(list.subList(0, Math.min(FETCH_LIMIT, list.size())));
        return ans;
    }

    @Override
    public synchronized DelMsgsAns DelMsgs(DelMsgsReq req) {
        if (authed(req.uid, req.token) == null) return new DelMsgsAns(ReturnCode.AuthFailed);
        List<Msg> list = fetched.get(req.uid);
        if (list != null && req.msg_ids != null) list.removeIf(m -> req.msg_ids.contains(m.msg_id));
        return new DelMsgsAns(ReturnCode.Success);
    }

    private ReturnCode check(String uid, String token, String targetUid) {
        if (authed(uid, token) == null) return ReturnCode.AuthFailed;
        return targetUid == null || account(targetUid) == null ? ReturnCode.NotFound : ReturnCode.Success;
    }
}
