/*
 * Declares a flat table of public string constants that serve as command keys, with no methods, no
 * mutable state and no required call order. Each constant's value is the exact text of its own
 * field name, letter case included, except for one constant near the end whose value differs from
 * its name in case. The names are unique and that one odd value matches no other, so no two
 * constants share a value and each one stands for a single key. Blank lines and the section
 * banners only group the fields visually and have no effect on any value.
 */
package com.welrorel.host.model;

/**
 * Every field is a static final String set from a literal, so each is a compile-time constant that
 * Java copies into any class reading it. A changed value reaches a caller only after that caller
 * is recompiled.
 */
public class Command {

    /**
     * Keys match only as exact, case-sensitive strings. A hand-written "UiCallVolume" matches this
     * constant, while "uiCallVolume" or "UICallVolume" would not.
     */
    public static final String UiCallVolume = "UiCallVolume";

    public static final String UiEventChanged = "UiEventChanged";
    public static final String UiToastNewFanComing = "UiToastNewFanComing";

    /**
     * Literal constants are interned, so two references to the same constant are also == to each
     * other. A key built at run time, for example by concatenation or read from input, need not be
     * the same object, so comparisons should use equals.
     */
    public static final String UiFindEvent = "UiFindEvent";
    /**
     * The value keeps the upper-case "GPS" exactly as written in the name, so a key spelled
     * "FetchGpsOkay" is a different string.
     */
    public static final String FetchGPSOkay = "FetchGPSOkay";
    public static final String CheckPhone = "CheckPhone";
    public static final String FetchVCodeByCall = "FetchVCodeByCall";
    /**
     * This value and FetchVCodeByCall differ only after "By". Code that trims or matches on the
     * prefix alone would not tell the two apart.
     */
    public static final String FetchVCodeBySMS = "FetchVCodeBySMS";
    public static final String CheckVCodeOnly = "CheckVCodeOnly";
    public static final String InitialFan = "InitialFan";
    public static final String DownloadFan = "DownloadFan";

/*****************************************
 *
 * 手机号码登录相关的所有事件
 *
 *****************************************/
    public static final String CheckVCodeAndAutoSignIn = "CheckVCodeAndAutoSignIn";
    /**
     * Because all values are distinct constant expressions, any of these fields can be a case
     * label in a switch on a String. No two labels in one switch can collide, since every value
     * here is different.
     */
    public static final String CheckPassword = "CheckPassword";
    public static final String SignOut = "SignOut";
    public static final String CreateNewFriend = "CreateNewFriend";
    public static final String StartSignIn = "StartSignIn";
    public static final String UploadPlayerData = "UploadPlayerData";
    public static final String FetchPlayerInfo = "FetchPlayerInfo";

    public static final String UiPhoneInputShowProgress = "UiPhoneInputShowProgress";

    public static final String UiShowSignInByCode = "UiShowSignInByCode";

    public static final String UiCheckPhoneFail = "UiCheckPhoneFail";

    public static final String UiFetchVCodeByCallOkay = "UiFetchVCodeByCallOkay";
    public static final String UiFetchVCodeBySMSOkay = "UiFetchVCodeBySMSOkay";
    /**
     * This line and the next use the upper-case prefix "UI", while the two lines above use "Ui".
     * Since each value equals its name, a key made by adding "Ui" to a stem would not match these
     * two.
     */
    public static final String UIFetchVCodeByCallFail = "UIFetchVCodeByCallFail";
    public static final String UIFetchVCodeBySMSFail = "UIFetchVCodeBySMSFail";

    public static final String UiCheckPasswordCorrect = "UiCheckPasswordCorrect";
    public static final String UiCheckPasswordWrong = "UiCheckPasswordWrong";
    public static final String UiShowSetPlayer = "UiShowSetPlayer";
    public static final String UiCodeValidateFinish = "UiCodeValidateFinish";

    public static final String UiUploadPlayerDataOkay = "UiUploadPlayerDataOkay";
    public static final String UiUploadPlayerDataFail = "UiUploadPlayerDataFail";

    public static final String UiPhoneCodeCorrect = "UiPhoneCodeCorrect";
    public static final String UiPhoneCodeWrong = "UiPhoneCodeWrong";

    public static final String UiShowSettingLocation = "UiShowSettingLocation";
    public static final String UiHideSettingLocation = "UiHideSettingLocation";
    public static final String UiRefreshLocation = "UiRefreshLocation";
    public static final String UiFetchOldComplete = "UiFetchOldComplete";
/*******************************************
 *
 * 语音保护相关的所有事件
 *
 ******************************************/
    public static final String CallMainBodyCreated = "CallMainBodyCreated";

