/*
 * Fetches the blocked-users list for the caller's id and token in one GetBlockedUsers call and
 * stores the answer's user list in a new results map under BlockedUsers. The return code comes
 * from the answer, or is Error when the transport call throws, in which case no map is built.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetBlockedUsersAns;
import com.welrorel.thrift.GetBlockedUsersReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class GetBlockedUsersRequest extends RequestBase{
    public static final String BlockedUsers = "BlockedUsers";
    private String _uid;
    private String _token;

    public GetBlockedUsersRequest(String uid, String token, OnResultListener listener) {
        super(listener);
        _uid = uid;
        _token = token;
    }

    @Override
    protected ReturnCode sendRequest() {
        GetBlockedUsersReq req = new GetBlockedUsersReq(_uid, _token);
        ReturnCode ret;
        try{
            GetBlockedUsersAns ans = _client.GetBlockedUsers(req);
            _results = new HashMap<String, Object>();
            // The list is stored exactly as the answer returns it.
            _results.put(BlockedUsers, ans.getUsers());
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }

}
