/*
 * Reports an event the server recommended, together with the delivery time supplied by the caller.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostRecommendEvent extends StatBaseTask {
    private String eventID;   //约会ID
    private long time;        //服务器推荐约会下发时间

    public PostRecommendEvent(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, String eventID, long time) {
        super(StatType.RecommendEvent, playID, gender, birthday, secret, pro, flavor);
        this.eventID = eventID;
        // Unlike PostFollowEvent, the time is not read from the clock; it is whatever the caller
        // passes.
        this.time = time;
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        dict.put("activity_id", eventID);
        dict.put("time", String.valueOf(time));
    }
}
