/*
 * Sends one emoticon from the signed-in user to a target user over the Thrift client inherited
 * from RequestBase. The constructor only stores the four strings and the listener. sendRequest
 * builds the request from them and returns the server's ReturnCode, or Error when the call throws
 * a TException.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SendEmoticonAns;
import com.welrorel.thrift.SendEmoticonReq;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class SendEmotionRequest extends RequestBase {
    private String _uid;
    private String _token;
    private String _targetUID;
    private String _emotion;

    public SendEmotionRequest(String uid, String token, String targetUID, String emotion, OnResultListener l) {
        super(l);

        _uid = uid;
        _token = token;
        _targetUID = targetUID;
        _emotion = emotion;
    }


    @Override
    protected ReturnCode sendRequest() {
        // Holds the server's code when the call completes and Error when it throws. No result map
        // is filled for this request.
        ReturnCode ret;
        SendEmoticonReq req = new SendEmoticonReq(_uid, _token, _targetUID, _emotion);
        SendEmoticonAns ans;
        try {
            ans = _client.SendEmoticon(req);
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.toString());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
