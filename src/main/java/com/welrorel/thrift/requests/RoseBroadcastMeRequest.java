/*
 * Broadcasts the user's position for an activity through the inherited Thrift client's
 * BroadcastForMeet call, and returns the answer's ReturnCode with no result map. A TException is
 * logged and mapped to ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.BroadcastForMeetAns;
import com.welrorel.thrift.BroadcastForMeetReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 对活动进行广播
 */
public class RoseBroadcastMeRequest extends RequestBase {


    public String _uid;
    public String _token;
    public String _aid;
    /**
     * Coordinates are kept as doubles and sent unchanged; no range check is made here.
     */
    public double _lat;
    public double _lng;


    /**
     * 广播自己
     * @param uid
     * @param token
     * @param aid
     * @param lat
     * @param lng
     * @param l
     */
    public RoseBroadcastMeRequest(String uid, String token,String aid, double lat,double lng,OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._aid = aid;
        this._lat = lat;
        this._lng = lng;
    }

    @Override
    protected ReturnCode sendRequest() {
        // Longitude is passed before latitude, the reverse of the constructor's order.
        BroadcastForMeetReq req = new BroadcastForMeetReq(_uid,_token,_aid,_lng,_lat);
        LogUtil.v(req.toString());
        BroadcastForMeetAns ans = null;
        ReturnCode ret = null;
        try {
            ans= _client.BroadcastForMeet(req);
            LogUtil.v(ans.toString());
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e("error,"+e);
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
