/*
 * Removes an activity on the server for the given user and token, and returns the server's code.
 * No values are placed in _results.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RemoveActivityAns;
import com.welrorel.thrift.RemoveActivityReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateRemoveRequest extends RequestBase
{
    public String _uid;
    public String _token;
    public String _aid;

    public DateRemoveRequest(String uid, String token, String aid, OnResultListener listener)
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

        // The arguments go into RemoveActivityReq in the order user id, token, activity id.
        RemoveActivityReq req = new RemoveActivityReq(_uid, _token, _aid);

        LogUtil.v(req.toString());
        try
        {
            RemoveActivityAns ans = _client.RemoveActivity(req);

            LogUtil.v(ans.toString());

            ret = ans.getRet();
        } catch (TException e)
        {
            // A TException becomes ReturnCode.Error after its message is logged.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
