/*
 * Reports an account deletion using only the user fields given to StatBaseTask.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostDeleteAccount extends StatBaseTask {
    public PostDeleteAccount(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor) {
        super(StatType.DeleteAccount, playID, gender, birthday, secret, pro, flavor);
    }

    /**
     * Adds no entries of its own, since this event has no extra fields.
     */
    @Override
    protected void addOption(TreeMap<String, String> dict) {
    }
}
