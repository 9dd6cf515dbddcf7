/*
 * Fetches one page of the caller's withdraw records starting at the given checkpoint, in the same
 * shape as the recharge-records request. The answer's records go under WITHDRAW_LIST and its
 * checkpoint under CHECK_POINT. The return code is the answer's, or Error when the call throws.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetWithdrawRecordsAns;
import com.welrorel.thrift.GetWithdrawRecordsReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class GetWithdrawRecordsRequest extends RequestBase {
    public static final String WITHDRAW_LIST = "WITHDRAW_LIST";
    public static final String CHECK_POINT = "CHECK_POINT";

    private String _uid;
    private String _token;
    /**
     * Sent as-is and never updated. The checkpoint the server returns is reported only through the
     * results map.
     */
    private long   _checkpoint;

    public GetWithdrawRecordsRequest(String uid, String token, long checkpoint, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _checkpoint = checkpoint;
    }

    @Override
    protected ReturnCode sendRequest() {
        GetWithdrawRecordsReq req = new GetWithdrawRecordsReq(_uid, _token, _checkpoint);
        ReturnCode ret = null;
        try{
            GetWithdrawRecordsAns ans = _client.GetWithdrawRecords(req);
            _results = new HashMap<String, Object>();
            _results.put(WITHDRAW_LIST, ans.getRecords());
            _results.put(CHECK_POINT, ans.getCheckpoint());
            ret = ans.ret;
        }catch (TException e){
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
