/*
 * Checks a verification code for a phone number and country code. On a completed call, the
 * verification token from the answer is stored under TOKEN in the inherited result map, and the
 * server's code is returned. A TException becomes Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.VerifyVerificationCodeAns;
import com.welrorel.thrift.VerifyVerificationCodeReq;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class VCodeCheckRequest extends RequestBase {
    /**
     * Key for the verification token in _results.
     */
    public static final String TOKEN = "TOKEN";
    private String _phone;
    private String _countryCode;
    private String _vcode;

    public VCodeCheckRequest(String phone, String countryCode, String vcode, OnResultListener l) {
        super(l);
        _phone = phone;
        _countryCode = countryCode;
        _vcode = vcode;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        VerifyVerificationCodeReq req = new VerifyVerificationCodeReq(_phone, _countryCode, _vcode);
        VerifyVerificationCodeAns ans;
        LogUtil.v(req.toString());
        try {
            ans = _client.VerifyVerificationCode(req);

            LogUtil.v(ans.toString());
            _results = new HashMap<>();

            // The token is put into the map without looking at ret, so the entry exists whatever
            // code came back. Callers should check the returned code before using it.
            _results.put(TOKEN, ans.verification_token);
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage(), e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
