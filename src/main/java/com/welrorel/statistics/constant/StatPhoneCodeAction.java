package com.welrorel.statistics.constant;

/**
 * verification code action
 * 0 verification code
 * 1 voice verification code
 * 2 verification right
 * 3 verification error
 * 4 verification time
 */
public class StatPhoneCodeAction {
    /**
     * Each number picks which StatAccessor phone-code value is reported: 0 and 1 request counts, 2
     * and 3 input counts, 4 the success time.
     */
    public static final int StatPhoneCode_SMSCount = 0;
    public static final int StatPhoneCode_VoiceCallCount = 1;
    public static final int StatPhoneCode_InputRightCount = 2;
    public static final int StatPhoneCode_InputWrongCount = 3;
    public static final int StatPhoneCode_InputRightTime = 4;
}
