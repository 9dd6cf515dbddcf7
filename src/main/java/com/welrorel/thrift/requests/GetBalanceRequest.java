/*
 * Reads the caller's balance with one GetBalance call and stores two values from the answer:
 * credit under CREDIT and coins under COINS. The answer's return code is passed back, or Error
 * when the call throws. Both paths assign ret, so its null start value is never returned.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetBalanceAns;
import com.welrorel.thrift.GetBalanceReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class GetBalanceRequest extends RequestBase {
    public static final String CREDIT = "credit";
    /**
     * Upper-case key string, unlike the lower-case CREDIT key beside it, so lookups must use the
     * constants.
     */
    public static final String COINS = "COINS";

    private String _token;
    private String _uid;

    public GetBalanceRequest(String uid, String token, OnResultListener l){
        super(l);
        _token = token;
        _uid = uid;

    }

    @Override
    protected ReturnCode sendRequest(){
        GetBalanceReq req = new GetBalanceReq(_uid, _token);
        ReturnCode ret= null;
        try{
            GetBalanceAns ans = _client.GetBalance(req);
            _results = new HashMap<String, Object>();
            _results.put(CREDIT, ans.getCredit());
            _results.put(COINS, ans.getCoins());
            ret = ans.getRet();
        }catch (TException e){
            LogUtil.e(e.getMessage());
            ret= ReturnCode.Error;
        }
        return ret;
    }
}
