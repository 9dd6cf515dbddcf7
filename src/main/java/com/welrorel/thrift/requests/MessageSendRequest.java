/*
 * Sends one message from a user to a target uid through the inherited Thrift client. Every field,
 * including the MType and the retry flag, is fixed in the constructor and copied into a SendMsgReq
 * when sendRequest runs. On a returned answer, the send time is stored in _results under SEND_TIME
 * and the answer's ReturnCode is returned. A TException yields ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.MType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SendMsgAns;
import com.welrorel.thrift.SendMsgReq;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 消息发送的请求
 */
public class MessageSendRequest extends RequestBase {
    /**
     * Key under which the answer's send time is placed in _results.
     */
    public static final String SEND_TIME = "SEND_TIME";

    private String _uid;
    private String _token;
    private String _targetUID;
    private String _payload;
    private String _summary;
    private MType _type;
    /**
     * Forwarded unchanged as the request's retry flag; this class does not resend anything itself.
     */
    private boolean _isRetry;

    /**
     * 发送消息从构造
     * @param uid
     * @param token
     * @param targetUID
     * @param payload
     * @param summary
     * @param type
     * @param isRetry
     * @param l
     */
    public MessageSendRequest(String uid,String token,String targetUID,String payload,String summary,MType type,boolean isRetry
            ,OnResultListener l){
        super(l);
        this._uid = uid;
        this._token = token;
        this._targetUID = targetUID;
        this._payload = payload;
        this._summary = summary;
        this._type = type;
        this._isRetry = isRetry;
    }

    @Override
    protected ReturnCode sendRequest() {
        SendMsgReq req = new SendMsgReq(_uid,_token,_targetUID,_payload,_summary,_type,_isRetry);
        SendMsgAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.SendMsg(req);
            // _results is only replaced after the call returns, so a send that throws leaves any
            // earlier map in place.
            _results = new HashMap<String,Object>();
            _results.put(SEND_TIME,ans.getSend_time());
            ret = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
