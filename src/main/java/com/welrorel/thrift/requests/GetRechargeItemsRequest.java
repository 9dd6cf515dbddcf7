/*
 * Fetches the list of recharge items with a GetRechargeItems request that carries no fields, so no
 * user id or token is needed. The answer's items go under RECHARGE_ITEM_LIST, and its return code
 * is passed back, or Error when the call throws.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetRechargeItemsAns;
import com.welrorel.thrift.GetRechargeItemsReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class GetRechargeItemsRequest extends RequestBase {
    public static final String RECHARGE_ITEM_LIST = "RECHARGE_ITEM_LIST";

    /**
     * Takes only the listener, since the request it sends has no caller data.
     */
    public GetRechargeItemsRequest(OnResultListener l) {
        super(l);

    }
    @Override
    protected ReturnCode sendRequest(){

        GetRechargeItemsReq req = new GetRechargeItemsReq();
        ReturnCode ret = null;
        try{
            GetRechargeItemsAns ans = _client.GetRechargeItems(req);
            _results = new HashMap<String, Object>();
            _results.put(RECHARGE_ITEM_LIST, ans.getItems());
            ret = ans.ret;
        }catch (TException e){
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }

}
