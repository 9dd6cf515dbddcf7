/*
 * Accepts a call identified by the target user and session id, sending an AcceptCallReq over the
 * inherited Thrift client and returning the server's ReturnCode.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.AcceptCallAns;
import com.welrorel.thrift.AcceptCallReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class CallAcceptRequest extends RequestBase {

    private String _uid;
    private String _token;
    private String _targetUID;
    /**
     * Session id naming the call; the same long type CallRequest returns under its SID key.
     */
    private long _sid;

    public CallAcceptRequest(String uid, String token, String target_uid,long sid, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = target_uid;
        _sid = sid;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        AcceptCallReq req = new AcceptCallReq(_uid, _token, _targetUID,_sid);
        try {
            AcceptCallAns ans = _client.AcceptCall(req);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e("e:" +e.getMessage() , e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
