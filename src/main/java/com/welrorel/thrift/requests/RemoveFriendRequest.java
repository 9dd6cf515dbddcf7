/*
 * Removes a target user from the caller's friends through the inherited Thrift client's
 * RemoveFriend call. It returns the answer's ReturnCode and fills no result map. A TException is
 * logged and mapped to ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RemoveFriendAns;
import com.welrorel.thrift.RemoveFriendReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 好友删除
 */
public class RemoveFriendRequest extends RequestBase {

    private String _uid;
    private String _token;
    /**
     * Uid of the friend to remove; _uid and _token identify the caller.
     */
    private String _targetUID;

    /**
     * 好友删除构造
     * @param uid
     * @param token
     * @param targetUID
     * @param l
     */
    public RemoveFriendRequest(String uid, String token,String targetUID, OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._targetUID = targetUID;
    }

    @Override
    protected ReturnCode sendRequest() {
        RemoveFriendReq req = new RemoveFriendReq(_uid,_token,_targetUID);
        ReturnCode ret = null;
        RemoveFriendAns ans = null;
        try {
            ans = _client.RemoveFriend(req);
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
