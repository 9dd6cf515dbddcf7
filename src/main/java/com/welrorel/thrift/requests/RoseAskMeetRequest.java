/*
 * Sends a meet request from the user to a target within an activity, through the inherited Thrift
 * client's RequestMeet call. On a returned answer, the meet id is stored in _results under MEET_ID
 * and the answer's ReturnCode is returned. A TException is logged and mapped to ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.RequestMeetAns;
import com.welrorel.thrift.RequestMeetReq;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 向用户请求见面
 *
 */
public class RoseAskMeetRequest extends RequestBase {

    /**
     * Fields are public, so callers can change them between construction and sendRequest.
     */
    public String _uid;
    public String _token;
    public String _aid;
    public String _targetID;
    public static final String MEET_ID = "mid";

    /**
     * 向用户发出见面请求
     * @param uid
     * @param token
     * @param aid
     * @param targetID
     * @param l
     */
    public RoseAskMeetRequest(String uid, String token,String aid,String targetID, OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._aid = aid;
        this._targetID = targetID;
    }

    @Override
    protected ReturnCode sendRequest() {
        // The target id comes before the activity id here, the reverse of the constructor's
        // parameter order.
        RequestMeetReq req = new RequestMeetReq(_uid,_token,_targetID,_aid);
        LogUtil.v(req.toString());
        RequestMeetAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.RequestMeet(req);
            LogUtil.v(ans.toString());
            _results = new HashMap<String, Object>();
            _results.put(MEET_ID, ans.getMeet_id());
            ret = ans.getRet();

        } catch (TException e) {
            LogUtil.e("error,"+e);
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
