/*
 * Records the end of a call under StatType.Call. It carries the same session fields as PostCall,
 * plus whether the link was made, how long it stayed connected and the call length. The values are
 * captured once in the constructor and read only when addOption fills the map.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostCallEnd extends StatBaseTask {
    private int callType;     //会话类型
    private long sid;          //会话ID
    private String targetID;   //对方ID
    private int caller;       //是否为主叫方
    private int video;        //是否为视频请求
    private int eventCall;    //是否为约会
    private String authorID;   //约会发布者ID
    private int connectStatus;   //链接状态（0：未链接，1：链接上）
    private long connectDuration;   //链接时长
    private long duration;      //通话时长

    /**
     * connectDuration and duration arrive as int and widen to the long fields, so no value above
     * Integer.MAX_VALUE can reach them through this constructor.
     */
    public PostCallEnd(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor,
                       int callType, long sid, String targetID, int caller, int video, int eventCall, String authorID,
                       int connectStatus, int connectDuration, int duration) {
        super(StatType.Call, playID, gender, birthday, secret, pro, flavor);
        this.callType = callType;
        this.sid = sid;
        this.targetID = targetID;
        this.caller = caller;
        this.video = video;
        this.eventCall = eventCall;
        this.authorID = authorID;
        this.connectStatus = connectStatus;
        this.connectDuration = connectDuration;
        this.duration = duration;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        dict.put("session_type", String.valueOf(callType));
        dict.put("session_id", String.valueOf(sid));
        dict.put("to_id", String.valueOf(targetID));
        dict.put("is_caller", String.valueOf(caller));
        dict.put("is_video_call", String.valueOf(video));
        dict.put("is_date_call", String.valueOf(eventCall));
        dict.put("activity_author_id", String.valueOf(authorID));
        // connect_status is written as given, so an int other than 0 or 1 is sent unchanged, for
        // example 2 becomes "2".
        dict.put("connect_status", String.valueOf(connectStatus));
        dict.put("connect_success_duration", String.valueOf(connectDuration));
        dict.put("duration", String.valueOf(duration));
    }
}
