/*
 * Fetches the users who liked a given activity, starting from a checkpoint, and publishes the user
 * list and the answer's checkpoint in _results under LIST and CHECK_POINT.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetLikedUsersAns;
import com.welrorel.thrift.GetLikedUsersReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class FanFetchRequest extends RequestBase
{

    public String _uid;
    public static final String NOW = "NOW";
    public static final String LIST = "LIST";
    public static final String CHECK_POINT = "CHECK_POINT";
    public String _token;
    public String _dateId;
    public long _checkpoint;

    public FanFetchRequest(String uid, String token, String aid, long checkpoint, OnResultListener
            listener)
    {
        super(listener);
        _uid = uid;
        _token = token;
        // The aid argument is kept as _dateId and sent as the activity id of GetLikedUsersReq.
        _dateId = aid;
        _checkpoint = checkpoint;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;

        // The checkpoint goes out unchanged. The answer's checkpoint is stored under CHECK_POINT,
        // so the caller can pass it into a later request.
        GetLikedUsersReq req = new GetLikedUsersReq(_uid, _token, _dateId, _checkpoint);

        LogUtil.v(req.toString());

        try
        {
            GetLikedUsersAns ans = _client.GetLikedUsers(req);

            LogUtil.v(ans.toString());

            _results = new HashMap<>();
            _results.put(LIST, ans.getUsers());
            _results.put(CHECK_POINT, ans.checkpoint);

            ret = ans.getRet();
        } catch (TException e)
        {
            // Thrift failures become ReturnCode.Error, with _results left unassigned.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
