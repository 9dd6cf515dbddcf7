/*
 * Builds a Call statistics task that carries the session fields of one call. The constructor
 * passes the user fields to StatBaseTask and keeps the call values. addOption later writes each
 * value as a string entry into the map it is handed. The keys match PostCallEnd and
 * PostRespondCall, which also use StatType.Call.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostCall extends StatBaseTask {
    private int callType;     //会话类型
    private long sid;          //会话ID
    private String targetID;   //对方ID
    private int caller;       //是否为主叫方
    private int video;        //是否为视频请求
    private int eventCall;    //是否为约会
    private String authorID;   //约会发布者ID

    public PostCall(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor,
                    int callType, long sid, String targetID, int caller, int video, int eventCall, String authorID) {
        super(StatType.Call, playID, gender, birthday, secret, pro, flavor);
        this.callType = callType;
        this.sid = sid;
        this.targetID = targetID;
        this.caller = caller;
        this.video = video;
        this.eventCall = eventCall;
        this.authorID = authorID;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        dict.put("session_type", String.valueOf(callType));
        dict.put("session_id", String.valueOf(sid));
        // String.valueOf on a String field gives the text "null" when targetID is null, so this
        // entry never holds a null value; activity_author_id below works the same way.
        dict.put("to_id", String.valueOf(targetID));
        dict.put("is_caller", String.valueOf(caller));
        dict.put("is_video_call", String.valueOf(video));
        dict.put("is_date_call", String.valueOf(eventCall));
        dict.put("activity_author_id", String.valueOf(authorID));
    }
}
