/*
 * Maps each message kind to a fixed integer code so Thrift can carry it as an int. Implementing
 * TEnum lets Thrift write the code from getValue and turn a received code back into a constant
 * with findByValue. The codes run without gaps from 0 to 35, one per constant. Unknown codes come
 * back as null rather than throwing an exception.
 */
package com.welrorel.thrift;

import org.apache.thrift.TEnum;

public enum MType implements TEnum {
  //Basic
  MSG_GENERAL(0),

  MSG_BE_KICKED(1),
  MSG_BE_REMOVED(2),
  MSG_FRIEND_PROFILE_CHANGED(3),

  //Message Status
  MSG_TYPING(4),
  MSG_DELIVERED(5),
  MSG_READ(6),
  MSG_VIDEO_LIKED(7),
  MSG_VIDEO_PASSED(8),
  MSG_NEW_FRIEND(9),

  //call
  MSG_DATE_CALL(10),
  MSG_CALL(11),
  MSG_CANCEL_CALL(12),
  MSG_ACCEPT_CALL(13),
  MSG_REJECT_CALL(14),
  MSG_HANGUP_CALL(15),
  MSG_INTIMACY_BELOW_ZERO(16),
  MSG_INTIMACY_ENDANGERED(17),
  MSG_PEER_CHANNEL(18),
  //chat
  MSG_CHAT(19),
  MSG_YO(20),
  MSG_EMOTICON(21),
  MSG_VOICE_MSG(22),
  MSG_INTERESTED(23),
  MSG_RECOMMEND(24),
  MSG_ADMIN(25),
  MSG_ACTIVITY_WILL_EXPIRE(26),
  MSG_EXPECT(27),
  MSG_EXPECTED_ACTIVITY(28),
  MSG_GIFT_DURING_VIDEO(29),

  MSG_MEET_REQUEST(30),
  MSG_ACCEPT_MEET(31),
  MSG_REJECT_MEET(32),
  MSG_MEET(33),

  MSG_RECHARGE_COMPLETED(34),

  MSG_SEND_LOCATION(35);

  /**
   * The wire code for this constant. It is set once in the constructor and must match that
   * constant's case in findByValue.
   */
  private final int value;

  /**
   * Codes are given explicitly rather than taken from ordinal(), so reordering the declarations
   * does not change what goes on the wire. Here each code happens to equal its ordinal.
   */
  private MType(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value, as defined in the Thrift IDL.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value, as defined in the Thrift IDL.
   * @return null if the value is not found.
   */
  public static MType findByValue(int value) { 
    // Each constant needs a matching case here. If a new constant has no case, getValue can send
    // its code but findByValue returns null for it. For example, 35 gives MSG_SEND_LOCATION.
    switch (value) {
      case 0:
        return MSG_GENERAL;
      case 1:
        return MSG_BE_KICKED;
      case 2:
        return MSG_BE_REMOVED;
      case 3:
        return MSG_FRIEND_PROFILE_CHANGED;
      case 4:
        return MSG_TYPING;
      case 5:
        return MSG_DELIVERED;
      case 6:
        return MSG_READ;
      case 7:
        return MSG_VIDEO_LIKED;
      case 8:
        return MSG_VIDEO_PASSED;
      case 9:
          return MSG_NEW_FRIEND;
      case 10:
        return MSG_DATE_CALL;
      case 11:
        return MSG_CALL;
      case 12:
        return MSG_CANCEL_CALL;
      case 13:
        return MSG_ACCEPT_CALL;
      case 14:
        return MSG_REJECT_CALL;
      case 15:
        return MSG_HANGUP_CALL;
      case 16:
        return MSG_INTIMACY_BELOW_ZERO;
      case 17:
        return MSG_INTIMACY_ENDANGERED;
      case 18:
        return MSG_PEER_CHANNEL;
      case 19:
        return MSG_CHAT;
      case 20:
        return MSG_YO;
      case 21:
        return MSG_EMOTICON;
      case 22:
        return MSG_VOICE_MSG;
      case 23:
        return MSG_INTERESTED;
      case 24:
        return MSG_RECOMMEND;
      case 25:
        return MSG_ADMIN;
      case 26:
          return MSG_ACTIVITY_WILL_EXPIRE;
      case 27:
          return MSG_EXPECT;
      case 28:
          return MSG_EXPECTED_ACTIVITY;
      case 29:
          return MSG_GIFT_DURING_VIDEO;
      case 30:
          return MSG_MEET_REQUEST;
        case 31:
            return MSG_ACCEPT_MEET;
        case 32:
            return MSG_REJECT_MEET;
        case 33:
            return MSG_MEET;

        case 34:
            return MSG_RECHARGE_COMPLETED;
        case 35:
            return MSG_SEND_LOCATION;
      // Codes outside 0 to 35, such as 36 or -1, end here, so callers must check the result for
      // null.
      default:
        return null;
    }
  }
}
