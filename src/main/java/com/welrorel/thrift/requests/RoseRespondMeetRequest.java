/*
 * Answers another user's meet request by meet id, accepting or declining it, through the inherited
 * Thrift client's RespondMeet call. It returns the answer's ReturnCode with no result map. A
 * TException is logged and mapped to ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.RespondMeetAns;
import com.welrorel.thrift.RespondMeetReq;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 响应对方的见面请求
 *
 */
public class RoseRespondMeetRequest extends RequestBase {
    public String _uid;
    public String _token;
    public String _aid;
    public String _targetID;
    public boolean _accept;
    /**
     * Id of the meet being answered, sent unchanged as a long.
     */
    public long _meetID;


    public RoseRespondMeetRequest(String uid, String token,String aid,String targetID,long meet_id,boolean accept, OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._aid = aid;
        this._targetID = targetID;
        this._accept = accept;
        this._meetID = meet_id;
    }

    @Override
    protected ReturnCode sendRequest() {
        // The target id goes before the activity id, and meet id precedes the accept flag; this
        // order differs from the constructor for the two ids.
        RespondMeetReq req = new RespondMeetReq(_uid,_token,_targetID,_aid,_meetID,_accept);
        LogUtil.v(req.toString());
        RespondMeetAns ans = null;
        ReturnCode ret = null;
        try {
            ans =  _client.RespondMeet(req);
            LogUtil.v(ans.toString());
            ret = ans.getRet();

        } catch (TException e) {
            LogUtil.e("error,"+e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
