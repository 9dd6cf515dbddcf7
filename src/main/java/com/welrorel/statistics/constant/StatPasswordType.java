/*
 * Integer codes telling setting a password from changing one.
 */
package com.welrorel.statistics.constant;

public class StatPasswordType {
    public static final int PasswordTypeSet = 0;
    public static final int PasswordTypeChange = 1;
}
