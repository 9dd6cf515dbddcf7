/*
 * Loads the activities the given user has liked, starting from a checkpoint, and publishes the
 * server time, the activity list and the returned checkpoint in _results.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.LikedActivitiesAns;
import com.welrorel.thrift.LikedActivitiesReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateGetMyLikedRequest extends RequestBase
{
    public static final String NOW = "NOW";
    public static final String LIST = "LIST";
    public static final String CHECK_POINT = "CHECK_POINT";
    public String _uid;
    public String _token;
    public long _checkpoint;

    public DateGetMyLikedRequest(String uid, String token, long checkpoint, OnResultListener listener)
    {
        super(listener);
        _uid = uid;
        _token = token;
        _checkpoint = checkpoint;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;
        // The caller's checkpoint goes out unchanged. The answer's own checkpoint is kept under
        // CHECK_POINT, so it can be fed into a further request for the same list.
        LikedActivitiesReq req = new LikedActivitiesReq(_uid, _token, _checkpoint);

        LogUtil.v(req.toString());

        try
        {
            LikedActivitiesAns ans = _client
                    .LikedActivities(req);

            LogUtil.v(ans.toString());

            _results = new HashMap<>();
            _results.put(NOW, ans.now);
            _results.put(LIST, ans.activities);
            _results.put(CHECK_POINT, ans.checkpoint);

            ret = ans.getRet();

        } catch (TException e)
        {
            // Thrift failures are logged by message and returned as ReturnCode.Error, and _results
            // is left unassigned on this path.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
