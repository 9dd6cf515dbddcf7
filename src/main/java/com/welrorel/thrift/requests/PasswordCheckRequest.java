/*
 * Verifies a user's password through the inherited Thrift client. On a returned answer, the
 * answer's verification token is stored in _results under TOKEN and the answer's ReturnCode is
 * returned. A TException is logged with its stack trace and mapped to ReturnCode.Error, and
 * _results is not assigned.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.VerifyPasswordAns;
import com.welrorel.thrift.VerifyPasswordReq;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 进行密码验证获取Token
 */
public class PasswordCheckRequest extends RequestBase {

    public static final String TOKEN = "TOKEN";

    private String _uid;
    private String _token;
    private String _password;

    /**
     * 密码验证请求的构造
     * @param uid
     * @param token
     * @param password
     * @param l
     */
    public PasswordCheckRequest(String uid, String token, String password ,OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._password = password;
    }

    @Override
    protected ReturnCode sendRequest() {
        VerifyPasswordReq req = new VerifyPasswordReq(_uid,_token,_password);
        VerifyPasswordAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.VerifyPassword(req);
            _results = new HashMap<String,Object>();
            // The token is stored whatever ReturnCode came back, so a caller should check the code
            // before using the TOKEN entry.
            _results.put(TOKEN,ans.verification_token);
            ret = ans.ret;

        } catch (TException e) {
            LogUtil.e(e.getMessage(),e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
