/*
 * Asks the server, over the inherited Thrift client, to block the target user for the given uid
 * and token; request and answer are both logged at verbose level, and a TException becomes
 * ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.BlockUserAns;
import com.welrorel.thrift.BlockUserReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class BlockUserRequest extends RequestBase {

    /**
     * Public fields: any code holding the object can change them before sendRequest builds the
     * request.
     */
    public String _uid;
    public String _token;
    public String _targetUID;

    public BlockUserRequest(String uid, String token, String targetUID, OnResultListener l) {
        super(l);
        _uid = uid;
        _token = token;
        _targetUID = targetUID;
    }

    @Override
    protected ReturnCode sendRequest() {
        ReturnCode ret;
        BlockUserReq req = new BlockUserReq(_uid, _token, _targetUID);
        LogUtil.v(req.toString());
        try {
            BlockUserAns ans = _client.BlockUser(req);
            LogUtil.v(ans.toString());
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
