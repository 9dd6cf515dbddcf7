/*
 * Reports an edit, pause, resume or delete of an event. It sends the event ID and the edit type,
 * and adds a rose count only when that count is positive.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostEditEvent extends StatBaseTask {
    private String eventID;   //约会ID
    private int editType;    //编辑类型：1：编辑，2：暂停，3：恢复，4：删除
    private long roses;       //玫瑰数量

    /**
     * The int roses parameter widens to the long field.
     */
    public PostEditEvent(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, String eventID, int type, int roses) {
        super(StatType.EditEvent, playID, gender, birthday, secret, pro, flavor);
        this.eventID = eventID;
        this.editType = type;
        this.roses = roses;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        dict.put("activity_id", String.valueOf(eventID));
        dict.put("edit_activity_type", String.valueOf(editType));
        // rose_number appears only for positive counts. roses 0 leaves the key out, roses 5 writes
        // "5", and a negative value is also left out.
        if (roses > 0) {
            dict.put("rose_number", String.valueOf(roses));
        }
    }
}
