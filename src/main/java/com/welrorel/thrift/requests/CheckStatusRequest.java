/*
 * Fetches the account's profile status and rejection reason for a uid and token over the inherited
 * Thrift client, storing them under STATUS and REASON.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.CheckStatusAns;
import com.welrorel.thrift.CheckStatusReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;

public class CheckStatusRequest extends RequestBase{

    public static final String STATUS = "STATUS";
    public static final String REASON = "REASON";
    private String _uid;
    private String _token;

    public CheckStatusRequest(String uid,String token,OnResultListener l){
        super(l);
        _uid=uid;
        _token=token;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        CheckStatusReq req = new CheckStatusReq(_uid,_token);
        try {
            CheckStatusAns ans = _client.CheckStatus(req);
            _results = new HashMap<>();

            _results.put(STATUS, ans.getProfile_status());
            // REASON is stored even when the status is not a rejection; the value is whatever the
            // answer holds.
            _results.put(REASON, ans.getProfile_rejected_reason());

            ret = ans.ret;
        } catch (TException e) {
           // Prints the stack trace to standard error instead of logging through LogUtil, then
           // reports ReturnCode.Error.
           e.printStackTrace();
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
