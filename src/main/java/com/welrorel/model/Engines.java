/*
 * Names under which ChannelEngine instances are registered and looked up.
 */
package com.welrorel.model;

public class Engines {

    public static final String Address = "Address";

    // 图片拉取渠道
    public static final String Image = "image";

    // 活动拉取渠道
    public static final String Requirement = "requirement";
}
