/*
 * Reports a user's first registration using only the user fields passed to StatBaseTask.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostFirstRegister extends StatBaseTask {
    public PostFirstRegister(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor) {
        super(StatType.FirstRegister, playID, gender, birthday, secret, pro, flavor);
    }

    /**
     * Adds no extra entries, since first registration has no event-specific fields.
     */
    @Override
    protected void addOption(TreeMap<String, String> dict) {
    }
}
