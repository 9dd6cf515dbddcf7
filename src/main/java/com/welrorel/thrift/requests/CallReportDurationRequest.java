/*
 * Reports how long a call lasted, and whether it was video, to the server over the inherited
 * Thrift client, keyed by target user and session id, and returns the server's ReturnCode.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.ReportCallDurationAns;
import com.welrorel.thrift.ReportCallDurationReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class CallReportDurationRequest extends RequestBase {

    private String _uid;
    private String _token;
    private String _targetUID;
    private long _SID;
    /**
     * Sent as an int with no range check here; its unit is whatever caller and service agree on.
     */
    private int _duration;
    private boolean _isVideo;

    public CallReportDurationRequest(String uid, String token, String targetUID, long sid,int duration,boolean isVideo, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = targetUID;
        _SID = sid;
        _duration = duration;
        _isVideo = isVideo;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        // Arguments follow ReportCallDurationReq's order: uid, token, target, session id,
        // duration, video flag.
        ReportCallDurationReq req = new ReportCallDurationReq(_uid, _token, _targetUID,_SID,_duration,_isVideo);
        try {
            ReportCallDurationAns ans = _client.ReportCallDuration(req);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage(),e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
