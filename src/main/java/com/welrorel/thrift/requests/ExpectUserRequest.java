/*
 * Sends an ExpectUser call from a user and token toward a target user id, and publishes the
 * answer's total_expectings value under TOTAL_EXPECTING.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.ExpectUserAns;
import com.welrorel.thrift.ExpectUserReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class ExpectUserRequest extends RequestBase
{
    public static final String TOTAL_EXPECTING = "TOTAL_EXPECTING";
    private String _uid;

    private String _token;
    private String _targetUID;

    public ExpectUserRequest(String uid, String token, String targetUID, OnResultListener listener)
    {
        super(listener);
        _uid = uid;
        _token = token;
        _targetUID = targetUID;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;
        ExpectUserReq req = new ExpectUserReq(_uid, _token, _targetUID);

        try
        {
            // Unlike the other requests in this package, neither this request nor its answer is
            // logged.
            ExpectUserAns ans = _client.ExpectUser(req);

            _results = new HashMap<>();
            _results.put(TOTAL_EXPECTING, ans.getTotal_expectings());

            // The return code is read straight from the answer's public ret field.
            ret = ans.ret;
        } catch (TException e)
        {
            LogUtil.e(e.getMessage());
            // On a TException, _results is not written and ReturnCode.Error is returned.
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
