/*
 * Registers the device with the server. It sends uid, token and device ID with the device type
 * fixed to Android, and adds the two push tokens through optional setters. sendRequest logs the
 * request and the answer and returns the server's code, or Error when the Thrift call throws.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.DeviceType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.UpdateDeviceInfoAns;
import com.welrorel.thrift.UpdateDeviceInfoReq;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class UploadDeviceRequest extends RequestBase {

    private String uid;
    private String token;
    private String deviceID;
    private String fcmToken;
    private String miToken;

    public UploadDeviceRequest(String uid, String token, String deviceID, String fcmToken, String miToken, OnResultListener l) {
        super(l);
        this.uid = uid;
        this.token = token;
        this.deviceID = deviceID;
        this.fcmToken = fcmToken;
        this.miToken = miToken;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        UpdateDeviceInfoReq req = new UpdateDeviceInfoReq(uid, token, deviceID, DeviceType.Android);
        // Both push tokens are set after construction on every request, whatever values the caller
        // passed in.
        req.setFcm_token(fcmToken);
        req.setMipush_token(miToken);
        LogUtil.v(req.toString());

        UpdateDeviceInfoAns ans;
        try {
            ans = _client.UpdateDeviceInfo(req);
            LogUtil.v(ans.toString());
            ret = ans.ret;
        } catch (TException e) {
            // This failure goes to standard error through printStackTrace rather than through
            // LogUtil.
            e.printStackTrace();
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
