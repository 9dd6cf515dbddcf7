/*
 * Reports that the user withdrew their follow of one event, sending only its ID under activity_id.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostCancelFollowEvent extends StatBaseTask {
    private String eventID;   //约会ID

    public PostCancelFollowEvent(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, String eventID) {
        super(StatType.CancelFollowEvent, playID, gender, birthday, secret, pro, flavor);
        this.eventID = eventID;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        // eventID goes in without conversion, so a null ID is stored as a null value and not as
        // the text "null"; TreeMap accepts null values.
        dict.put("activity_id", eventID);
    }
}
