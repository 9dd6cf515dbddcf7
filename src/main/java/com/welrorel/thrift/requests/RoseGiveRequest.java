/*
 * Sends a gift of roses to a target user during a video session through the inherited Thrift
 * client's SendGiftDuringVideo call, attaching an activity id only when one is given. On a
 * returned answer, _results holds the answer's balance_coins and pending_roses plus the rose value
 * this request asked to send. The answer's ReturnCode is then returned; a TException becomes
 * ReturnCode.Error.
 */
package com.welrorel.thrift.requests;

import com.welrorel.thrift.Gift;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.SendGiftDuringVideoAns;
import com.welrorel.thrift.SendGiftDuringVideoReq;

import java.util.HashMap;

import org.apache.thrift.TException;
import org.xutils.common.util.LogUtil;

/**
 * 匹配见面时候进行赠送礼物
 */
public class RoseGiveRequest extends RequestBase {

    public static final String BALANCE = "balance";
    public static final String PENDING = "pending";
    /**
     * SENDING maps to this request's own rose value rather than anything the server returned, so
     * callers get the amount they asked for next to the server's figures.
     */
    public static final String SENDING = "sending";

    public String _uid;
    public String _token;
    public String _targetID;
    public int rose;
    public long sessionID;
    public int counter;
    public String eventID;

    public RoseGiveRequest(String uid, String token,String eventID,String targetID,long sessionID,int rose,int counter ,OnResultListener l) {
        super(l);
        this._uid = uid;
        this._token = token;
        this._targetID = targetID;
        this.rose = rose;
        this.sessionID = sessionID;
        this.counter = counter;
        this.eventID = eventID;
    }

    @Override
    protected ReturnCode sendRequest() {
        // The rose value is wrapped in a Gift, counter is sent as its own field, and eventID is
        // left out of the constructor call.
        SendGiftDuringVideoReq req = new SendGiftDuringVideoReq(_uid,_token,_targetID,sessionID,new Gift(rose),counter);
        // Null and empty event ids both leave aid unset; for example, an eventID of "" sends the
        // gift with no activity attached.
        if (eventID != null && !eventID.isEmpty()) {
            req.setAid(eventID);
        }
        LogUtil.v(req.toString());
        SendGiftDuringVideoAns ans = null;
        ReturnCode ret = null;
        try {
            ans = _client.SendGiftDuringVideo(req);
            LogUtil.v(ans.toString());
            _results = new HashMap<String,Object>();
            _results.put(BALANCE,ans.balance_coins);
            _results.put(PENDING,ans.pending_roses);
            _results.put(SENDING,rose);
            ret = ans.getRet();
        } catch (TException e) {
            LogUtil.e("error,"+e);
            ret = ReturnCode.Error;
        }
        return ret;
    }
}
