/*
 * Rejects a call from the target user for the given session id, sending an extra payload string
 * with the rejection over the inherited Thrift client.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RejectCallAns;
import com.welrorel.thrift.RejectCallReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class CallRejectRequest extends RequestBase {

    private String _uid;
    private String _token;
    private String _targetUID;
    private long _sid;
    /**
     * Free-form text sent with the rejection; it is passed through without checks, null included.
     */
    private String _payload;

    public CallRejectRequest(String uid, String token, String target_uid,long sid,String payload,OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = target_uid;
        _sid = sid;
        _payload = payload;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        // Unlike the accept, cancel and hang-up requests, this one adds the payload as a fifth
        // field.
        RejectCallReq req = new RejectCallReq(_uid, _token, _targetUID,_sid,_payload);
        try {
            RejectCallAns ans = _client.RejectCall(req);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage() , e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
