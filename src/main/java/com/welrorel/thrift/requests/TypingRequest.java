/*
 * Sends a typing notice from the user to the target user, with a stop flag, and returns only the
 * server's code. A TException is logged with its stack and reported as ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.TypingAns;
import com.welrorel.thrift.TypingReq;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class TypingRequest extends RequestBase {

    private String _uid;
    private String _token;
    private String _targetUID;
    /**
     * Sent unchanged as the fourth TypingReq argument.
     */
    private boolean _stop;

    public TypingRequest(String uid, String token, String target_uid, boolean stop, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = target_uid;
        _stop = stop;
    }


    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;

        TypingReq req = new TypingReq(_uid, _token, _targetUID, _stop);

        TypingAns ans;
        try {
            ans = _client.Typing(req);
            ret = ans.getRet();
        } catch (TException e) {
            // The exception is passed as well as its message, so the log keeps the stack trace.
            LogUtil.e( "e:" + e.getMessage(), e);
            ret = ReturnCode.Error;
        }

        return ret;

    }

}
