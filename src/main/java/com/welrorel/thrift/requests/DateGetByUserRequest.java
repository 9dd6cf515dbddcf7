/*
 * Fetches the activities published by a given user, or only their count, and exposes the server
 * time, activity list and count in _results. The caller's own id comes from PlayerProxy when the
 * request is sent, not from the constructor.
 */
package com.welrorel.thrift.requests;

import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.GetActivitiesByUserAns;
import com.welrorel.thrift.GetActivitiesByUserReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateGetByUserRequest extends RequestBase
{
    public static final String NOW = "NOW";
    public static final String LIST = "LIST";
    public static final String COUNT = "COUNT";
    public String _uid;

    public boolean _countOnly;

    public DateGetByUserRequest(String uid, boolean countOnly, OnResultListener listener)
    {
        super(listener);
        _uid = uid;

        _countOnly = countOnly;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;
        GetActivitiesByUserReq req = new GetActivitiesByUserReq(_uid, _countOnly);
        // my_uid is read at send time, so it is whatever id PlayerProxy holds at that moment, not
        // at construction.
        req.setMy_uid(PlayerProxy.get().getUID());

        LogUtil.v(req.toString());
        try
        {
            GetActivitiesByUserAns ans = _client.
                    GetActivitiesByUser(req);

            LogUtil.v(ans.toString());

            _results = new HashMap<>();
            // All three keys are written whatever _countOnly was, and LIST holds the answer's
            // activities field as received.
            _results.put(NOW, ans.now);
            _results.put(LIST, ans.activities);
            _results.put(COUNT, ans.count);

            ret = ans.getRet();
        } catch (TException e)
        {
            // On a TException, _results is not written and ReturnCode.Error is returned.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
