/*
 * Looks up another user's profile by uid through the inherited Thrift client, sending only that
 * uid and no session token. On a returned answer, the user info is put in _results under
 * PEOPLE_INFO and the answer's ReturnCode is returned.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetUserInfoAns;
import com.welrorel.thrift.GetUserInfoReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 获取他人信息的请求
 */
public class PeopleFetchRequest extends RequestBase {
    private String _uid;

    public static final String PEOPLE_INFO = "PEOPLE_INFO";

    /**
     * 构造参数取得他人信息
     * @param UID
     * @param l
     */
    public PeopleFetchRequest(String UID ,OnResultListener l) {
        super(l);
        this._uid = UID;
    }

    @Override
    protected ReturnCode sendRequest() {
        GetUserInfoReq req = new GetUserInfoReq(_uid);
        // Starts at ReturnCode.Error, so the method reports an error unless the call returns an
        // answer.
        ReturnCode returnCode = ReturnCode.Error;
        try {
            GetUserInfoAns ans = _client.GetUserInfo(req);
            _results = new HashMap<String,Object>();
            _results.put(PEOPLE_INFO,ans.getUserinfo());
            returnCode = ans.ret;
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            returnCode = ReturnCode.Error;
        }
        return returnCode;
    }
}
