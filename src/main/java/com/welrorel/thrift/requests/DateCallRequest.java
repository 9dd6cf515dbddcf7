/*
 * Sends a date call about an activity to another user through the Thrift client, and reports the
 * session id and send time. The constructor only stores its arguments. sendRequest builds the
 * DateCallReq, makes the blocking call and fills _results before it returns the server's code.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.DateCallAns;
import com.welrorel.thrift.DateCallReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateCallRequest extends RequestBase
{
    public static final String SID = "sid";
    public static final String TIME = "time";

    private String _uid;
    private String _token;
    private String _targetUID;
    private String _aid;

    public DateCallRequest(String uid, String token, String target_uid, String aid, OnResultListener listener)
    {
        super(listener);
        _uid = uid;
        _token = token;
        _targetUID = target_uid;
        _aid = aid;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;
        // DateCallReq takes the activity id before the target user id, which is the reverse of the
        // constructor's order.
        DateCallReq req = new DateCallReq(_uid, _token, _aid, _targetUID);


        LogUtil.v(req.toString());

        try
        {
            DateCallAns ans = _client.DateCall(req);

            LogUtil.v(ans.toString());

            _results = new HashMap<>();
            _results.put(SID, ans.getSession_id());
            _results.put(TIME, ans.getSend_time());

            ret = ans.getRet();
        } catch (TException e)
        {
            LogUtil.e(e.getMessage(), e);
            // A TException skips the map assignment, so _results is only meaningful after a
            // non-error code.
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
