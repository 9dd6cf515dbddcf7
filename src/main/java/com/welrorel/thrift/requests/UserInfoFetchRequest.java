/*
 * Fetches the info of one target user and stores it under USER_INFO in the inherited result map.
 * Unlike most requests here, it sends no caller uid or token, only the target uid.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetUserInfoAns;
import com.welrorel.thrift.GetUserInfoReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class UserInfoFetchRequest extends RequestBase {
    /**
     * Key under which the fetched user info is stored in _results.
     */
    public static final String USER_INFO = "USER_INFO";

    private String _targetUID;
    public UserInfoFetchRequest(String targetUID, OnResultListener l) {
        super(l);

        _targetUID = targetUID;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        GetUserInfoReq req = new GetUserInfoReq(_targetUID);
        GetUserInfoAns ans;
        try {
            ans = _client.GetUserInfo(req);

            // The map is created only after the call returns, so on a TException _results is not
            // reassigned here.
            _results = new HashMap<>();
            _results.put(USER_INFO, ans.getUserinfo());
            ret = ans.ret;

        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