    /**
     * These three names differ only in the letter after "Call" and in the final word, and their
     * values differ the same way. Each is a separate key.
     */
    public static final String CallRStart = "CallRStart";
    public static final String CallRCancel = "CallRCancel";
    public static final String CallSCancel = "CallSCancel";

    public static final String CallAccepted = "CallAccepted";
    public static final String CallRejected = "CallRejected";
    /**
     * The same stem appears in three distinct keys: this one, UiCallReceiveHangup and
     * UiToastCallReceiveHangup. Matching by suffix or substring instead of by whole string would
     * catch all three.
     */
    public static final String CallReceiveHangup = "CallReceiveHangup";
    public static final String CallLinkInterrupt = "CallLinkInterrupt";

    public static final String CallAcceptTarget = "CallAcceptTarget";
    public static final String CallRejectTarget = "CallRejectTarget";
    public static final String CallSendHangup = "CallSendHangup";

    public static final String CallRemoteRendererStarted = "CallRemoteRendererStarted";
    public static final String CallBusy = "CallBusy";
    public static final String CallRetry = "CallRetry";

    public static final String CallReceivePassed = "CallReceivePassed";
    public static final String CallKill = "CallKill";

    /**
     * Upper snake case is kept in the value as well as the name. These two keys differ only in
     * "VIDEO" versus "AUDIO".
     */
    public static final String UI_VIDEO_CALL_BACK = "UI_VIDEO_CALL_BACK";
    public static final String UI_AUDIO_CALL_BACK = "UI_AUDIO_CALL_BACK";


    /**
     * This key and CallMainBodyCreated above share words but are separate strings. One does not
     * stand in for the other.
     */
    public static final String CallUiMainBodyWillCreate = "CallUiMainBodyWillCreate";
    public static final String CallUiAcceptTarget = "CallUiAcceptTarget";
    public static final String CallUiRemoteWillStart = "CallUiRemoteWillStart";

    public static final String CallUiInstallEventFrame = "CallUiInstallEventFrame";
    public static final String CallUiInstallFriendFrame = "CallUiInstallFriendFrame";
    public static final String CallUiInstallReceiveFrame = "CallUiInstallReceiveFrame";
    public static final String CallUiKill = "CallUiKill";

    public static final String CallUiConnected = "CallUiConnected";
    public static final String UiCallSendPass = "UiCallSendPass";
    public static final String UiCallReceiveHangup = "UiCallReceiveHangup";
    public static final String UiCallReceivePassed = "UiCallReceivePassed";
    public static final String UiCallLinkInterrupt = "UiCallLinkInterrupt";
    public static final String UiCallBecomeFriend = "UiCallBecomeFriend";
    /**
     * The missing space before the literal in this line and the next has no effect; the values are
     * exactly the text in the quotes.
     */
    public static final String AccessServUIConnected ="AccessServUIConnected";
    public static final String AccessServUIDisconnected ="AccessServUIDisconnected";
    public static final String UiToastCallReceiveHangup = "UiToastCallReceiveHangup";
    public static final String UiToastCallReceivePass = "UiToastCallReceivePass";
    public static final String UiCallAudioEnable = "UiCallAudioEnable";
    public static final String UiCallAudioDisable = "UiCallAudioDisable";
    public static final String UiCallVideoEnable = "UiCallVideoEnable";
    public static final String UiCallVideoDisable = "UiCallVideoDisable";
    public static final String UiToastCallReconnectFail = "UiToastCallReconnectFail";
    public static final String UiCallLinkReconnectFail = "UiCallLinkReconnectFail";
    public static final String UiCallLinkReconnectCD = "UiCallLinkReconnectCD";

    public static final String UiCallParentDestroy = "UiCallParentDestroy";

    /**
     * Each value is the short upper-case suffix spelled exactly as in the name, for example
     * "NotifyFAV". A lower-case suffix would not match.
     */
    public static final String NotifyFAV = "NotifyFAV";
    public static final String NotifyREJ = "NotifyREJ";
    public static final String NotifyRFB = "NotifyRFB";
    public static final String NotifySMS = "NotifySMS";
    public static final String NotifyEP = "NotifyEP";
    public static final String NotifyBAN = "NotifyBAN";
    public static final String NotifyEII = "NotifyEII";
    public static final String NotifyKICK = "NotifyKICK";
    public static final String NotifyClean = "NotifyClean";
    public static final String FanFavoriteMe = "FanFavoriteMe";
    public static final String VideoStop = "VideoStop";
    public static final String UiRefreshRandomCover = "UiRefreshRandomCover";
    public static final String NotifyARV = "NotifyARV";
    public static final String NotifyIMD = "NotifyIMD";
    public static final String NotifyERM = "NotifyERM";
    public static final String NotifyRM = "NotifyRM";

