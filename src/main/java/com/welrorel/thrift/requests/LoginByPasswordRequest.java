/*
 * Logs in with a phone number and a password. The request carries the phone and the fixed Phone
 * login type, plus the phone token as the receipt, the password and the country code. From the
 * answer it stores five values under UID, TOKEN, NEEDUSR, USERINFO and DEL_CANCEL, reading uid,
 * token, need_userinfo and deletion_cancelled directly as fields. The answer's code is returned; a
 * transport failure is logged with the phone number and the exception, and returned as Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.LoginReq;
import com.welrorel.thrift.LoginType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class LoginByPasswordRequest extends RequestBase {
    public static final String UID = "UID";
    public static final String TOKEN = "TOKEN";
    public static final String NEEDUSR = "NEEDUSR";
    public static final String USERINFO = "USERINFO";
    public static final String DEL_CANCEL = "DEL_CANCEL";

    private String    _phone;
    private String    _phoneToken;
    private LoginType _type;
    private String    _countryCode;
    private String    _password;

    public LoginByPasswordRequest(String phone, String phoneToken, String countryCode, String password, OnResultListener l) {
        super(l);
        _phone = phone;
        _phoneToken = phoneToken;
        _countryCode = countryCode;
        _password = password;
        // The type is fixed here, whereas the token-only login request lets the caller choose it.
        _type = LoginType.Phone;
    }

    @Override
    protected ReturnCode sendRequest() {
        LoginReq req = new LoginReq(_phone, _type);
        // The phone token goes into the receipt field of the request.
        req.setReceipt(_phoneToken);
        req.setPassword(_password);
        req.setCountry_code(_countryCode);
        LogUtil.v("Login request, type " + _type);
        ReturnCode ret;
        try {
            LoginAns ans = _client.Login(req);
            LogUtil.v("Login result: " + ans.getRet());
            _results = new HashMap<String, Object>();
            // uid, token, need_userinfo and deletion_cancelled are read as public fields of the
            // answer, while info is read through its getter.
            _results.put(UID, ans.uid);
            _results.put(TOKEN, ans.token);
            _results.put(NEEDUSR, ans.need_userinfo);
            _results.put(USERINFO, ans.getInfo());
            _results.put(DEL_CANCEL, ans.deletion_cancelled);
            ret = ans.getRet();
        } catch (TException e) {
            // The two-argument log call also passes the exception itself, not only its text.
            LogUtil.e("Login with " + _phone + " error:" + e.toString(), e);
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
