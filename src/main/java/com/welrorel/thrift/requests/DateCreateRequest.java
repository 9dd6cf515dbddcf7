/*
 * Creates a new activity on the server from the values captured in the constructor. It returns the
 * server's time and, when creation succeeded, the new activity's id and creation time. The
 * constructor copies every argument into fields. sendRequest packs them into one
 * CreateActivityReq, calls CreateActivity on the inherited Thrift client, and maps the answer into
 * _results under the public key constants.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.CreateActivityAns;
import com.welrorel.thrift.CreateActivityReq;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.Gift;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateCreateRequest extends RequestBase
{
    public static final String AID = "aid";
    public static final String CREATE_TIME = "CREATE_TIME";
    public static final String NOW = "now";

    public String _uid;
    public String _token;
    public String _title;
    public String _description;
    public String _cover;
    public Gender _sexual;
    public String _place;
    public double _longitude;
    public double _latitude;
    public int _duration;
    public double _placeLat;
    public double _placeLng;
    public int _rose;
    private String _placeDetail;

    /**
     * The place coordinates arrive longitude first (placeLng, placeLat) and reach
     * CreateActivityReq in that same order, just as the user's own position is passed longitude
     * then latitude.
     */
    public DateCreateRequest(String uid, String token, String title, String description, String cover, Gender sexual,
                             String place, double longitude, double latitude, int duration, double placeLng, double
                                     placeLat, String placeDetail, int rose, OnResultListener listener)
    {
        super(listener);
        _uid = uid;
        _token = token;
        _title = title;
        _description = description;
        _cover = cover;
        _sexual = sexual;
        _place = place;
        _longitude = longitude;
        _latitude = latitude;
        _duration = duration;
        _placeLat = placeLat;
        _placeLng = placeLng;
        _placeDetail = placeDetail;
        _rose = rose;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;
        // The rose count is always wrapped in a Gift, so a count of 0 still sends Gift(0) rather
        // than no gift.
        CreateActivityReq req = new CreateActivityReq(_uid, _token, _title, _description, _cover, _sexual, _place,
                _longitude, _latitude, _duration, _placeLng, _placeLat, _placeDetail,new Gift(_rose));

        LogUtil.v(req.toString());

        try
        {
            CreateActivityAns ans = _client.CreateActivity(req);

            LogUtil.v(ans.toString());

            _results = new HashMap<>();
            // getCreated() may be unset when the server answers with an error code, so the
            // activity values are only added when a created activity is present.
            _results.put(NOW, ans.getNow());
            if (ans.getCreated() != null)
            {
                _results.put(AID, ans.getCreated().getAid());
                _results.put(CREATE_TIME, ans.getCreated().getCreate_time());
            }

            ret = ans.getRet();
        } catch (TException e)
        {
            // A TException gives ReturnCode.Error and leaves _results unassigned, so the NOW, AID
            // and CREATE_TIME keys are written only when the call completes.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
