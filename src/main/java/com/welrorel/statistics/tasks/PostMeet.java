/*
 * Reports an accepted meeting invitation. It sends the invitation ID, the other user, the roses
 * received and sent, and the other user's gender. The constructor stores all of these and
 * addOption writes them.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostMeet extends StatBaseTask {
    private String eventID;       //邀请id
    private String targetID;      //被接受者id
    private long receiveRose;          //玫瑰数量（接受他人签约玫瑰）
    private long sendRose;            //玫瑰数量（同意他人玫瑰，赠送）
    private long targetGender;   //被约者性别（0：未知，1：男，2：女）

    public PostMeet(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, String eventID, String targetID, long receiveRose, long sendRose, long targetGender) {
        super(StatType.TypeMeet, playID, gender, birthday, secret, pro, flavor);
        this.eventID = eventID;
        this.targetID = targetID;
        this.receiveRose = receiveRose;
        this.sendRose = sendRose;
        this.targetGender = targetGender;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        // eventID and targetID go in without conversion and may be null values. The three counts
        // are longs turned into decimal text, for example targetGender 2 becomes "2".
        dict.put("activity_id", eventID);
        dict.put("to_id", targetID);
        dict.put("receive_rose_number", String.valueOf(receiveRose));
        dict.put("send_rose_number", String.valueOf(sendRose));
        dict.put("to_gender", String.valueOf(targetGender));
    }
}
