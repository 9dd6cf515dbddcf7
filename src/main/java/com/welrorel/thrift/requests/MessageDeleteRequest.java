/*
 * Deletes a batch of messages, given by their numeric ids, for a user and token through the
 * inherited Thrift client, and returns the server's ReturnCode without filling any result map.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.DelMsgsAns;
import com.welrorel.thrift.DelMsgsReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.List;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 删除信息请求对象
 */
public class MessageDeleteRequest extends RequestBase {
    private String _uid;
    private String _token;
    /**
     * Only the list reference is stored, so whatever the caller's list holds when sendRequest runs
     * is what gets sent.
     */
    private List<Long> _msgids;

    /**
     * 删除信息请求的构造
     * @param uid
     * @param token
     * @param msgids
     * @param l
     */
    public MessageDeleteRequest(String uid,String token,List<Long> msgids ,OnResultListener l){
        super(l);
        this._uid = uid;
        this._token = token;
        this._msgids = msgids;
    }

    @Override
    protected ReturnCode sendRequest() {
        DelMsgsReq req = new DelMsgsReq(_uid,_token,_msgids);
        LogUtil.d(req.toString());
        DelMsgsAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.DelMsgs(req);
            ret = ans.ret;
        } catch (TException e) {
            // A TException is logged and mapped to ReturnCode.Error, so the caller gets a code
            // rather than an exception.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
