/*
 * Reports an activity, given by aid, with a reason string through the inherited Thrift client's
 * ReportActivity call. Only the answer's ReturnCode comes back. A TException is logged with a
 * class-name prefix and mapped to ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.ReportActivityAns;
import com.welrorel.thrift.ReportActivityReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 举报活动
 */
public class ReportActivityRequest extends RequestBase {
    private String _uid;
    private String _token;
    /**
     * Id of the activity being reported, passed through as given.
     */
    private String _aid;
    private String _reason;


    /**
     * 举报活动请求的构造
     * @param uid
     * @param token
     * @param aid
     * @param reason
     * @param l
     */
    public ReportActivityRequest(String uid, String token,String aid ,String reason ,OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._aid = aid;
        this._reason = reason;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReportActivityReq req = new ReportActivityReq(_uid,_token,_aid,_reason);
        ReturnCode ret = null;
        ReportActivityAns ans = null;
        try {
            ans = _client.ReportActivity(req);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e("ReportActivityRequest: "+e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
