/*
 * Uploads the user's longitude, latitude and gender to the server and returns the server's code. A
 * null gender is replaced before sending, and a TException becomes ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.Gender;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.UploadLocationAns;
import com.welrorel.thrift.UploadLocationReq;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class UploadLocationRequest extends RequestBase {
    private String _uid;
    private String _token;

    /**
     * Both coordinates are kept as doubles and passed on as given. No range check is made here.
     */
    private double _longitude;
    private double _latitude;
    private Gender _gender;

    public UploadLocationRequest(String uid, String token, double lng, double lat, Gender g, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _longitude = lng;
        _latitude = lat;
        _gender = g;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;

        // A null gender is sent as UNSET. The field itself is overwritten, so any later call on
        // this same object also sends UNSET.
        if (_gender == null) {
            _gender = Gender.UNSET;
        }
        UploadLocationReq req = new UploadLocationReq(_uid, _token, _longitude, _latitude, _gender);

        LogUtil.v(req.toString());

        UploadLocationAns ans;
        try {
            ans = _client.UploadLocation(req);
            LogUtil.v(ans.toString());
            ret = ans.ret;
        } catch (TException e) {
            e.printStackTrace();
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
