/*
 * Sends a recorded voice message to the admin over the inherited Thrift client, always tagged with
 * the ISAC format, and stores the server's send time under SEND_TIME.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SendVoiceMsgToAdminAns;
import com.welrorel.thrift.SendVoiceMsgToAdminReq;
import com.welrorel.thrift.VoiceMsgFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class AdminVoiceMessageSendRequest extends RequestBase {

    public static final String SEND_TIME = "SEND_TIME";
    private String _uid;
    private String _token;
    private ByteBuffer _payload;

    public AdminVoiceMessageSendRequest(String uid, String token, byte[] payload, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        // ByteBuffer.wrap shares the caller's array rather than copying it, so changes to the
        // array before the send change what is sent; a null array throws here.
        _payload = ByteBuffer.wrap(payload);
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        // The format is fixed to ISAC and the final argument is always false, whatever the payload
        // holds.
        SendVoiceMsgToAdminReq req = new SendVoiceMsgToAdminReq(_uid, _token, _payload, VoiceMsgFormat.ISAC,false);
        try {
            SendVoiceMsgToAdminAns ans = _client.SendVoiceMsgToAdmin(req);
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
