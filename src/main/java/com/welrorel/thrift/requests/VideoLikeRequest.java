/*
 * Sends a like for the target user, tagged with a date ID and a numeric sid, and returns the
 * server's code. The request and the answer are logged, and a TException is logged with its stack
 * and becomes ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.VideoLikeUserAns;
import com.welrorel.thrift.VideoLikeUserReq;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class VideoLikeRequest extends RequestBase {
    private String _uid;
    private String _token;
    private String _dateID;
    private String _targetUID;
    /**
     * A long passed unchanged as the last VideoLikeUserReq field, after the date ID and target
     * uid.
     */
    private long _sid;

    public VideoLikeRequest(String uid, String token, String date_ID, String target_uid, long sid, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _dateID = date_ID;
        _targetUID = target_uid;
        _sid = sid;
    }


    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;

        // The argument order must match VideoLikeUserReq's constructor: uid, token, date ID,
        // target uid, sid.
        VideoLikeUserReq req = new VideoLikeUserReq(_uid, _token, _dateID, _targetUID, _sid);

        VideoLikeUserAns ans;

        LogUtil.v(req.toString());
        try {
            ans = _client.VideoLikeUser(req);

            LogUtil.v(ans.toString());
            ret = ans.getRet();

        } catch (TException e) {
            LogUtil.e( "e:" + e.getMessage(), e);
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
