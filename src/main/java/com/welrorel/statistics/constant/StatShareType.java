/*
 * Integer codes for the share channel, from WeChat at 0 to copying at 7, one per target.
 */
package com.welrorel.statistics.constant;

public class StatShareType {
    public static final int ShareTypeWeChat = 0;
    public static final int ShareTypeWeChatTimeline = 1;
    public static final int ShareTypeQQ = 2;
    public static final int ShareTypeQZone = 3;
    public static final int ShareTypeSinaWeibo = 4;
    public static final int ShareTypeMessage = 5;
    public static final int ShareTypeEmail = 6;
    public static final int ShareTypeCopy = 7;
}
