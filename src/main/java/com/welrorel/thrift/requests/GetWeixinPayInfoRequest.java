/*
 * Asks the server for payment info for one item id. The request carries the caller's id, the item
 * id, the APP trade type and a fixed address string. The constructor sets a timeout through the
 * base class. Both the request and the answer are logged at verbose level; the answer's pay info
 * goes under PAY_INFO and its tid under TID, and the answer's code is returned, or Error when the
 * call throws.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetWeixinPayInfoAns;
import com.welrorel.thrift.GetWeixinPayInfoReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.WeixinTradeType;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class GetWeixinPayInfoRequest extends RequestBase {
    public static final String PAY_INFO = "PAY_INFO";
    public static final String TID = "TID";

    private String _uid;
    private String _token;
    private String _itemId;

    public GetWeixinPayInfoRequest(String uid, String token, String itemId, OnResultListener l) {
        super(l);
        _token = token;
        _uid = uid;
        _itemId = itemId;
        // Same 5000 timeout as the other pay-info request, set through the base class.
        setTimeout(5000);
    }

    @Override
    protected ReturnCode sendRequest() {
        GetWeixinPayInfoReq req = new GetWeixinPayInfoReq(_uid, _itemId, WeixinTradeType.APP, "192.168.1.1");
        LogUtil.v(req.toString());
        ReturnCode ret;
        try {
            GetWeixinPayInfoAns ans = _client.GetWeixinPayInfo(req);
            LogUtil.v(ans.toString());
            _results = new HashMap<String, Object>();
            _results.put(PAY_INFO, ans.getPay_info());
            // Two keys are filled here, unlike the single PAY_INFO entry of the other pay-info
            // request.
            _results.put(TID, ans.getTid());
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
