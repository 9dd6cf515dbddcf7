/*
 * Asks the server to withdraw an amount to the given Alipay account ID and real name. On a
 * completed call, the credit balance from the answer is stored under ROSES in the inherited result
 * map. The server's code, or Error on a TException, is returned.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.WithdrawAns;
import com.welrorel.thrift.WithdrawReq;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class WithdrawRequest extends RequestBase {

    /**
     * The key's value is the string "BALANCE", the same text as WeChatRechargeRequest.BALANCE, so
     * a lookup by either constant reads the same map entry.
     */
    public static final String ROSES = "BALANCE";

    private String _token;
    private String _uid;
    /**
     * Passed as given. No sign or range check is made before sending.
     */
    private int _amount;
    private String _alipayId;
    private String _realName;

    public WithdrawRequest(String uid, String token, int amount, String alipayId, String realName, OnResultListener l) {
        super(l);

        _token = token;
        _uid = uid;
        _amount = amount;
        _alipayId = alipayId;
        _realName = realName;
    }


    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        WithdrawReq req = new WithdrawReq(_uid, _token, _amount, _alipayId, _realName);
        WithdrawAns ans;
        try {
            ans = _client.Withdraw(req);
            // A new map is built only after the call returns. On a TException _results is not
            // reassigned here.
            _results = new HashMap<>();
            _results.put(ROSES, ans.getBalance_credit());
            ret = ans.getRet();

        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
