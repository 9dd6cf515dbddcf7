/*
 * Logs in with a phone number, a phone token sent as the receipt, and a country code, under a
 * login type chosen by the first constructor or set to Phone by the second. No password is set on
 * the request. The answer's uid, token, need_userinfo flag, info and deletion_cancelled flag are
 * stored under the five key constants. The answer's return code is returned, or Error after the
 * phone number and the exception are logged when the call throws.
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

public class LoginRequest extends RequestBase {
    public static final String UID = "UID";
    public static final String TOKEN = "TOKEN";
    public static final String NEEDUSR = "NEEDUSR";
    public static final String USERINFO = "USERINFO";
    public static final String DEL_CANCEL = "DEL_CANCEL";

    private String    _phone;
    private String    _phoneToken;
    private LoginType _type;
    private String    _countryCode;

    /**
     * Lets the caller pick the LoginType; the value is stored as given, including null.
     */
    public LoginRequest(String phone, String phoneToken, String countryCode, LoginType type, OnResultListener l) {
        super(l);
        _phone = phone;
        _phoneToken = phoneToken;
        _countryCode = countryCode;
        _type = type;
    }

    /**
     * Shorthand for the phone flow: the same fields as the other constructor, with the type fixed
     * to Phone.
     */
    public LoginRequest(String phone, String phoneToken, String countryCode, OnResultListener l) {
        super(l);
        _phone = phone;
        _phoneToken = phoneToken;
        _countryCode = countryCode;
        _type = LoginType.Phone;
    }

    @Override
    protected ReturnCode sendRequest() {
        LoginReq req = new LoginReq(_phone, _type);
        req.setReceipt(_phoneToken);
        req.setCountry_code(_countryCode);
        // Only the type is logged before the call; the phone number appears only in the failure
        // log.
        LogUtil.v("Login request, type " + _type);
        ReturnCode ret;
        try {
            LoginAns ans = _client.Login(req);
            LogUtil.v("Login result: " + ans.getRet());
            _results = new HashMap<String, Object>();
            _results.put(UID, ans.uid);
            _results.put(TOKEN, ans.token);
            _results.put(NEEDUSR, ans.need_userinfo);
            _results.put(USERINFO, ans.getInfo());
            // Same five keys as the password login, so code reading results can handle either
            // request the same way.
            _results.put(DEL_CANCEL, ans.deletion_cancelled);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e("Login with " + _phone + " error:" + e.toString(), e);
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
