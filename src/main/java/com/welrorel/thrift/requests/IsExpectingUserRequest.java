/*
 * Sends the caller's id, token and a target id in one IsExpectingUser call. It stores two values
 * from the answer: the boolean result under IS_EXPECTING and the total expectings count under
 * USER_COUNT. The answer's return code is returned, or Error when the call throws.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.IsExpectingUserAns;
import com.welrorel.thrift.IsExpectingUserReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class IsExpectingUserRequest extends RequestBase {
    /**
     * Same key string as the count key of the expectings-list request.
     */
    public static final String USER_COUNT = "USER_COUNT";
    public static final String IS_EXPECTING = "IS_EXPECTING";

    private String _uid;
    private String _token;
    private String _targetUID;

    public IsExpectingUserRequest(String uid, String token, String targetUID, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = targetUID;
    }

    @Override
    protected ReturnCode sendRequest() {
        IsExpectingUserReq req = new IsExpectingUserReq(_uid, _token, _targetUID);
        ReturnCode ret;
        try {
            IsExpectingUserAns ans = _client.IsExpectingUser(req);
            _results = new HashMap<String, Object>();
            // isResult returns a primitive boolean, which is autoboxed to Boolean when it goes
            // into the map.
            _results.put(IS_EXPECTING, ans.isResult());
            _results.put(USER_COUNT, ans.getTotal_expectings());
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
