/*
 * Reports a rose recharge with the rose count and the place the recharge started, both stored as
 * ints.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostRecharge extends StatBaseTask {
    private int roseNumber;  //玫瑰数量
    private int from;        //充值方式（1：首页，2：点赞）

    public PostRecharge(final String playID, final int gender, final int birthday, final String secret, final String pro, final String flavor, int roses, int from) {
        super(StatType.TypeRecharge, playID, gender, birthday, secret, pro, flavor);
        roseNumber = roses;
        this.from = from;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        dict.put("rose_number", String.valueOf(roseNumber));
        // The from field is sent under recharge_type. 1 and 2 are the documented values, and any
        // other int passes through unchanged.
        dict.put("recharge_type", String.valueOf(from));
    }
}