    /**
     * The upper-case "UI" prefix makes this value differ from a "UiBeRemoved" spelling. The exact
     * case shown here is the key.
     */
    public static final String UIBeRemoved = "UIBeRemoved";
    public static final String UiSelectSettingFragment = "UiSelectSettingFragment";
    public static final String UiShowResetPassword = "UiShowResetPassword";
    public static final String UiPhoneInputRestart = "UiPhoneInputRestart";
    public static final String UiShowNewPWInput = "UiShowNewPWInput";
    public static final String UiRefreshNewlyComplete = "UiRefreshNewlyComplete";
    public static final String UiRefreshNewlyFail = "UiRefreshNewlyFail";
    public static final String UiWillCall = "UiWillCall";
    public static final String PullPushMessage = "PullPushMessage";
    public static final String PullSettingOkay = "PullSettingOkay";
    public static final String PullSettingFail = "PullSettingFail";
    public static final String UiUpdateFriend = "UiUpdateFriend";
    public static final String FetchFriends = "FetchFriends";
    public static final String UIFriendListRefreshComplete = "UIFriendListRefreshComplete";
    public static final String DownloadEvents = "DownloadEvents";
    public static final String UiEventRefresh = "UiEventRefresh";
    public static final String UiWillPublish = "UiWillPublish";

    /**
     * The extra space between modifiers on this line and the next three changes nothing. These are
     * ordinary public static final constants like the others.
     */
    public static  final String UiPublishEventNow = "UiPublishEventNow";
    public static  final String UiPublishEventFinal = "UiPublishEventFinal";
    public static  final String UiPublishEventOkay = "UiPublishEventOkay";
    public static  final String UiPublishEventFail = "UiPublishEventFail";
    public static final String UiShowSignIn = "UiShowSignIn";
    public static final String UiShowSignUp = "UiShowSignUp";
    /**
     * "UI" is upper case here, while the surrounding UiShowSignIn and UiShowSignUp use "Ui". Keys
     * built from a shared prefix would miss this one.
     */
    public static final String UIShowPleaseLoginDialog = "UIShowPleaseLoginDialog";

    public static final String UiShowNewPhone = "UiShowNewPhone";
    public static final String UiRefreshPhoneConfirmState = "UiRefreshPhoneConfirmState";
    public static final String UiRefreshSetting = "UiRefreshSetting";
    public static final String UiChooseMyEvent = "UiChooseMyEvent";
    public static final String UiNotificationComing = "UiNotificationComing";
    public static final String UiRefreshNotificationBadge = "UiRefreshNotificationBadge";
    public static final String PushClientInterrupt = "PushClientInterrupt";
    public static final String UiInstallSendFrame = "UiInstallSendFrame";
    public static final String UiUpdateRecommendEvents = "UiUpdateRecommendEvents";
    public static final String DownloadNewEvents = "DownloadNewEvents";
    public static final String DownloadOldEvents = "DownloadOldEvents";
    /**
     * These four keys come as success and failure pairs. Each outcome has its own value, so a
     * check for one does not match the other.
     */
    public static final String FRIEND_FETCH_SUCCESS = "FRIEND_FETCH_SUCCESS";
    public static final String FRIEND_FETCH_FAILURE = "FRIEND_FETCH_FAILURE";
    public static final String PEOPLE_FETCH_SUCCESS = "PEOPLE_FETCH_SUCCESS";
    public static final String PEOPLE_FETCH_FAILURE = "PEOPLE_FETCH_FAILURE";
    public static final String UI_ALBUM_OPEN = "UI_ALBUM_OPEN";
    public static final String UI_ALBUM_REFRESH = "UI_ALBUM_REFRESH";
    public static final String YO_RANDOM_CREATE = "YO_RANDOM_CREATE";

    /*****************************
     * 要不要显示give 给管理员
     *****************************/
    public final static String HIDE_CAN_NOT_SEND_TO_ADMIN="HIDE_CAN_NOT_SEND_TO_ADMIN";
    /**
     * Writing "final static" instead of "static final" has the same meaning in Java. These are the
     * same kind of constant as the rest.
     */
    public final static String SHOW_CAN_NOT_SEND_TO_ADMIN="SHOW_CAN_NOT_SEND_TO_ADMIN";

