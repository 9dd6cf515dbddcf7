/*
 * Queries activities filtered by target gender around a longitude and latitude point, starting
 * from a checkpoint. It publishes the server time, the activity list and the returned checkpoint
 * in _results. The requester's uid is optional and is attached only when non-empty.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.Gender;
import com.welrorel.thrift.GetActivitiesAns;
import com.welrorel.thrift.GetActivitiesReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateGetPublishRequest extends RequestBase
{
    public static final String NOW = "NOW";
    public static final String LIST = "LIST";
    public static final String CHECK_POINT = "CHECK_POINT";
    private Gender _sexual;
    private double _longitude;
    private double _latitude;
    private long _checkpoint;
    private String _uid;

    public DateGetPublishRequest(Gender sexual, double longitude, double latitude, long checkpoint, String uid, OnResultListener listener)
    {
        super(listener);
        _sexual = sexual;
        _longitude = longitude;
        _latitude = latitude;
        _checkpoint = checkpoint;
        _uid = uid;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;
        // GetActivitiesReq takes the gender, then longitude before latitude, then the checkpoint,
        // which matches the constructor's order.
        GetActivitiesReq req = new GetActivitiesReq(_sexual, _longitude, _latitude, _checkpoint);

        // _uid must not be null because isEmpty is called on it. An empty string sends the request
        // with my_uid left unset.
        if (!_uid.isEmpty())
        {
            req.setMy_uid(_uid);
        }

        LogUtil.v(req.toString());

        try
        {
            GetActivitiesAns ans = _client
                    .GetActivities(req);

            LogUtil.v(ans.toString());

            _results = new HashMap<>();
            _results.put(NOW, ans.now);
            _results.put(LIST, ans.activities);
            _results.put(CHECK_POINT, ans.checkpoint);

            ret = ans.getRet();
        } catch (TException e)
        {
            // Thrift errors become ReturnCode.Error, with _results left unassigned.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
