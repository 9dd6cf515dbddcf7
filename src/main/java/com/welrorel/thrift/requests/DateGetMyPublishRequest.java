/*
 * Builds a MyActivitiesReq from the uid, token and checkpoint given at construction and calls
 * MyActivities on the inherited client. It then copies the answer's time, activity list and
 * checkpoint into _results under the three key constants.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.MyActivitiesAns;
import com.welrorel.thrift.MyActivitiesReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 获取本人的活动信息请求
 *
 */
public class DateGetMyPublishRequest extends RequestBase {
    public static final String NOW = "NOW";
    public static final String LIST = "LIST";
    public static final String CHECK_POINT = "CHECK_POINT";
    /**
     * The answer's checkpoint is stored under CHECK_POINT and is not written back into this field.
     */
    public long _checkpoint;
    public String _uid;
    public String _token;

    public DateGetMyPublishRequest(String uid, String token, long checkpoint, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _checkpoint = checkpoint;
    }

    @Override
    protected ReturnCode sendRequest() {
        MyActivitiesReq req = new MyActivitiesReq(_uid, _token, _checkpoint);
        LogUtil.v(req.toString());
        ReturnCode ret;
        try {
            MyActivitiesAns ans = _client.MyActivities(req);
            LogUtil.v(ans.toString());
            // _results is replaced only when the call succeeds; on a TException it is left as it
            // was and Error is returned.
            _results = new HashMap<String, Object>();
            _results.put(NOW, ans.now);
            _results.put(LIST, ans.activities);
            _results.put(CHECK_POINT, ans.checkpoint);
            // The result is the answer's own return code, not a fixed success value.
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
