/*
 * Asks the server for payment info for one item id on behalf of the caller's id and token. The
 * constructor also sets a timeout through the base class. sendRequest logs the item id and the
 * full answer, stores the answer's pay info under PAY_INFO, and returns the answer's code, or
 * Error when the call throws.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetAlipayPayInfoAns;
import com.welrorel.thrift.GetAlipayPayInfoReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class GetAlipayPayInfoRequest extends RequestBase {
    public static final String PAY_INFO = "PAY_INFO";

    private String _uid;
    private String _token;
    private String _itemId;

    public GetAlipayPayInfoRequest(String uid, String token, String itemId, OnResultListener l) {
        super(l);
        _token = token;
        _uid = uid;
        _itemId = itemId;
        // Sets a per-request timeout of 5000 through the base class, as the other pay-info request
        // does. Most requests here leave the base setting alone.
        setTimeout(5000);
    }

    @Override
    protected ReturnCode sendRequest() {
        GetAlipayPayInfoReq req = new GetAlipayPayInfoReq(_uid, _token, _itemId);
        LogUtil.v("Alipay pay info for item " + _itemId);
        ReturnCode ret;
        try {
            GetAlipayPayInfoAns ans = _client.GetAlipayPayInfo(req);
            // Logs the whole answer at verbose level, pay info included.
            LogUtil.v(ans.toString());
            _results = new HashMap<String, Object>();
            _results.put(PAY_INFO, ans.getPay_info());
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
