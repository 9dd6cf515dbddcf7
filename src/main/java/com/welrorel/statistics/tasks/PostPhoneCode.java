/*
 * Reports a verification code action with the phone number, country code, action type and a value.
 * once() is overridden to return false.
 */
package com.welrorel.statistics.tasks;

import com.welrorel.statistics.StatType;

import java.util.TreeMap;

public class PostPhoneCode extends StatBaseTask {
    private String phoneNumber;   //手机号
    private String countryCode;   //国家编号
    private int type;            //0：注册，1：忘记，2：更换
    /**
     * Written to the map under "value" unchanged; nothing in this class gives it a meaning.
     */
    private long value;

    public PostPhoneCode(final String playID, final int gender, final int birthday, final String secret,
                         final String pro, final String flavor, String phoneNumber, String countryCode, int type, long value) {
        super(StatType.PhoneCode, playID, gender, birthday, secret, pro, flavor);
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.type = type;
        this.value = value;
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    protected void addOption(TreeMap<String, String> dict) {
        // phone_number and country_code go in as the raw strings, so a null arrives as a null
        // value.
        dict.put("phone_number", phoneNumber);
        dict.put("country_code", countryCode);
        dict.put("verification_code_action", String.valueOf(type));
        dict.put("value", String.valueOf(value));
    }
}
