/*
 * Asks the server for nearby users for an activity at the given position, through the inherited
 * Thrift client's GetNearbyUsersForMeet call. On a returned answer, the answer's uids list is
 * stored in _results under LIST and its ReturnCode is returned. A TException is logged and mapped
 * to ReturnCode.Error, and _results is not assigned by this call.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetNearbyUsersForMeetAns;
import com.welrorel.thrift.GetNearbyUsersForMeetReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 获取附近的人在进行见面
 *
 */
public class RoseFindNearbyRequest extends RequestBase {


    public static final String LIST = "LIST";

    public String _uid;
    public String _token;
    public String _aid;
    public double _lat;
    public double _lng;
    /**
     * Sent as the request's last field; this class does not set its unit or check its range.
     */
    public int _timeout;

    public RoseFindNearbyRequest(String uid, String token,String aid,double lat,double lng,int timeout, OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._aid = aid;
        this._lat = lat;
        this._lng = lng;
        this._timeout = timeout;
    }

    @Override
    protected ReturnCode sendRequest() {
        // As in RoseBroadcastMeRequest, longitude goes before latitude, the reverse of the
        // constructor's order.
        GetNearbyUsersForMeetReq req = new GetNearbyUsersForMeetReq(_uid,_token,_aid,_lng,_lat,_timeout);
        LogUtil.v(req.toString());
        GetNearbyUsersForMeetAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.GetNearbyUsersForMeet(req);
            LogUtil.v(ans.toString());
            _results = new HashMap<String,Object>();
            _results.put(LIST,ans.uids);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;

        }
        return ret;
    }
}
