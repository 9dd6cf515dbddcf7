/*
 * Asks the server to recharge the user's account with one item of the given recharge type. On a
 * completed call, the balance from the answer is stored under BALANCE in the inherited result map.
 * When a tid is given, the request also carries it with the WeChat trade type set to APP.
 * Otherwise both fields are left off.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RechargeAns;
import com.welrorel.thrift.RechargeReq;
import com.welrorel.thrift.RechargeType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.WeixinTradeType;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class WeChatRechargeRequest extends RequestBase {
    public static final String BALANCE = "BALANCE";

    private String _token;
    private String _uid;
    private RechargeType _rechargeType;
    private String _itemId;
    private String _tid;

    public WeChatRechargeRequest(String uid, String token, RechargeType rechargeType, String itemId, String tid, OnResultListener l) {
        super(l);

        _token = token;
        _uid = uid;
        _rechargeType = rechargeType;
        _itemId = itemId;
        _tid = tid;
        // Passes 5000 to the inherited setTimeout while the request is being built, before
        // sendRequest can run.
        setTimeout(5000);
    }

    @Override
    protected ReturnCode sendRequest() {
        RechargeReq req = new RechargeReq(_uid, _token, _rechargeType, _itemId);
        RechargeAns ans;

        // The request is logged before tid and trade type are added, so this log line shows
        // neither.
        LogUtil.v(req.toString());
        // For example, tid "t1" sets both tid and trade type APP, while a null tid sends neither.
        if (_tid != null) {
            req.setTid(_tid);
            req.setWeixin_trade_type(WeixinTradeType.APP);
        }
        ReturnCode ret;
        try {
            ans = _client.Recharge(req);
            LogUtil.v(ans.toString());
            _results = new HashMap<>();
            // The balance is stored before ret is read, so the entry exists whatever code came
            // back.
            _results.put(BALANCE, ans.getBalance_coins());
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
