/*
 * Reports another user, given by uid, with a reason string through the inherited Thrift client's
 * ReportUser call. It returns the answer's ReturnCode and no result map. A TException is logged
 * with a class-name prefix and turned into ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.ReportUserAns;
import com.welrorel.thrift.ReportUserReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 举报用户
 */
public class ReportUserRequest extends RequestBase {

    private String _uid;
    private String _token;
    /**
     * Uid of the user being reported; _uid and _token identify the reporter.
     */
    private String _reportUid;
    private String _reason;

    /**
     * 用户举报请求构造
     * @param uid
     * @param token
     * @param reportUid
     * @param reason
     * @param l
     */
    public ReportUserRequest(String uid, String token,String reportUid,String reason,OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._reportUid = reportUid;
        this._reason = reason;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReportUserReq req = new ReportUserReq(_uid,_token,_reportUid,_reason);
        ReportUserAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.ReportUser(req);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e("ReportUserRequest :"+e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
