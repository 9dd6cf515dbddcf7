/*
 * Five string constants naming engines, usable as ChannelEngine.register names.
 */
package com.welrorel.channel;

public class Engines {

    public static final String Image = "image";
    public static final String Session = "Session";
    public static final String Stat = "Stat";
    public static final String Address = "Address";
    public static final String Requirement = "requirement";
}
