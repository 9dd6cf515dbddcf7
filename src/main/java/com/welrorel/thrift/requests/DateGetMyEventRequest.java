/*
 * Loads the given user's own activities from a checkpoint, and publishes the server time, the
 * activity list and the checkpoint the answer returns in _results.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.MyActivitiesAns;
import com.welrorel.thrift.MyActivitiesReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateGetMyEventRequest extends RequestBase
{
    public static final String NOW = "NOW";
    public static final String LIST = "LIST";
    public static final String CHECK_POINT = "CHECK_POINT";
    public String _uid;
    public String _token;
    public long _checkpoint;

    public DateGetMyEventRequest(String uid, String token, long checkpoint, OnResultListener listener)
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
        // The checkpoint is sent exactly as given. The answer's checkpoint is stored under
        // CHECK_POINT, so the caller can pass it back in a later request.
        MyActivitiesReq req = new MyActivitiesReq(_uid, _token, _checkpoint);

        LogUtil.v(req.toString());

        try
        {
            MyActivitiesAns ans = _client
                    .MyActivities(req);

            LogUtil.v(ans.toString());

            _results = new HashMap<>();
            _results.put(NOW, ans.now);
            _results.put(LIST, ans.activities);
            _results.put(CHECK_POINT, ans.checkpoint);

            ret = ans.getRet();

        } catch (TException e)
        {
            // On a TException the method returns ReturnCode.Error and does not touch _results, so
            // the NOW, LIST and CHECK_POINT keys exist only after a completed call.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
