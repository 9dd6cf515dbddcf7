/*
 * Looks up one other user's info for the caller. The stored caller id, token and target id go into
 * a single GetFriendInfo call on the inherited client, and the answer's info object is put in a
 * new results map under USER_INFO. The server's return code is passed back, or Error when the
 * transport call throws, in which case no map is built.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetFriendInfoAns;
import com.welrorel.thrift.GetFriendInfoReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class FriendFetchRequest extends RequestBase {
    /**
     * Key under which sendRequest stores the answer's info object.
     */
    public static final String USER_INFO = "USER_INFO";

    private String _uid;
    private String _token;
    private String _targetUID;

    public FriendFetchRequest(String UID, String token, String targetUID, OnResultListener l) {
        super(l);
        _targetUID = targetUID;
        _uid = UID;
        _token = token;
    }

    @Override
    protected ReturnCode sendRequest() {
        GetFriendInfoReq req = new GetFriendInfoReq(_uid, _token, _targetUID);
        ReturnCode ret;
        try {
            GetFriendInfoAns ans = _client.GetFriendInfo(req);
            _results = new HashMap<String, Object>();
            _results.put(USER_INFO, ans.getInfo());
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
