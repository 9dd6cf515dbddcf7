/*
 * Fetches one page of users through the GetExpectings call, starting at the given checkpoint.
 * Three values from the answer go into the results map: the total user count under USER_COUNT, the
 * user list under USER_LIST, and the answer's checkpoint under CHECK_POINT. The return code is the
 * answer's, or Error when the call throws.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetExpectingsAns;
import com.welrorel.thrift.GetExpectingsReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class GetExpectingsRequest extends RequestBase {
    public static final String USER_COUNT = "USER_COUNT";
    public static final String USER_LIST = "USER_LIST";
    public static final String CHECK_POINT = "CHECK_POINT";

    private String _uid;
    private String _token;
    /**
     * Never changed after construction, so the answer's checkpoint is reported only through
     * CHECK_POINT.
     */
    private long   _checkPoint;
    public GetExpectingsRequest(String uid, String token, long checkPoint, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _checkPoint = checkPoint;
    }

    @Override
    protected ReturnCode sendRequest() {
        GetExpectingsReq req = new GetExpectingsReq(_uid, _token, _checkPoint);
        ReturnCode ret;
        try {
            GetExpectingsAns ans = _client.GetExpectings(req);
            _results = new HashMap<String, Object>();
            // The total comes from the answer, so it can be larger than the size of the list on
            // this page.
            _results.put(USER_COUNT, ans.getTotal_users());
            _results.put(USER_LIST,  ans.getUsers());
            _results.put(CHECK_POINT, ans.getCheckpoint());
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
