/*
 * Lists statistics record types, each with a fixed integer code; the codes skip numbers such as 14
 * to 17, so they are not ordinals.
 */
package com.welrorel.statistics;

public enum StatType {
    Launch(0),
    FirstRegister(1),
    PublishEvent(2),
    FollowEvent(3),
    CancelFollowEvent(4),
    Call(5),
    Password(6),
    DeleteAccount(7),
    Share(8),
    EditEvent(9),
    PhoneCode(10),
    RecommendEvent(11),
    FriendMessage(12),
    WantYou(13),
    TypeMeet(18),
    TypeRecharge(22),
    TypeVideoRoses(26);

    private int value = 0;
    StatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Maps back only codes 0, 1 and 2; any other code, including valid ones such as 5 or 26,
     * returns null.
     */
    public static StatType findValue(int i) {
        switch (i) {
            case 0: return Launch;
            case 1: return FirstRegister;
            case 2: return PublishEvent;
            default: return null;
        }
    }
}
