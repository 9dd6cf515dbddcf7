/*
 * Fetches one page of the caller's friend list, starting at the checkpoint given to the
 * constructor. The answer's friends go into a fresh results map under FRIEND_LIST, and the
 * answer's checkpoint goes under TOTAL_PAGE. The return code comes from the answer, or is Error on
 * a transport failure.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.GetFriendsAns;
import com.welrorel.thrift.GetFriendsReq;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

public class FriendListFetchRequest extends RequestBase {
    public static final String FRIEND_LIST = "list";
    /**
     * Despite its name, this key holds the checkpoint value read from the answer, not a count.
     */
    public static final String TOTAL_PAGE = "pages";

    private String _uid;
    private String _token;
    /**
     * Sent as given and never changed after construction.
     */
    private long   _checkpoint;

    public FriendListFetchRequest(String uid, String token, long checkpoint, OnResultListener l) {
        super(l);
        _uid        = uid;
        _token      = token;
        _checkpoint = checkpoint;
    }

    @Override
    protected ReturnCode sendRequest() {
        GetFriendsReq req = new GetFriendsReq(_uid, _token, _checkpoint);
        ReturnCode ret;
        try {
            GetFriendsAns ans = _client.GetFriends(req);
            _results = new HashMap<String, Object>();
            _results.put(FRIEND_LIST, ans.getFriends());
            _results.put(TOTAL_PAGE, ans.getCheckpoint());
            ret = ans.ret;
        } catch (TException e) {
            // No map is built on this path, so _results keeps whatever an earlier run of this
            // object left, if anything.
            LogUtil.e(e.getMessage());
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
