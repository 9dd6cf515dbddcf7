/*
 * Cancels the call with the target user for the given session id by sending a CancelCallReq on the
 * inherited Thrift client, mapping a transport failure to ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.CancelCallAns;
import com.welrorel.thrift.CancelCallReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class CallCancelRequest extends RequestBase {

    private String _uid;
    private String _token;
    private String _targetUID;
    private long _sid;

    public CallCancelRequest(String uid, String token, String target_uid,long sid, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = target_uid;
        _sid = sid;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        // Arguments must follow the CancelCallReq constructor order: uid, token, target uid, then
        // session id.
        CancelCallReq req = new CancelCallReq(_uid, _token, _targetUID,_sid);
        try {
            CancelCallAns ans = _client.CancelCall(req);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e("e:" +e.getMessage(),e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
