/*
 * Places a call to the target user over the inherited Thrift client; on reply it stores the new
 * session id under SID and the send time under SEND_TIME.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.CallAns;
import com.welrorel.thrift.CallReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class CallRequest extends RequestBase {

    /**
     * Result keys read from _results after the call: SID holds the session id, SEND_TIME the
     * server send time.
     */
    public static final String SID = "sid";
    public static final String SEND_TIME = "SEND_TIME";

    private String _uid;
    private String _token;
    private String _targetUID;
    private boolean _video;


    public CallRequest(String uid, String token, String target_uid, boolean video, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = target_uid;
        _video = video;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        CallReq req = new CallReq(_uid, _token, _targetUID,_video);
        LogUtil.v(req.toString());
        try {
            CallAns ans = _client.Call(req);
            LogUtil.v(ans.toString());
            // Both keys are filled whenever an answer arrives, even when its return code signals
            // failure; a TException leaves _results unassigned here.
            _results = new HashMap<>();
            _results.put(SID,ans.getSession_id());
            _results.put(SEND_TIME,ans.getSend_time());
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage(),e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
