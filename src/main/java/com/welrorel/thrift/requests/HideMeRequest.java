/*
 * Sends one HideMe call with the caller's id, token and a target user id, and returns only the
 * answer's code. No results map is built, so callers get nothing beyond the code. A transport
 * failure is logged and returned as Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.HideMeAns;
import com.welrorel.thrift.HideMeReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class HideMeRequest extends RequestBase {

    private String _uid;
    private String _token;
    private String _targetUID;

    public HideMeRequest(String uid, String token, String targetUID, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = targetUID;
    }

    @Override
    protected ReturnCode sendRequest() {
        HideMeReq req = new HideMeReq(_uid, _token, _targetUID);
        ReturnCode ret;
        try {
            HideMeAns ans = _client.HideMe(req);
            ret = ans.ret;
        } catch (TException e) {
            // Logs toString, which includes the exception class, where the other requests here log
            // only getMessage.
            LogUtil.e(e.toString());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
