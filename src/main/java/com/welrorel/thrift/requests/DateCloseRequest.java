/*
 * Asks the server to close an activity for the given user and token, and returns only the server's
 * return code, with no result values.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.CloseActivityAns;
import com.welrorel.thrift.CloseActivityReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateCloseRequest extends RequestBase
{
    public String _uid;
    public String _token;
    public String _aid;

    public DateCloseRequest(String uid, String token, String aid, OnResultListener listener)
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
        // The arguments go to CloseActivityReq in constructor order: user id, token, activity id.
        CloseActivityReq req = new CloseActivityReq(_uid, _token, _aid);

        LogUtil.v(req.toString());

        try
        {
            CloseActivityAns ans = _client.CloseActivity(req);

            LogUtil.v(ans.toString());

            ret = ans.getRet();
        } catch (TException e)
        {
            // Any Thrift failure is logged and reported as ReturnCode.Error, and nothing is stored
            // in _results on either path.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