    public final static String CHAT_UI_CLOSE_SUB_FRAGMENT = "CHAT_UI_CLOSE_SUB_FRAGMENT";
    /**
     * The value ends in mixed-case "Fragment", while the line above is fully upper case and also
     * includes "UI_". The two strings differ in more than one place.
     */
    public final static String CHAT_CLOSE_SUB_Fragment = "CHAT_CLOSE_SUB_Fragment";

    // 图片墙UI事件
    public final static String PHOTO_WALL_DRAGGING = "PHOTO_WALL_DRAGGING";
    /**
     * The photo-wall keys share the PHOTO_WALL_ prefix, but each full string is distinct.
     * PHOTO_WALL_UPDATING is also the leading part of both the success and failure values.
     */
    public final static String PHOTO_WALL_DRAGGING_END = "PHOTO_WALL_DRAGGING_END";
    public final static String PHOTO_WALL_UPDATING = "PHOTO_WALL_UPDATING";
    public final static String PHOTO_WALL_UPDATING_SUCCESS = "PHOTO_WALL_UPDATING_SUCCESS";
    public final static String PHOTO_WALL_UPDATING_FAILURE = "PHOTO_WALL_UPDATING_FAILURE";

    public final static String LossUiRefresh = "LossUiRefresh";
    public final static String LossUiHidePanel = "LossUiHidePanel";
    public final static String LoginUiLoadSample = "LoginUiLoadSample";

    public final static String UiReceiveLike = "UiReceiveLike";
    public final static String UiRefreshDateByUser = "UiRefreshDateByUser";
    public final static String DownloadDatesByUser = "DownloadDatesByUser";
    public final static String UiBubbleFavorite = "UiBubbleFavorite";
    public final static String UiBubbleFavoriteHelp = "UiBubbleFavoriteHelp";

    /**
     * This key and UiVideoUpdateTick further down are separate strings even though both end in
     * "Tick".
     */
    public static final String UiVideoTick = "UiVideoTick";
    public static final String UiRefreshMyEvent = "UiRefreshMyEvent";
    public static final String UiUpdateMyFavoriteEvent = "UiUpdateMyFavoriteEvent";
    public static final String DownloadMyFavoriteEvents = "DownloadMyFavoriteEvents";

    public static final String UiShowEventDetail = "UiShowEventDetail";

    public static final String UiUpdateFans = "UiUpdateFans";
    public static final String UiToastEII = "UiToastEII";
    public static final String UiToastIMD = "UiToastIMD";
    public static final String UiToastERM = "UiToastERM";
    public static final String UiToastEP = "UiToastEP";
    /**
     * This toast key is the only one in the group whose suffix is a word rather than upper-case
     * letters. Like the rest, its value is its own name.
     */
    public static final String UiToastCallTimeout = "UiToastCallTimeout";
    public static final String UiToastRFB = "UiToastRFB";
    public static final String UiToastREJ = "UiToastREJ";
    public static final String UiAutoUpgradeForce = "UiAutoUpgradeForce";
    public static final String UiToastARV = "UiToastARV";
    public static final String UiToastRecommend = "UiToastRecommend";

    public static final String UiToastFriend = "UiToastFriend";
    public static final String UiToastCOSTA = "UiToastCOSTA";

    public static final String UiVideoPause = "UiVideoPause";
    public static final String UiVideoSendShowCancel = "UiVideoSendShowCancel";
    public static final String UiVideoReceiveShowButtons = "UiVideoReceiveShowButtons";
    public static final String UiVideoZoomIn = "UiVideoZoomIn";
    public static final String UiVideoZoomOut = "UiVideoZoomOut";



    public static final String UiCreateEvent = "UiCreateEvent";
    public static final String UiSetupVideoSendTimeOut = "UiSetupVideoSendTimeOut";
    /**
     * This value is distinct from UiVideoTick above. The two cannot be used in place of each
     * other.
     */
    public static final String UiVideoUpdateTick = "UiVideoUpdateTick";

    public static final String UiVideoResume = "UiVideoResume";
    public static final String UiVideoLiking = "UiVideoLiking";
    public static final String UiVideoLinkTimeOut = "UiVideoLinkTimeOut";
    public static final String UiVideoLikeSuccess = "UiVideoLikeSuccess";
    public static final String UiVideoLikeFail = "UiVideoLikeFail";
    /**
     * VideoLike, UiVideoLiking, UiVideoLikeSuccess and UiVideoLikeFail all contain "Lik" but are
     * four different keys. Only whole-string comparison tells them apart.
     */
    public static final String VideoLike = "VideoLike";
    public static final String VideoPass = "VideoPass";

