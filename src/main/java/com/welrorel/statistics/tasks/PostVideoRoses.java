/*
 * Reports roses exchanged during a video session. It sends the session ID, the other user, the
 * roses received and sent, the other user's gender and a friend flag.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostVideoRoses extends StatBaseTask {
    private long sid;             //会话id
    private String targetID;       //赠送对象id
    private long receiveRose;          //玫瑰数量（接受他人赠送玫瑰）
    private long sendRose;            //玫瑰数量（赠送他人玫瑰）
    private int isFriend;             //是否为好友（0：否，1：是）
    private long targetGender;        //被赠送者对象性别

    /**
     * The parameter list puts targetGender before isFriend, while the assignments run the other
     * way; callers must follow the parameter order.
     */
    public PostVideoRoses(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, long sid, String targetID, long receiveRose, long sendRose, long targetGender, int isFriend) {
        super(StatType.TypeVideoRoses, playID, gender, birthday, secret, pro, flavor);
        this.sid = sid;
        this.targetID = targetID;
        this.receiveRose = receiveRose;
        this.sendRose = sendRose;
        this.isFriend = isFriend;
        this.targetGender = targetGender;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        // session_id is always numeric text, but the other user's ID goes in raw, so a null ID
        // becomes a null map value.
        dict.put("session_id", String.valueOf(sid));
        dict.put("to_id", targetID);
        dict.put("receive_rose_number", String.valueOf(receiveRose));
        dict.put("send_rose_number", String.valueOf(sendRose));
        dict.put("to_gender", String.valueOf(targetGender));
        dict.put("is_friend", String.valueOf(isFriend));
    }
}
