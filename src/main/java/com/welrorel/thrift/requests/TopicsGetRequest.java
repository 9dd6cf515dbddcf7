/*
 * Fetches a random set of preset activities for the user identified by uid and token, and
 * publishes the list under the LIST key of the inherited result map. The fields are set once in
 * the constructor and read when sendRequest runs.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetRandomPresetActivitiesAns;
import com.welrorel.thrift.GetRandomPresetActivitiesReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class TopicsGetRequest extends RequestBase {
    /**
     * Key under which sendRequest stores the activity list in _results.
     */
    public static final String LIST = "LIST";

    private String _token;
    private String _uid;

    public TopicsGetRequest(String uid, String token, OnResultListener l) {
        super(l);
        _token = token;
        _uid = uid;

    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        GetRandomPresetActivitiesReq req = new GetRandomPresetActivitiesReq(_uid, _token);
        GetRandomPresetActivitiesAns ans;
        LogUtil.v(req.toString());
        try {
            ans = _client.GetRandomPresetActivities(req);

            LogUtil.v(ans.toString());
            // A fresh map is built after each completed call, so no entry from an earlier run
            // survives. On a TException the map is not reassigned here.
            _results = new HashMap<>();
            _results.put(LIST, ans.getPreset_activities());
            ret = ans.getRet();

        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }

}
