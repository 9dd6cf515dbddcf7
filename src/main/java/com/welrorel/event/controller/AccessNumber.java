/*
 * Formats a count for display with the 万 unit: plain digits under 10000, one decimal under 100000,
 * whole 万 under 100 million, and the fixed 999万+ above that; negatives show 0.
 */
package com.welrorel.event.controller;

import java.util.Locale;

/**
 * 显示数字，根据数值大小来显示是否用万来做单位
 */

public class AccessNumber {

    private long number;

    public AccessNumber(long n) {
        number = n;
    }

    @Override
    public String toString() {
        String str="999万+";

        if (number < 0) {
            str = "0";
        } else if (number>=0 && number<1_0000) {
            str = String.valueOf(number);
        } else if (number>=1_0000 && number<10_0000) {
            if (number % 1_0000 == 0) {
                str = String.format(Locale.getDefault(), "%d万", number/1_0000);
            } else {
                // e.g. 12345 / 10000f is 1.2345, shown as 1.2万; 20000 takes the branch above and
                // shows 2万.
                str = String.format(Locale.getDefault(), "%.1f万", number/(1_0000f));
            }
        } else if (number>=10_0000 && number<10000_0000) {
            // Integer division drops the remainder, so 123456 shows 12万.
            str = String.format(Locale.getDefault(), "%d万", number/1_0000);
        }

        return str;
    }

}
