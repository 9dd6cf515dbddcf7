/*
 * Asks the server for the user's remaining withdraw count for today through the inherited Thrift
 * client. On a returned answer, the answer's times value goes into _results under TIMES and its
 * ReturnCode is returned. A TException is logged and mapped to ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RemainingWithdrawTodayAns;
import com.welrorel.thrift.RemainingWithdrawTodayReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 获取今日剩余次数的请求
 */
public class RemainingWithdrawTodayRequest extends RequestBase {

    private String _token;
    private String _uid;

    public static final String TIMES = "TIMES";

    /**
     * Arguments are uid then token, matching the order used in sendRequest, even though the fields
     * are assigned here in the other order.
     */
    public RemainingWithdrawTodayRequest(String uid,String token,OnResultListener l){
        super(l);
        this._token = token;
        this._uid = uid;
    }

    @Override
    protected ReturnCode sendRequest() {

        RemainingWithdrawTodayReq req = new RemainingWithdrawTodayReq(_uid,_token);
        LogUtil.v(req.toString());

        RemainingWithdrawTodayAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.RemainingWithdrawToday(req);
            LogUtil.v(ans.toString());
            _results = new HashMap<String,Object>();
            // The count is stored whatever the ReturnCode, so callers should check the code before
            // reading TIMES.
            _results.put(TIMES,ans.getTimes());
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }

}
