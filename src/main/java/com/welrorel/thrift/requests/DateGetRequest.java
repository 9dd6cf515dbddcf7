/*
 * Fetches one activity by id and publishes the server time, the activity, the liked flag, and a
 * rose count taken from the like's gift. The uid is attached as my_uid only when it is non-empty.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetActivityAns;
import com.welrorel.thrift.GetActivityReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateGetRequest extends RequestBase
{
    public static final String NOW = "NOW";
    public static final String DATE = "DATE";
    public static final String LIKED = "LIKED";
    public static final String FOLLOW_ROSES = "FOLLOW_ROSES";

    private String _aid;
    private boolean _first;
    private String _uid;

    public DateGetRequest(String aid, String uid, boolean first, OnResultListener listener)
    {
        super(listener);
        _aid = aid;
        _first = first;
        _uid = uid;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;
        GetActivityReq req = new GetActivityReq(_aid, _first);

        // The request is logged before my_uid is set, so the logged text never shows my_uid.
        LogUtil.v(req.toString());

        // _uid must be non-null, and an empty string leaves my_uid unset.
        if (!_uid.isEmpty())
            req.setMy_uid(_uid);

        try
        {
            GetActivityAns ans = _client
                    .GetActivity(req);

            LogUtil.v(ans.toString());

            _results = new HashMap<>();
            _results.put(NOW, ans.now);
            _results.put(DATE, ans.activity);
            _results.put(LIKED, ans.is_liked);
            // liked_with_gift is optional; without it no roses came with a like, so 0 is reported
            // (callers unbox this value as an int).
            _results.put(FOLLOW_ROSES, ans.liked_with_gift != null ? ans.liked_with_gift.roses : 0);

            ret = ans.getRet();
        } catch (TException e)
        {
            // On a TException none of the four keys is written and ReturnCode.Error is returned.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
