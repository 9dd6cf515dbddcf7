/*
 * Sends the caller's id and token in one GetUsersHiddenFrom call and stores the user list from the
 * answer under the UsersHiddenFrom key. The return code is the answer's, or Error when the call
 * throws, in which case the map is not rebuilt.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetUsersHiddenFromAns;
import com.welrorel.thrift.GetUsersHiddenFromReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class GetUsersHiddenFromRequest extends RequestBase{
    /**
     * Mixed-case key string, spelled the same as the constant's name.
     */
    public static final String UsersHiddenFrom = "UsersHiddenFrom";
    private String _uid;
    private String _token;

    public GetUsersHiddenFromRequest(String uid, String token, OnResultListener listener) {
        super(listener);
        _uid = uid;
        _token = token;
    }

    @Override
    protected ReturnCode sendRequest() {
        GetUsersHiddenFromReq req = new GetUsersHiddenFromReq(_uid, _token);
        ReturnCode ret;
        try{
            GetUsersHiddenFromAns ans = _client.GetUsersHiddenFrom(req);
            _results = new HashMap<String, Object>();
            _results.put(UsersHiddenFrom, ans.getUsers());
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
