/*
 * Sends a text message of a given MType from the user to the admin over the inherited Thrift
 * client, and on reply exposes the server's send time in the results map under SEND_TIME.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.MType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SendMsgToAdminAns;
import com.welrorel.thrift.SendMsgToAdminReq;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class AdminMessageSendRequest extends RequestBase {

    /**
     * Key under which sendRequest stores the answer's send time; readers of _results look it up by
     * this name.
     */
    public static final String SEND_TIME = "SEND_TIME";
    private String _uid;
    private String _token;
    private String _payload;
    private MType _type;
    private boolean _isRetry;

    public AdminMessageSendRequest(String uid, String token, String payload,MType type, boolean isRetry, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _payload = payload;
        _type = type;
        _isRetry = isRetry;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        SendMsgToAdminReq req = new SendMsgToAdminReq(_uid, _token, _payload,_type,_isRetry);
        try {
            SendMsgToAdminAns ans = _client.SendMsgToAdmin(req);
            // A new map is built whenever a reply arrives, even if its return code is not a
            // success; on a TException _results is not assigned here.
            _results = new HashMap<>();
            _results.put(SEND_TIME,ans.getSend_time());
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
