/*
 * Holds the string field names for statistics records, grouped by kind: device and user fields,
 * chat message kinds, call and session fields, verification code, password, recharge, event and
 * rose fields. Only the string values count as field names, and some differ from their constant
 * names (APP_NAME is "type", PLAY_ID is "uid").
 */
package com.welrorel.statistics;

public class StatField {
    public static final String CREATE_TIMESTAMP = "stat_created_timestamp";
    public static final String CREATE_DATE = "local_time";
    public static final String TIMESTAMP = "timestamp";
    public static final String ENCRYPT = "signature";
    public static final String NONCE = "nonce";
    public static final String FLAVOR = "flavor";
    public static final String APP_VERSION = "app_version";
    public static final String APP_NAME = "type";
    public static final String DEVICE_UUID = "device_uuid";
    public static final String DEVICE_TYPE = "device_type";
    public static final String OS_VERSION = "os_version";
    public static final String COUNTRY_CODE = "country_code";
    public static final String DEVICE_IMEI = "imei";
    public static final String PLATFORM_TYPE = "platform_type";
    public static final String CMD_TYPE = "cmd";
    public static final String PLAY_ID = "uid";
    public static final String PLAY_GENDER = "gender";
    public static final String PLAY_BIRTHDAY = "birthday";
    public static final String TARGET_ID = "to_id";
    public static final String TARGET_GENDER = "to_gender";
    public static final String SESSION_TYPE = "session_type";
    // message
    public static final String CHAT_BY_YO = "chat_by_yo";
    public static final String CHAT_BY_TEXT = "chat_by_text";
    public static final String CHAT_BY_EMOTICON = "chat_by_emoticon";
    public static final String CHAT_BY_ALBUM_PHOTO = "chat_by_album_photo";
    public static final String CHAT_BY_TAKE_PHOTO = "chat_by_take_photo";
    public static final String CHAT_BY_VIDEO = "chat_by_video";
    public static final String CHAT_BY_AUDIO = "chat_by_audio";
    public static final String CHAT_BY_VOICE_MSG = "chat_by_voice_msg";
    //common field
    public static final String TIME = "time";
    /**
     * Same string as TIME, so the two constants name one field, not two.
     */
    public static final String START_TIME = "time";
    public static final String PUBLISH_EVENT_WHERE = "post_activity_from";
    public static final String LIKE_EVENT_WHERE = "like_activity_from";
    public static final String SHARE_WHERE = "share_from";
    public static final String SHARE_TYPE = "share_type";
    //Call
    public static final String SESSION_ID = "session_id";
    public static final String IS_FRIEND = "is_friend";
    public static final String CALL_STATUS = "call_status";
    public static final String SESSION_DURATION = "duration";          //通话时长
    public static final String SESSION_CONNECT_DURATION = "connect_success_duration";          //连接成功时长
    public static final String SESSION_CALLER = "is_caller";    //主叫
    /**
     * Same string as SESSION_CONNECT_DURATION above; both name one field.
     */
    public static final String CONNECT_SUCCESS_DURATION = "connect_success_duration";//连接成功时长
    public static final String CONNECT_STATUS = "connect_status";//连接状态


    public static final String EVENT_AUTHOR_ID = "activity_author_id";  //活动作者id
    public static final String EDIT_EVENT_TYPE = "edit_activity_type"; //编辑活动类型

    //check code
    public static final String PHONE_NUMBER = "phone_number";
    public static final String CHECK_CODE_VALUE = "value";
    public static final String CHECK_CODE_TYPE = "verification_code_action";

    //password
    public static final String PASSWORD_TYPE = "password_type";

    //recharge
    public static final String ROSES = "rose_number";
    public static final String RECHARGE_TYPE = "recharge_type";

    //InitialAcquaintance
    public static final String EVENT_SESSION_ACTION = "stranger_session_action";

    //event
    public static final String EVENT_ID = "activity_id";

    //rose in call
    public static final String SESSION_VIDEO_CALL = "is_video_call";
    public static final String SESSION_EVENT_CALL = "is_date_call";
    public static final String SEND_ROSE = "send_rose_number";
    public static final String RECEIVE_ROSE = "receive_rose_number";
}
