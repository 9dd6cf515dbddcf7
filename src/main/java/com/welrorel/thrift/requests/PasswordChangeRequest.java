/*
 * Changes a user's password through the inherited Thrift client's SetPassword call. The old
 * password and a verification token are sent alongside the new password. Only the return code
 * comes back; no result map is filled.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SetPasswordAns;
import com.welrorel.thrift.SetPasswordReq;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 修改用户的密码
 * 修改密码需要提供：旧的密码和验证令牌
 */
public class PasswordChangeRequest extends RequestBase {
    private String _uid;
    private String _token;
    private String _password;
    private String _oldPassword;
    /**
     * Sent as the request's verification token, separate from the session token held in _token.
     */
    private String _passwordToken;

    /**
     * 修改密码的构造
     * @param uid
     * @param token
     * @param password
     * @param oldPassword
     * @param passwordToken
     * @param l
     */
    public PasswordChangeRequest(String uid, String token, String password,String oldPassword,String passwordToken ,OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._password = password;
        this._oldPassword = oldPassword;
        this._passwordToken = passwordToken;
    }

    @Override
    protected ReturnCode sendRequest() {
        // PasswordSetRequest builds the same request type; what sets this class apart is the two
        // extra fields filled in on the next lines.
        SetPasswordReq req = new SetPasswordReq(_uid,_token,_password);
        req.setOld_password(_oldPassword);
        req.setVerification_token(_passwordToken);

        SetPasswordAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.SetPassword(req);
            LogUtil.v(ans.toString());
            ret = ans.getRet();

        } catch (TException e) {
            // The exception object is logged along with its text, so the stack trace is kept; the
            // result is still ReturnCode.Error.
            LogUtil.e(e.toString(),e);
            ret = ReturnCode.Error;
        }
        return ret;
    }

}
