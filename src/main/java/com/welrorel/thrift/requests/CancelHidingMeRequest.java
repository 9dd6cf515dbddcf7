/*
 * Sends a CancelHidingMeReq for the target user with the caller's uid and token over the inherited
 * Thrift client and returns the server's ReturnCode, or Error on a TException.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.CancelHidingMeAns;
import com.welrorel.thrift.CancelHidingMeReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class CancelHidingMeRequest extends RequestBase {

    private String _uid;
    private String _token;
    /**
     * Only the target uid varies between calls; uid and token identify the sender.
     */
    private String _targetUID;

    public CancelHidingMeRequest(String uid, String token, String targetUID,OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = targetUID;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        CancelHidingMeReq req = new CancelHidingMeReq(_uid, _token, _targetUID);
        try {
            CancelHidingMeAns ans = _client.CancelHidingMe(req);
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.toString());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
