/*
 * Defines seven distinct integer constants, 0x01 through 0x07, each a code for one kind of pending
 * push item.
 */
package com.welrorel.host.push;

public class PendingCode {
    public static final int CODE_PUBLISH = 0x01;
    public static final int CODE_CHAT_MSG = 0x02;
    public static final int CODE_RECOMMEND = 0x03;
    public static final int CODE_PUBLISH_DETAIL = 0x04;
    public static final int CODE_ADMIN_MSG = 0x05;
    public static final int CODE_DEEP_LINK = 0x06;
    public static final int CODE_FOLLOW_ME = 0x07;
}
