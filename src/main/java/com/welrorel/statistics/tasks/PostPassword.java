/*
 * Reports one password action (quick login, forgotten password or password change) as a single
 * password_type entry.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostPassword extends StatBaseTask {
    private int passwordType;  //密码类型：1：快速登陆，2：忘记密码，3：修改密码

    public PostPassword(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, int passwordType) {
        super(StatType.Password, playID, gender, birthday, secret, pro, flavor);
        this.passwordType = passwordType;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        // The type is written as given; nothing here limits it to 1 through 3.
        dict.put("password_type", String.valueOf(this.passwordType));
    }
}
