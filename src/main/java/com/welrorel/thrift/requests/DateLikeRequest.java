/*
 * Likes an activity for a user and token, attaching a gift of the given rose count, and returns
 * only the server's code.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.Gift;
import com.welrorel.thrift.LikeActivityAns;
import com.welrorel.thrift.LikeActivityReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateLikeRequest extends RequestBase
{
    private int rose;
    public String _uid;
    public String _token;

    public String _aid;

    public DateLikeRequest(String uid, String token, String aid, int rose, OnResultListener listener)
    {
        super(listener);
        _uid = uid;
        _token = token;
        _aid = aid;
        this.rose = rose;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;
        // The rose count always goes out wrapped in a Gift, so a like with 0 roses still sends
        // Gift(0).
        LikeActivityReq req = new LikeActivityReq(_uid, _token, _aid, new Gift(rose));


        LogUtil.v(req.toString());
        try
        {
            LikeActivityAns ans = _client.LikeActivity(req);
            LogUtil.v(ans.toString());

            ret = ans.getRet();
        } catch (TException e)
        {
            // Failures are logged by their message and reported as ReturnCode.Error, and no
            // results are stored.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
