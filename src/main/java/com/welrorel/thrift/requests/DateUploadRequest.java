/*
 * Updates an existing activity identified by uid, token and activity id, and publishes the
 * answer's updated value in _results under UPDATED. The constructor stores its arguments.
 * sendRequest builds an UpdateActivityReq from the three identifying values, copies the rest onto
 * it, some only when non-null, and then makes the single UpdateActivity call.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.Gender;
import com.welrorel.thrift.Gift;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.UpdateActivityAns;
import com.welrorel.thrift.UpdateActivityReq;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class DateUploadRequest extends RequestBase
{

    private String placeDetail;
    public String _uid;
    public String _token;
    public String _aid;
    public String _title;
    public String _desc;
    public String _cover;
    public Gender _sexual;
    public String _place;
    public double _longitude;
    public double _latitude;
    public int _duration;
    public double placeLng;
    public double placeLat;
    public static final String UPDATED = "UPDATED";
    private Gift _gift;

    public DateUploadRequest(String uid, String token, String aid, String title,
                             String desc, String cover, Gender sexual, String place,
                             double longitude, double latitude, int duration, double placeLng,
                             double placeLat, String placeDetail, Gift gift, OnResultListener
                                     listener)
    {
        super(listener);
        _uid = uid;
        _token = token;
        _aid = aid;
        _title = title;
        _desc = desc;
        _cover = cover;
        _sexual = sexual;
        _place = place;
        _longitude = longitude;
        _latitude = latitude;
        _duration = duration;
        this.placeLng = placeLng;
        this.placeLat = placeLat;
        this.placeDetail = placeDetail;
        _gift = gift;
    }

    @Override
    protected ReturnCode sendRequest()
    {
        ReturnCode ret;

        UpdateActivityReq req = new UpdateActivityReq(_uid, _token, _aid);
        // Title, cover, target gender and gift are set only when non-null, so passing null leaves
        // those fields unset on the request.
        if (_title != null)
            req.setTitle(_title);
        if (_cover != null)
            req.setCover(_cover);
        if (_sexual != null)
            req.setTarget_gender(_sexual);
        if (_gift != null)
            req.setGift(_gift);

        // Description, place, both coordinate pairs and the detailed place are set every time, so
        // a caller cannot leave them out, and a 0.0 coordinate is sent as 0.0.
        req.setDesc(_desc);
        req.setPlace(_place);

        req.setLongitude(_longitude);
        req.setLatitude(_latitude);

        // The place coordinates are set latitude first here, while the constructor takes placeLng
        // before placeLat.
        req.setPlace_latitude(placeLat);
        req.setPlace_longitude(placeLng);

        req.setDetailed_place(placeDetail);

        LogUtil.v(req.toString());

        try
        {
            UpdateActivityAns ans = _client.UpdateActivity(req);
            LogUtil.v(ans.toString());

            _results = new HashMap<>();

            _results.put(UPDATED, ans.getUpdated());

            ret = ans.getRet();
        } catch (TException e)
        {
            // A TException gives ReturnCode.Error and leaves _results unassigned.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }

}
