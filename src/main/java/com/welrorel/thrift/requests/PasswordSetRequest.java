/*
 * Sets a user's password through the inherited Thrift client's SetPassword call without an old
 * password or verification token, and returns the answer's ReturnCode. A TException is logged with
 * its stack trace and mapped to ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SetPasswordAns;
import com.welrorel.thrift.SetPasswordReq;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 设置用户的密码
 * 设置密码不需要提供旧的密码
 */
public class PasswordSetRequest extends RequestBase {
    private String _uid;
    private String _token;
    private String _password;

    /**
     * 设置密码的构造
     * @param uid
     * @param token
     * @param password
     * @param l
     */
    public PasswordSetRequest(String uid, String token, String password ,OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._password = password;
    }

    @Override
    protected ReturnCode sendRequest() {
        // Only uid, token and the new password are set; PasswordChangeRequest builds the same
        // request type but also fills in the old password and verification token.
        SetPasswordReq req = new SetPasswordReq(_uid,_token,_password);
        SetPasswordAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.SetPassword(req);
            LogUtil.v(ans.toString());
            ret = ans.getRet();

        } catch (TException e) {
            LogUtil.e(e.toString(),e);
            ret = ReturnCode.Error;
        }
        return ret;
    }

}
