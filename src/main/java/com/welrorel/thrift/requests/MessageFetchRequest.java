/*
 * Fetches messages for a user and token through the inherited Thrift client. After a returned
 * answer, sendRequest replaces _results with a new map holding the message list under MSG_LIST and
 * the answer's now value under NOW, then returns the answer's ReturnCode. On a TException it
 * returns ReturnCode.Error and does not assign _results.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.FetchMsgsAns;
import com.welrorel.thrift.FetchMsgsReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 获取消息的请求
 */
public class MessageFetchRequest extends RequestBase {
    private String _uid;
    private String _token;

    /**
     * Keys into the _results map; consumers read the fetched list and the now value back by these
     * names.
     */
    public static final String MSG_LIST = "msg_list";
    public static final String NOW = "now";

    public MessageFetchRequest(String uid, String token,OnResultListener l){
        super(l);
        this._uid = uid;
        this._token = token;
    }

    @Override
    protected ReturnCode sendRequest() {
        FetchMsgsReq req = new FetchMsgsReq(_uid,_token);
        LogUtil.v(req.toString());
        FetchMsgsAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.FetchMsgs(req);
            LogUtil.v(ans.toString());
            // A new map is built on each call, so entries from an earlier run of this request do
            // not carry over.
            _results = new HashMap<String,Object>();
            _results.put(MSG_LIST,ans.getMsgs());
            _results.put(NOW,ans.getNow());
            ret = ans.ret;

        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }

        return ret;
    }
}
