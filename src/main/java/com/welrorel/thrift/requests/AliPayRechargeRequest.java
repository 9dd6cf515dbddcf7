/*
 * Reports a recharge to the server over the inherited Thrift client, optionally with the raw
 * Alipay pay result, and stores the returned coin balance in the results map under BALANCE.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RechargeAns;
import com.welrorel.thrift.RechargeReq;
import com.welrorel.thrift.RechargeType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class AliPayRechargeRequest extends RequestBase {

    public static final String BALANCE = "BALANCE";
    private String _token;
    private String _uid;
    private RechargeType _rechargeType;
    private String _itemId;
    private String _alipayResult;

    public AliPayRechargeRequest(String uid, String token,
                                 RechargeType rechargeType, String itemId, String alipayResult,
                                 OnResultListener l) {
        super(l);
        _token = token;
        _uid = uid;
        _rechargeType = rechargeType;
        _itemId = itemId;
        _alipayResult = alipayResult;
        // Passes 5000 to the base class's setTimeout; among these requests only this one sets its
        // own timeout.
        setTimeout(5000);
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        RechargeReq req = new RechargeReq(_uid, _token, _rechargeType, _itemId);
        // The request is logged before the Alipay result is attached, so this log line never
        // includes that field.
        LogUtil.v(req.toString());

        // With a null result the optional field stays unset and the request is sent without it.
        if (_alipayResult != null){
            req.setAlipay_pay_result(_alipayResult);
        }
        try {
            RechargeAns ans = _client.Recharge(req);
            LogUtil.v(ans.toString());
            _results = new HashMap<>();
            _results.put(BALANCE, ans.getBalance_coins());
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