    public static final String UiRefreshPhotoWallPhoto = "UiRefreshPhotoWallPhoto";
    public static final String UiRefreshPhotoWallLayout = "UiRefreshPhotoWallLayout";
    public static final String UiLocationLoadMore = "UiLocationLoadMore";

    public static final String UiSignInServerOkay = "UiSignInServerOkay";
    public static final String UiSignInServerFail = "UiSignInServerFail";
    /**
     * Each of the four sign-in outcomes in this group has its own key, so a handler for one
     * outcome never receives the value of another.
     */
    public static final String UiSignInFacebookOkay = "UiSignInFacebookOkay";
    public static final String UiSignInFacebookFail = "UiSignInFacebookFail";
    public static final String UiSignInFacebookBanned = "UiSignInFacebookBanned";
    public static final String UiSignInFacebookCancel = "UiSignInFacebookCancel";

    public static final String PlayerCheckAccount = "PlayerCheckAccount";
    public static final String PlayerKicked = "PlayerKicked";
    public static final String PlayerBanned = "PlayerBanned";
    public static final String PlayerLogout = "PlayerLogout";
    /**
     * This value is in upper snake case while most neighbours use camel case. The case shown is
     * the only spelling that matches.
     */
    public static final String UI_MESSAGE_VIBRATOR = "UI_MESSAGE_VIBRATOR";

    public static final String PREVIEW_SET_CONTENT = "PREVIEW_SET_CONTENT";
    public static final String PREVIEW_EXIT = "PREVIEW_EXIT";
    public static final String ALBUM_PREVIEW_REFRESH = "ALBUM_PREVIEW_REFRESH";
    public static final String ALBUM_SELECTED_REFRESH = "ALBUM_SELECTED_REFRESH";

    /**
     * The MESSAGE_ keys in this block and the next share a prefix. MESSAGE_UI_DISPLAY is also the
     * leading text of both MESSAGE_UI_DISPLAY_TOP and MESSAGE_UI_DISPLAY_ADD, so prefix checks
     * would group all three.
     */
    public static final String MESSAGE_PENDING = "MESSAGE_PENDING";
    public static final String MESSAGE_RECEIVE = "MESSAGE_RECEIVE";
    public static final String MESSAGE_RESEND = "MESSAGE_RESEND";
    public static final String MESSAGE_DISPLAY_PREP = "MESSAGE_DISPLAY_PREP";

    public static final String MESSAGE_UI_DISPLAY = "MESSAGE_UI_DISPLAY";
    public static final String MESSAGE_UI_DISPLAY_TOP = "MESSAGE_UI_DISPLAY_TOP";
    public static final String MESSAGE_UI_DISPLAY_ADD = "MESSAGE_UI_DISPLAY_ADD";
    public static final String ShowPhotoPreview = "ShowPhotoPreview";

    /**
     * Each of these three values is the field name itself, for example "SignInByGuest". None
     * overlaps with the other SignIn-named keys above.
     */
    public static final String SignInByGuest = "SignInByGuest";
    public static final String SignInReset = "SignInReset";
    public static final String SignInAccess = "SignInAccess";

    public static final String FB_ALBUM_REFRESH = "FB_ALBUM_REFRESH";
    public static final String FB_PHOTOS_REFRESH = "FB_PHOTOS_REFRESH";
    /**
     * The permission failure and success keys differ only in their last word. Each must be matched
     * in full.
     */
    public static final String UI_FB_ALBUM_PERMISSION_FAILURE = "UI_FB_ALBUM_PERMISSION_FAILURE";
    public static final String UI_FB_ALBUM_PERMISSION_SUCCESS = "UI_FB_ALBUM_PERMISSION_SUCCESS";
    public static final String UI_FB_PHOTO_SELECT = "UI_FB_PHOTO_SELECT";

    public static final String UI_REFRESH_SETTING_LIKES_COUNT = "UI_REFRESH_SETTING_LIKES_COUNT";

    public static final String UiCheckLocationPermission = "UiCheckLocationPermission";

    /**
     * The value "UiSHOW_SPEAKER_TIPS" is the one place where the text differs from the field name,
     * which starts with "UI_". Anything comparing against this key must use the value in the
     * quotes, not the name.
     */
    public  static final String UI_SHOW_SPEAKER_TIPS ="UiSHOW_SPEAKER_TIPS";


}
