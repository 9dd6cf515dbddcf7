/*
 * Reports a published event with its ID, the channel it came from and the roses attached.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatAccessor;
import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostPublishEvent extends StatBaseTask {
    private String eventID;   //约会ID
    private int where;       //发布渠道（1：约会首页，2：地图，3：发布flag）
    private long roses;   //赠送玫瑰数

    public PostPublishEvent(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, String eventID, long roses) {
        super(StatType.PublishEvent, playID, gender, birthday, secret, pro, flavor);
        this.eventID = eventID;
        // The channel is read from StatAccessor when the task is constructed, so later changes to
        // that shared value do not affect this task.
        this.where = StatAccessor.get().getPublishEventWhere();
        this.roses = roses;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        dict.put("activity_id", eventID);
        dict.put("post_activity_from", String.valueOf(this.where));
        // Unlike PostEditEvent, the rose count is always written, including "0".
        dict.put("rose_number", String.valueOf(this.roses));
    }
}
