/*
 * Moves an account from one phone number to another: it sends both numbers with their country
 * codes, two verification tokens, and the session uid and token over the inherited Thrift client,
 * and returns the server's code.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.ChangePhoneAns;
import com.welrorel.thrift.ChangePhoneReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class ChangePhoneRequest extends RequestBase {

    /**
     * All fields are public and mutable, so they can be changed between construction and
     * sendRequest.
     */
    public String _uid;
    public String _token;
    public String _current_verification_token;
    public String _old_phone;
    public String _old_country_code;
    public String _new_phone_verification_token;
    public String _new_phone;
    public String _new_country_code;

    public ChangePhoneRequest(String uid, String token,
                              String current_verification_token,
                              String old_phone, String old_country_code,
                              String new_phone_verification_token,
                              String new_phone, String new_country_code,
                              OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _current_verification_token = current_verification_token;
        _old_phone = old_phone;
        _old_country_code = old_country_code;
        _new_phone_verification_token = new_phone_verification_token;
        _new_phone = new_phone;
        _new_country_code = new_country_code;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        // The eight values are passed in constructor order; swapping the old and new phone pairs
        // would still compile, since all are strings.
        ChangePhoneReq req = new ChangePhoneReq(_uid, _token, _current_verification_token, _old_phone, _old_country_code, _new_phone_verification_token, _new_phone, _new_country_code);
        LogUtil.v(req.toString());
        try {
            ChangePhoneAns ans = _client.ChangePhone(req);
            LogUtil.v(ans.toString());
            ret = ans.getRet();
        } catch (TException e) {
            // Unlike most requests here, the exception's toString is logged along with the
            // exception itself.
            LogUtil.e(e.toString(), e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
