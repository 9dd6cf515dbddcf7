/*
 * Sends a recorded voice message to the target user as raw bytes. The format is always ISAC and
 * the final flag is always false. On a completed call, the send time from the answer is stored
 * under SEND_TIME in the inherited result map. A TException becomes ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SendVoiceMsgAns;
import com.welrorel.thrift.SendVoiceMsgReq;
import com.welrorel.thrift.VoiceMsgFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class VoiceMessageSendRequest extends RequestBase {

    /**
     * Key for the server's send time in _results.
     */
    public static final String SEND_TIME = "SEND_TIME";

    private String _uid;
    private String _token;
    private String _targetUID;
    private ByteBuffer _payload;

    public VoiceMessageSendRequest(String uid, String token, String targetUID, byte[] payload, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = targetUID;
        // ByteBuffer.wrap shares the caller's array instead of copying it, so changes to the array
        // before sendRequest runs are sent. A null array throws NullPointerException here in the
        // constructor.
        _payload = ByteBuffer.wrap(payload);
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        // The format is fixed to ISAC whatever the bytes hold, so the payload has to be encoded
        // that way already.
        SendVoiceMsgReq req = new SendVoiceMsgReq(_uid, _token, _targetUID, _payload, VoiceMsgFormat.ISAC, false);

        SendVoiceMsgAns ans;
        try {
            ans = _client.SendVoiceMsg(req);
            _results = new HashMap<>();
            _results.put(SEND_TIME, ans.getSend_time());
            ret = ans.ret;

        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
