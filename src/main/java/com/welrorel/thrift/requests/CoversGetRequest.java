/*
 * Requests a set of random covers for the user over the inherited Thrift client and stores the
 * answer's covers list under LIST in the results map.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetRandomCoversAns;
import com.welrorel.thrift.GetRandomCoversReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class CoversGetRequest extends RequestBase{

    public static final String LIST = "LIST";
    private String _token;
    private String _uid;

    public CoversGetRequest(String uid, String token, OnResultListener l) {
        super(l);
        _token = token;
        _uid = uid;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        GetRandomCoversReq req = new GetRandomCoversReq(_uid,_token);
        LogUtil.v(req.toString());
        try {
            GetRandomCoversAns ans = _client.GetRandomCovers(req);
            LogUtil.v(ans.toString());
            _results = new HashMap<>();
            // Stored under LIST whenever an answer arrives; the request and answer are also logged
            // at verbose level.
            _results.put(LIST, ans.getCovers());
            ret = ans.getRet();
        } catch (TException e) {
            // Only the message is logged, without the stack trace, and the code becomes Error.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
