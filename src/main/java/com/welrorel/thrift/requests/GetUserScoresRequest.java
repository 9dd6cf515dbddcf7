/*
 * Fetches two scores for a user given only by id, and stores the answer's charm under CHARM and
 * its sincerity under SINCERITY. The answer's return code is passed back, or Error when the call
 * throws.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetUserScoresAns;
import com.welrorel.thrift.GetUserScoresReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class GetUserScoresRequest extends RequestBase {
    public static final String SINCERITY = "SINCERITY";
    public static final String CHARM = "CHARM";
    /**
     * The only input. Unlike most requests here, no session token is sent.
     */
    private String _uid;

    public GetUserScoresRequest(String uid, OnResultListener l){
        super(l);
        _uid = uid;
    }

    @Override
    protected ReturnCode sendRequest(){
        GetUserScoresReq req = new GetUserScoresReq(_uid);
        ReturnCode ret = null;
        try{
            GetUserScoresAns ans = _client.GetUserScores(req);
            _results = new HashMap<String, Object>();
            // Charm is stored before sincerity; since the map is a HashMap, that order has no
            // effect on lookups.
            _results.put(CHARM, ans.getCharm());
            _results.put(SINCERITY, ans.getSincerity());
            ret = ans.getRet();
        }catch (TException e){
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
