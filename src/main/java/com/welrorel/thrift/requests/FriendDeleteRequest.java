/*
 * Removes a target user from a user's friends on the server and returns only the server's code.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RemoveFriendAns;
import com.welrorel.thrift.RemoveFriendReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class FriendDeleteRequest extends RequestBase
{


    public static final String VERSION = "ver";

    private String _uid;

    private String _token;
    private String _targetUID;

    public FriendDeleteRequest(String uid, String token, String targetUID, OnResultListener listener)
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
        RemoveFriendReq req = new RemoveFriendReq(_uid, _token, _targetUID);

        // The request and the answer are logged at debug level here, not at verbose level.
        LogUtil.d(req.toString());
        try
        {
            RemoveFriendAns ans = _client.RemoveFriend(req);

            LogUtil.d(ans.toString());

            // The code comes from the answer's public ret field, and no result values are stored.
            ret = ans.ret;
        } catch (TException e)
        {
            // A TException is logged by its message and mapped to ReturnCode.Error.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
