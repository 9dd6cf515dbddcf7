/*
 * Sends a pass on the target user, tagged with a date ID and a numeric sid, and returns the
 * server's code. The flow is the same as VideoLikeRequest except for the request type and the
 * VideoPassUser call.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.VideoPassUserAns;
import com.welrorel.thrift.VideoPassUserReq;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class VideoPassRequest extends RequestBase {
    private String _uid;
    private String _token;
    private String _dateID;
    private String _targetUID;
    /**
     * A long passed unchanged as the last VideoPassUserReq field, after the date ID and target
     * uid.
     */
    private long _sid;

    public VideoPassRequest(String uid, String token, String date_ID, String target_uid, long sid, OnResultListener l) {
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

        VideoPassUserReq req = new VideoPassUserReq(_uid, _token, _dateID, _targetUID, _sid);

        VideoPassUserAns ans;

        LogUtil.v(req.toString());
        try {
            ans = _client.VideoPassUser(req);

            LogUtil.v(ans.toString());
            ret = ans.getRet();

        } catch (TException e) {
            // The exception is logged with its stack, and the caller gets Error rather than the
            // exception.
            LogUtil.e( "e:" + e.getMessage(), e);
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
