/*
 * Hangs up the call with the target user for the given session id by sending a HangupCallReq over
 * the inherited Thrift client; the answer's code is returned as is.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.HangupCallAns;
import com.welrorel.thrift.HangupCallReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class CallHangupRequest extends RequestBase {

    private String _uid;
    private String _token;
    private String _targetUID;
    private long _sid;

    public CallHangupRequest(String uid, String token, String target_uid,long sid, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = target_uid;
        _sid = sid;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        HangupCallReq req = new HangupCallReq(_uid, _token, _targetUID,_sid);
        try {
            HangupCallAns ans = _client.HangupCall(req);
            ret = ans.getRet();
        } catch (TException e) {
            // The exception is logged with its stack trace, and the method still returns normally
            // with ReturnCode.Error, so the caller receives a code rather than an exception.
            LogUtil.e(e.getMessage() , e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
