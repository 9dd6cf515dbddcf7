/*
 * Sends a dislike for one activity on behalf of a user and token, and returns only the server's
 * return code. No result values are published.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.DislikeActivityAns;
import com.welrorel.thrift.DislikeActivityReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateDisLikeRequest extends RequestBase
{
    public String _uid;
    public String _token;
    public String _aid;

    public DateDisLikeRequest(String uid, String token, String aid, OnResultListener listener)
    {
        super(listener);
        _uid = uid;
        _token = token;
        _aid = aid;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;
        // The request carries the user id, token and activity id in constructor order.
        DislikeActivityReq req = new DislikeActivityReq(_uid, _token, _aid);

        LogUtil.v(req.toString());
        try
        {
            DislikeActivityAns ans = _client.DislikeActivity(req);

            LogUtil.v(ans.toString());

            ret = ans.getRet();
        } catch (TException e)
        {
            // A TException is logged by its message only and turned into ReturnCode.Error.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
