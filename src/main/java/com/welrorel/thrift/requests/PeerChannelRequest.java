/*
 * Relays a signalling payload from one user to a target uid within a numbered session, using the
 * inherited Thrift client's PeerChannel call. The payload is passed through as an opaque string.
 * Only the answer's ReturnCode is returned, and a TException becomes ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.PeerChannelAns;
import com.welrorel.thrift.PeerChannelReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 对端信号传递
 */
public class PeerChannelRequest extends RequestBase {

    private String _uid;
    private String _token;
    private String _targetUID;
    /**
     * Session id sent with the payload; this class passes it through without checking it.
     */
    private long _SID;
    private String _payload;

    /**
     * 频道Peer信令处理
     * @param uid
     * @param token
     * @param targetUID
     * @param SID
     * @param payload
     * @param l
     */
    public PeerChannelRequest(String uid, String token, String targetUID, long SID, String payload, OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._targetUID = targetUID;
        this._SID = SID;
        this._payload = payload;
    }

    @Override
    protected ReturnCode sendRequest() {
        PeerChannelReq req = new PeerChannelReq(_uid,_token,_targetUID,_SID,_payload);
        // The request is logged at verbose level before the call, so it appears in the log even
        // when the call then fails.
        LogUtil.v(req.toString());
        ReturnCode ret = null;
        PeerChannelAns ans = null;
        try {
            ans = _client.PeerChannel(req);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
