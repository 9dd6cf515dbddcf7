/*
 * Reports how a user answered a call. It sends the session fields shared with PostCall, plus the
 * response and its time, under StatType.Call. The constructor stores everything, and addOption
 * writes each value as a string entry.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostRespondCall extends StatBaseTask {
    private int callType;     //会话类型
    private long sid;          //会话ID
    private String targetID;   //对方ID
    private int caller;       //是否为主叫方
    private int video;        //是否为视频请求
    private int eventCall;    //是否为约会
    private String authorID;   //约会发布者ID
    /**
     * Written under call_status.
     */
    private int respond;     //是否响应（0：已接听，1：挂断，2：未接）
    /**
     * Sent under "time"; the caller supplies it rather than the clock.
     */
    private long respondTime; //响应时间

    public PostRespondCall(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor,
                           int callType, long sid, String targetID, int caller, int video, int eventCall, String authorID, int respond, long respondTime) {
        super(StatType.Call, playID, gender, birthday, secret, pro, flavor);
        this.callType = callType;
        this.sid = sid;
        this.targetID = targetID;
        this.caller = caller;
        this.video = video;
        this.eventCall = eventCall;
        this.authorID = authorID;
        this.respond = respond;
        this.respondTime = respondTime;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        dict.put("session_type", String.valueOf(callType));
        dict.put("session_id", String.valueOf(sid));
        // String.valueOf on the string IDs turns null into the text "null".
        dict.put("to_id", String.valueOf(targetID));
        dict.put("is_caller", String.valueOf(caller));
        dict.put("is_video_call", String.valueOf(video));
        dict.put("is_date_call", String.valueOf(eventCall));
        dict.put("activity_author_id", String.valueOf(authorID));
        dict.put("time", String.valueOf(respondTime));
        dict.put("call_status", String.valueOf(respond));
    }
}
