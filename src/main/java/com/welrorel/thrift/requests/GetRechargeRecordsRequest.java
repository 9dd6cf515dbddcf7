/*
 * Fetches one page of the caller's recharge records from the given checkpoint. The answer's
 * records go under RECHARGE_LIST and the answer's checkpoint under CHECK_POINT. The return code is
 * the answer's, or Error when the call throws.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetRechargeRecordsAns;
import com.welrorel.thrift.GetRechargeRecordsReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class GetRechargeRecordsRequest extends RequestBase {
    public static final String RECHARGE_LIST = "RECHARGE_LIST";
    public static final String CHECK_POINT = "CHECK_POINT";

    private String _uid;
    private String _token;
    /**
     * Sent as-is and never updated. The checkpoint the server returns is available only through
     * CHECK_POINT.
     */
    private long   _checkpoint;

    public GetRechargeRecordsRequest(String uid, String token, long checkpoint, OnResultListener l){
        super(l);
        _uid = uid;
        _token = token;
        _checkpoint = checkpoint;
    }
    @Override
    protected ReturnCode sendRequest() {
        GetRechargeRecordsReq req = new GetRechargeRecordsReq(_uid, _token, _checkpoint);
        ReturnCode ret = null;
        try{
            GetRechargeRecordsAns ans = _client.GetRechargeRecords(req);
            _results = new HashMap<String, Object>();
            _results.put(RECHARGE_LIST, ans.getRecords());
            _results.put(CHECK_POINT, ans.getCheckpoint());
            ret = ans.ret;
        }catch (TException e){
            // No map is built here, so results from an earlier run of this object, if any, remain
            // in _results.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }

}
