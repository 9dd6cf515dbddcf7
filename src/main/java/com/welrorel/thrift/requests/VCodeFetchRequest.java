/*
 * Asks the server to send a verification code to a phone number. The request carries the audioWay
 * flag and the retry count the caller supplies. On a completed call, the code returned in the
 * answer is stored under VCODE in the inherited result map. The server's ReturnCode, or Error on a
 * TException, is returned.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SendVerificationCodeAns;
import com.welrorel.thrift.SendVerificationCodeReq;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class VCodeFetchRequest extends RequestBase {
    public static final String VCODE = "VCODE";
    private String _phone;
    private String _countryCode;
    private boolean _audioWay;
    /**
     * Sent unchanged as the fourth request field. This class does not count retries itself, so the
     * value is whatever number the caller tracks.
     */
    private int _retriedCount;
    /**
     * @param countryCode country code, e.g. +86
     */
    public VCodeFetchRequest(String phone,
                             String countryCode,
                             boolean audioWay,
                             int retriedCount,
                             OnResultListener l) {
        super(l);
        _phone = phone;
        _countryCode = countryCode;
        _audioWay = audioWay;
        _retriedCount = retriedCount;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        SendVerificationCodeReq req = new SendVerificationCodeReq(_phone, _countryCode, _audioWay, _retriedCount);
        // The test flag is set to false on every request instead of being left at the field's
        // default.
        req.setTest(false);
        SendVerificationCodeAns ans;
        LogUtil.v(req.toString());
        try {
            ans = _client.SendVerificationCode(req);
            LogUtil.v(ans.toString());
            _results = new HashMap<>();

            // Stored as soon as the call completes, before ret is read, so the entry is present
            // whatever code the server returned.
            _results.put(VCODE, ans.verification_code);
            ret = ans.ret;

        } catch (TException e) {
            LogUtil.e(e.getMessage(), e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
