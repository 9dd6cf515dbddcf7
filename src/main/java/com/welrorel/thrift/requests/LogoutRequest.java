/*
 * Asks the server to log one user out, using the uid and token held since construction and the
 * Thrift client inherited from RequestBase; sendRequest builds the request, makes the call and
 * returns the server's ReturnCode.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.LogoutAns;
import com.welrorel.thrift.LogoutReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * Account Logout
 */
public class LogoutRequest extends RequestBase {
    private String _uid;
    private String _token;


    /**
     * 账户注销请求的构造
     * @param uid
     * @param token
     * @param l
     */
    public LogoutRequest(String uid, String token, OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
    }

    @Override
    protected ReturnCode sendRequest() {
        LogoutReq req = new LogoutReq(_uid, _token);
        ReturnCode ret = null;
        LogoutAns ans = null;
        try {
            ans = _client.Logout(req);
            ret = ans.getRet();
        } catch (TException e) {
            // Thrift transport or protocol failures arrive as TException; here they are logged and
            // mapped to ReturnCode.Error, so the caller gets a code rather than an exception.
            LogUtil.e("Logout:"+e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
