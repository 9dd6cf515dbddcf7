/*
 * Reports interest in another user, sending that user's ID and gender.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostWantYou extends StatBaseTask {
    private String targetID;  //对方ID
    private long targetGender;//对方性别

    /**
     * uid becomes targetID and target_gender becomes targetGender.
     */
    public PostWantYou(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, String uid, long target_gender) {
        super(StatType.WantYou, playID, gender, birthday, secret, pro, flavor);
        targetID = uid;
        targetGender = target_gender;
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        dict.put("to_id", targetID);
        dict.put("to_gender", String.valueOf(targetGender));
    }
}
