/*
 * Sends a deferred account-deletion call over the Thrift client inherited from RequestBase,
 * carrying the user id, token and a delay, and maps the reply to a ReturnCode.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.DeferredDeleteAccountAns;
import com.welrorel.thrift.DeferredDeleteAccountReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class AccountDeleteRequest extends RequestBase {

    private String _uid;
    private String _token;
    /**
     * Passed through unchanged with no range check here, so zero or negative values reach the
     * server as given.
     */
    private int _delay;

    public AccountDeleteRequest(String uid, String token, int delay, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _delay = delay;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        DeferredDeleteAccountReq req = new DeferredDeleteAccountReq(_uid,_token,_delay);
        try {
            DeferredDeleteAccountAns ans = _client.DeferredDeleteAccount(req);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e("Delete Account:" +e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
