/*
 * Asks the server whether a phone number with its country code is registered and has a password,
 * sending no uid or token, and puts both answers into the results map.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.CheckPhoneAns;
import com.welrorel.thrift.CheckPhoneReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class CheckPhoneRequest extends RequestBase {

    /**
     * Result keys; each maps to the matching field read straight from the answer, not through a
     * getter.
     */
    public static final String Registered="reg";
    public static final String HasPW="HasPW";

    private String _phone;
    private String _countryCode;

    public CheckPhoneRequest(String phone, String countryCode, OnResultListener l) {
        super(l);
        _phone = phone;
        _countryCode = countryCode;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        CheckPhoneReq req = new CheckPhoneReq(_phone, _countryCode);
        try {
            CheckPhoneAns ans = _client.CheckPhone(req);
            _results = new HashMap<>();
            // Both keys are set whenever an answer arrives, even when ret is not a success.
            _results.put(Registered, ans.registered);
            _results.put(HasPW, ans.has_password);
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage(),e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
