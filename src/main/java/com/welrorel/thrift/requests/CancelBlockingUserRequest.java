/*
 * Undoes a block on the target user by sending a CancelBlockingUserReq with the caller's uid and
 * token over the inherited Thrift client, returning the answer's code.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.CancelBlockingUserAns;
import com.welrorel.thrift.CancelBlockingUserReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class CancelBlockingUserRequest extends RequestBase {

    private String _uid;
    private String _token;
    private String _targetUID;

    public CancelBlockingUserRequest(String uid, String token, String targetUID,OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = targetUID;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        CancelBlockingUserReq req = new CancelBlockingUserReq(_uid, _token, _targetUID);
        try {
            CancelBlockingUserAns ans = _client.CancelBlockingUser(req);
            ret = ans.ret;
        } catch (TException e) {
            // Logs the exception's toString, which includes its class name, and reports
            // ReturnCode.Error; no stack trace is logged.
            LogUtil.e(e.toString());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
