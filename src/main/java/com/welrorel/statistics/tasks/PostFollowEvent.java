/*
 * Reports that the user followed an event. It sends the event ID, the publisher, the time, the
 * place the follow came from and the roses given.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatAccessor;
import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostFollowEvent extends StatBaseTask {
    private String targetID;      //约会发布者ID
    private long time;            //操作时间
    private int where;            //点赞地方
    private String eventID;       //约会ID
    private long rose;            //赠送玫瑰数

    public PostFollowEvent(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, String eventID, String targetID, long roses) {
        super(StatType.FollowEvent, playID, gender, birthday, secret, pro, flavor);
        this.targetID = targetID;
        // The time is taken when the task is built, not when it runs, so a delayed task still
        // reports the moment of the action.
        this.time = System.currentTimeMillis();
        // The follow source is read from the shared StatAccessor at construction; whatever it
        // holds at that moment is fixed into this task.
        this.where = StatAccessor.get().getFollowEventWhere();
        this.eventID = eventID;
        this.rose = roses;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {

        dict.put("activity_id", eventID);
        dict.put("to_id", this.targetID);
        dict.put("time", String.valueOf(this.time));
        dict.put("like_activity_from", String.valueOf(this.where));
        dict.put("rose_number", String.valueOf(this.rose));
    }
}
