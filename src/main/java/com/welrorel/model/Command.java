/*
 * Defines the string keys that name commands and notices for the app's facade; CommandBinder
 * passes nine of them to MyFacade.registerCommand, so for those the string value, not the Java
 * field name, is what the registry holds. Every member is a public static final String with a
 * literal value and no logic, so the class keeps no state and needs no setup or call order. Most
 * values copy their field name exactly, but several are abbreviated, re-cased or given a suffix,
 * which matters to any code or log that handles the raw text. Keys compare as Java strings, so
 * case and every character count.
 */
package com.welrorel.model;

/**
 * Every field is a compile-time constant, so javac copies its value into each class that reads it;
 * after a value changes, every such class must be recompiled or it keeps using the old text. Two
 * fields with the same value could not be told apart by anything that compares by value, so a new
 * constant needs a value not already used here.
 */
public class Command {
    /**
     * The opening fields mix the Ui, EventUi and bare prefixes with no pattern the code enforces;
     * the prefix is just part of the value and does nothing on its own in this class.
     */
    public static final String UiFindEvent = "UiFindEvent";
    public static final String UiChooseMyEvent = "UiChooseMyEvent";
    public static final String EventUiEnableMyFollow = "EventUiEnableMyFollow";
    public static final String EventUiEnableMyEvent = "EventUiEnableMyEvent";
    public static final String EventUiEnableRecommend = "EventUiEnableRecommend";
    public static final String UiPublishEventOkay = "UiPublishEventOkay";
    public static final String UiPublishEventFail = "UiPublishEventFail";
    public static final String UiPublishEventFinal = "UiPublishEventFinal";
    public static final String UIBeRemoved = "UIBeRemoved";
    /**
     * The value starts with "Ui" in mixed case while the field name starts with "UI_", so a
     * literal "UI_SHOW_SPEAKER_TIPS" typed elsewhere would not equal this key under case-sensitive
     * String comparison.
     */
    public static final String UI_SHOW_SPEAKER_TIPS = "UiSHOW_SPEAKER_TIPS";
    public static final String InitialFan = "InitialFan";
    public static final String DownloadFan = "DownloadFan";
    public static final String DownloadMyFavoriteEvents = "DownloadMyFavoriteEvents";
    /**
     * The video and audio switches come in Disable/Enable pairs with separate values, so code that
     * matches on these keys has to test both members of a pair to see both states.
     */
    public static final String UiCallVideoDisable = "UiCallVideoDisable";
    public static final String UiCallVideoEnable = "UiCallVideoEnable";
    public static final String UiCallAudioDisable = "UiCallAudioDisable";
    public static final String UiCallAudioEnable = "UiCallAudioEnable";
    public static final String UiCallVolume = "UiCallVolume";
    public static final String UiVideoLinkUseBuyTime="UiVideoLinkUseBuyTime";
    public static final String UiVideoLinkTimeOut="UiVideoLinkTimeOut";
    /**
     * UiCallReceiveHangup and UiCallReceivePassed here are distinct from CallReceiveHangup,
     * CallReceivePassed, UiToastCallReceiveHangup and UiToastCallReceivePass declared further
     * down; the toast one ends in "Pass", not "Passed".
     */
    public static final String UiCallReceiveHangup = "UiCallReceiveHangup";
    public static final String UiCallSendPass = "UiCallSendPass";
    public static final String UiCallReceivePassed = "UiCallReceivePassed";
    public static final String UiCallBecomeFriend = "UiCallBecomeFriend";
    public static final String UiToastNewFanComing = "UiToastNewFanComing";
    public static final String UiShowSignIn = "UiShowSignIn";
    public static final String UiShowSignUp = "UiShowSignUp";
    public static final String UiShowResetPassword = "UiShowResetPassword";
    public static final String UiShowSignInByCode = "UiShowSignInByCode";
    public static final String UiShowSetPlayer = "UiShowSetPlayer";
    /**
     * These sign-in results form an Okay/Cancel/Fail triple, and a fourth, banned outcome is
     * declared much later in the file as its own key.
     */
    public static final String UiSignInFacebookOkay = "UiSignInFacebookOkay";
    public static final String UiSignInFacebookCancel = "UiSignInFacebookCancel";
    public static final String UiSignInFacebookFail = "UiSignInFacebookFail";
    public static final String UiCheckPhoneFail = "UiCheckPhoneFail";
    public static final String UiCheckPasswordCorrect = "UiCheckPasswordCorrect";
    public static final String UiCheckPasswordWrong = "UiCheckPasswordWrong";
    /**
     * The SMS and call fetch results pair with UIFetchVCodeBySMSFail and UIFetchVCodeByCallFail
     * further down, whose values begin with upper-case "UI" rather than "Ui"; building one key
     * from another's text by swapping Okay for Fail would therefore miss them.
     */
    public static final String UiFetchVCodeBySMSOkay = "UiFetchVCodeBySMSOkay";
    public static final String UiFetchVCodeByCallOkay = "UiFetchVCodeByCallOkay";
    public static final String UiPhoneInputRestart = "UiPhoneInputRestart";
    public static final String UiSignInServerOkay = "UiSignInServerOkay";
    public static final String UiSignInServerFail = "UiSignInServerFail";
    public static final String CheckVCodeAndAutoSignIn = "CheckVCodeAndAutoSignIn";
    public static final String CheckVCodeOnly = "CheckVCodeOnly";
    public static final String FetchVCodeBySMS = "FetchVCodeBySMS";
    public static final String FetchVCodeByCall = "FetchVCodeByCall";
    public static final String SignInAccess = "SignInAccess";
    public static final String SignInByGuest = "SignInByGuest";
    public static final String SignInReset = "SignInReset";
    public static final String StartSignIn = "StartSignIn";
    public static final String PlayerLogout = "PlayerLogout";
    public static final String PlayerCheckAccount = "PlayerCheckAccount";
    /**
     * UiVideoTick is a different key from UiVideoUpdateTick at the end of the file; neither is an
     * alias of the other.
     */
    public static final String UiVideoTick = "UiVideoTick";
    public static final String UiUploadPlayerDataFail = "UiUploadPlayerDataFail";
    public static final String UiUploadPlayerDataOkay = "UiUploadPlayerDataOkay";
    public static final String UiPhoneInputShowProgress = "UiPhoneInputShowProgress";
    public static final String UploadPlayerData = "UploadPlayerData";
    public static final String UIFetchVCodeBySMSFail = "UIFetchVCodeBySMSFail";
    public static final String UIFetchVCodeByCallFail = "UIFetchVCodeByCallFail";
    /**
     * AccessServUIConnected pairs with AccessServUIDisconnected declared further down; both spell
     * UI in upper case in the middle of the value.
     */
    public static final String AccessServUIConnected = "AccessServUIConnected";
    public static final String FetchPlayerInfo = "FetchPlayerInfo";
    public static final String FetchGPSOkay = "FetchGPSOkay";
    public static final String FetchFriends = "FetchFriends";
    public static final String UiUpdateRecommendEvents = "UiUpdateRecommendEvents";
    public static final String UiUpdateFriend = "UiUpdateFriend";
    public static final String UiRefreshLocation = "UiRefreshLocation";
    public static final String RandomPosterUiChanged = "RandomPosterUiChanged";
    public static final String UiWillPublish = "UiWillPublish";
    /**
     * These two values are shortened to "FollowEventUiPNF" and "FollowEventUiLMF", so a text
     * search for the field names will not find these keys in logs or payloads; the MyEventUi
     * counterparts further down keep full-length values.
     */
    public static final String FollowEventUiNewFinish = "FollowEventUiPNF";
    public static final String FollowEventUiLoadMoreFinish = "FollowEventUiLMF";
    public static final String FollowEventUiChanged = "FollowEventUiChanged";
    public static final String FollowEventUiChangedFast = "FollowEventUiChangedFast";
    public static final String UiRecommendLoadMoreFinish = "UiRecommendLoadMoreFinish";
    public static final String UiRefreshDateByUser = "UiRefreshDateByUser";
    public static final String EventUiDisableDrawer = "EventUiDisableDrawer";
    public static final String EventUiEnableDrawer = "EventUiEnableDrawer";
    public static final String EventUiLoadMoreFinished = "EventUiLoadMoreFinished";
    public static final String EventUiRelease = "EventUiRelease";
    public static final String EventUiPullNewFail = "EventUiPullNewFail";
    public static final String EventUiPullNewFinish = "EventUiPullNewFinish";
    /**
     * Upper-case underscore names such as PREVIEW_EXIT sit beside camel-case ones; the style makes
     * no difference in code because only the value is compared.
     */
    public static final String PREVIEW_EXIT = "PREVIEW_EXIT";
    public static final String UiLocationLoadMore = "UiLocationLoadMore";
    public static final String EventDetailUiInstall = "EventDetailUiInstall";
    /**
     * The Notify keys keep their short suffixes as written; RFB, REJ, EP, IMD, ARV, EA, EII, ERM
     * and EXPECT reappear as UiToast keys near the end, but nothing in this class links a Notify
     * key to its UiToast namesake, and each is a separate string.
     */
    public static final String NotifyFAV = "NotifyFAV";
    public static final String NotifyRFB = "NotifyRFB";
    public static final String NotifyIMD = "NotifyIMD";
    public static final String NotifyEP = "NotifyEP";
    public static final String NotifyEII = "NotifyEII";
    public static final String NotifyKICK = "NotifyKICK";
    public static final String NotifyBAN = "NotifyBAN";
    public static final String NotifyClean = "NotifyClean";
    public static final String NotifyREJ = "NotifyREJ";
    public static final String NotifyEXPECT = "NotifyEXPECT";
    /**
     * MESSAGE_UI_DISPLAY_TOP, declared further down, joins this family; a startsWith test on
     * "MESSAGE_UI_DISPLAY" would also accept the _ADD and _TOP values, so telling them apart needs
     * exact equality.
     */
    public static final String MESSAGE_UI_DISPLAY = "MESSAGE_UI_DISPLAY";
    public static final String MESSAGE_UI_DISPLAY_ADD = "MESSAGE_UI_DISPLAY_ADD";
    public static final String MESSAGE_DISPLAY_PREP = "MESSAGE_DISPLAY_PREP";
    public static final String MESSAGE_PENDING = "MESSAGE_PENDING";
    public static final String PushClientInterrupt = "PushClientInterrupt";
    public static final String NotifyEA = "NotifyEA";
    public static final String NotifyARV = "NotifyARV";
    public static final String NotifyERM = "NotifyERM";
    public static final String NotifySMS = "NotifySMS";
    public static final String NotifyRM = "NotifyRM";
    /**
     * PlayerBanned and PlayerKicked are separate strings from NotifyBAN and NotifyKICK above.
     */
    public static final String PlayerBanned = "PlayerBanned";
    public static final String PlayerKicked = "PlayerKicked";
    public static final String AccessServUIDisconnected = "AccessServUIDisconnected";
    /**
     * EventInit, EventPullNew, EventLoadMore, MyEventPullNew and MyEventLoadMore are registration
     * keys: CommandBinder maps them to InitEvents, PullNewEvents, PullOldEvents, PullNewMyEvent
     * and PullOldMyEvent, so changing a value here changes the key those command objects are
     * registered under.
     */
    public static final String EventInit = "EventInit";
    public static final String EventPullNew = "EventPullNew";
    public static final String EventLoadMore = "EventLoadMore";
    public static final String MyEventPullNew = "MyEventPullNew";
    public static final String MyEventLoadMore = "MyEventLoadMore";
    public static final String EventUiChanged = "EventUiChanged";
    /**
     * EventUiChangedForce is a key of its own, not a flag on EventUiChanged.
     */
    public static final String EventUiChangedForce="EventUiChangedForce";
    /**
     * EngineImagePull and EngineRestart are also bound in CommandBinder, to PullImage and
     * RestartEngine respectively.
     */
    public static final String EngineImagePull = "EngineImagePull";
    public static final String EngineRestart = "EngineRestart";
    public static final String MyEventUiChanged = "MyEventUiChanged";
    public static final String PullSettingFail = "PullSettingFail";
    public static final String PullSettingOkay = "PullSettingOkay";
    /**
     * Two toast values drop the "Ui" found in their names: ToastUiEventCallRejected holds
     * "ToastEventCallRejected", and ToastUiRejectEventCall further down holds
     * "ToastRejectEventCall"; the two still differ from each other and from CallRejected.
     */
    public static final String ToastUiEventCallConnectFailed = "ToastUiEventCallConnectFailed";
    public static final String ToastUiEventCallRejected = "ToastEventCallRejected";
    public static final String ToastUiEventCallBusy = "ToastUiEventCallBusy";
    public static final String ToastUiCancelEventCall = "ToastUiCancelEventCall";
    public static final String UiRefreshExpectedPhoto = "UiRefreshExpectedPhoto";
    public static final String EventUiPublishFormSetting="EventUiPublishFormSetting";
    public static final String EventUiPublishFromMyEventList="EventUiPublishFromMyEventList";
    public static final String FanFavoriteMe = "FanFavoriteMe";
    public static final String FanUiUpdate = "FanUiUpdate";
    public static final String FanUiLoadMore = "FanUiLoadMore";
    public static final String PullPushMessage = "PullPushMessage";
    public static final String ToastUiRejectEventCall = "ToastRejectEventCall";
    public static final String UiRefreshSetting = "UiRefreshSetting";
    public static final String CheckPhone = "CheckPhone";
    public static final String CheckPassword = "CheckPassword";
    public static final String SettingUiLocationChanged = "SettingUiLocationChanged";
    public static final String DownloadDatesByUser = "DownloadDatesByUser";
    public static final String SignOut = "SignOut";
    public static final String UiInstallSendFrame = "UiInstallSendFrame";
    /**
     * Call keys come in Ui and bare forms that are separate strings, for example CallAcceptTarget
     * and CallUiAcceptTarget; likewise CallKill, CallUiKillParent, CallUiKill and CallUiReplyKill
     * are four distinct keys spread across the file.
     */
    public static final String CallAcceptTarget = "CallAcceptTarget";
    public static final String CallUiAcceptTarget = "CallUiAcceptTarget";
    public static final String CallRejectTarget = "CallRejectTarget";
    public static final String CallKill = "CallKill";
    public static final String CallReceiveHangup = "CallReceiveHangup";
    public static final String UiToastCallReceiveHangup = "UiToastCallReceiveHangup";
    public static final String CallSendHangup = "CallSendHangup";
    public static final String CallRStart = "CallRStart";
    public static final String CallRCancel = "CallRCancel";
    public static final String CallUiKillParent = "CallUiKillParent";
    public static final String CallSCancel = "CallSCancel";
    public static final String CallAccepted = "CallAccepted";
    public static final String CallReceivePassed = "CallReceivePassed";
    public static final String UiToastCallReceivePass = "UiToastCallReceivePass";
    public static final String CallRetry = "CallRetry";
    public static final String CallHeadsetPlug = "CallHeadsetPlug";
    public static final String CallHeadsetPullOut = "CallHeadsetPullOut";
    public static final String CallMainBodyCreated = "CallMainBodyCreated";
    public static final String CallMainBodyCreateFail = "CallMainBodyCreateFail";
    public static final String CallUiMainBodyWillCreate = "CallUiMainBodyWillCreate";
    public static final String CallUiInstallEventFrame = "CallUiInstallEventFrame";
    public static final String CallUiInstallFriendFrame = "CallUiInstallFriendFrame";
    public static final String CallUiInstallReceiveFrame = "CallUiInstallReceiveFrame";
    /**
     * These Video keys have no Ui prefix and are distinct from the UiVideo keys declared later,
     * such as UiVideoLiking, UiVideoLikeSuccess and UiVideoLikeFail beside VideoLike.
     */
    public static final String VideoStop = "VideoStop";
    public static final String VideoTimeAdded = "VideoTimeAdded";
    public static final String VideoPass = "VideoPass";
    public static final String VideoLike = "VideoLike";
    public static final String UpgradeUiShowTip = "UpgradeUiShowTip";
    public static final String UpgradeUiHideTip = "UpgradeUiHideTip";
    /**
     * PHOTO_WALL_UPDATING has success and failure variants further down and shares its prefix with
     * PHOTO_WALL_DRAGGING and PHOTO_WALL_DRAGGING_END, so a startsWith test on "PHOTO_WALL_" would
     * match all five.
     */
    public static final String PHOTO_WALL_UPDATING = "PHOTO_WALL_UPDATING";
    public static final String EventUiDeepLinkJump = "EventUiDeepLinkJump";
    public static final String UiRefreshPhotoWallPhoto = "UiRefreshPhotoWallPhoto";
    public static final String UiRefreshPhotoWallLayout = "UiRefreshPhotoWallLayout";
    public static final String CreateNewFriend = "CreateNewFriend";
    public static final String UiAddShortcut = "UiAddShortcut";
    public static final String SHOW_CAN_NOT_SEND_TO_ADMIN = "SHOW_CAN_NOT_SEND_TO_ADMIN";
    public static final String HIDE_CAN_NOT_SEND_TO_ADMIN = "HIDE_CAN_NOT_SEND_TO_ADMIN";
    /**
     * Fetch outcomes here and below use SUCCESS/FAILURE names, unlike the Okay/Fail names of the
     * sign-in keys; both styles exist side by side, and only the exact value matters.
     */
    public static final String FRIEND_FETCH_FAILURE = "FRIEND_FETCH_FAILURE";
    public static final String FRIEND_FETCH_SUCCESS = "FRIEND_FETCH_SUCCESS";
    public static final String UI_FB_PHOTO_SELECT = "UI_FB_PHOTO_SELECT";
    public static final String UI_FB_ALBUM_PERMISSION_FAILURE = "UI_FB_ALBUM_PERMISSION_FAILURE";
    public static final String UI_FB_ALBUM_PERMISSION_SUCCESS = "UI_FB_ALBUM_PERMISSION_SUCCESS";
    public static final String UI_VIDEO_CALL_BACK = "UI_VIDEO_CALL_BACK";
    public static final String PEOPLE_FETCH_FAILURE = "PEOPLE_FETCH_FAILURE";
    public static final String PEOPLE_FETCH_SUCCESS = "PEOPLE_FETCH_SUCCESS";
    public static final String PHOTO_WALL_UPDATING_SUCCESS = "PHOTO_WALL_UPDATING_SUCCESS";
    public static final String PHOTO_WALL_UPDATING_FAILURE = "PHOTO_WALL_UPDATING_FAILURE";
    public static final String UI_MESSAGE_VIBRATOR = "UI_MESSAGE_VIBRATOR";
    public static final String UI_ALBUM_REFRESH = "UI_ALBUM_REFRESH";
    public static final String FB_PHOTOS_REFRESH = "FB_PHOTOS_REFRESH";
    public static final String FB_ALBUM_REFRESH = "FB_ALBUM_REFRESH";
    public static final String UI_ALBUM_OPEN = "UI_ALBUM_OPEN";
    public static final String RandomEventUiChanged = "RandomEventUiChanged";
    public static final String ShowPhotoPreview = "ShowPhotoPreview";
    public static final String LoginUiLoadSample = "LoginUiLoadSample";
    public static final String LossUiHidePanel = "LossUiHidePanel";
    public static final String LossUiRefresh = "LossUiRefresh";
    public static final String PHOTO_WALL_DRAGGING = "PHOTO_WALL_DRAGGING";
    public static final String PHOTO_WALL_DRAGGING_END = "PHOTO_WALL_DRAGGING_END";
    public static final String CallUiRemoteWillStart = "CallUiRemoteWillStart";
    public static final String CallUiConnected = "CallUiConnected";
    public static final String CallUiKill = "CallUiKill";
    public static final String CallUiOpenCamera = "CallUiOpenCamera";
    public static final String CallRemoteRendererStarted = "CallRemoteRendererStarted";
    public static final String CallUiLinkInterrupt = "CallUiLinkInterrupt";
    public static final String CallRejected = "CallRejected";
    public static final String CallBusy = "CallBusy";
    /**
     * MyEventUiLoadMoreFinish and MyEventUiNewFinish keep full-length values, unlike the shortened
     * FollowEventUi keys earlier.
     */
    public static final String MyEventUiLoadMoreFinish = "MyEventUiLoadMoreFinish";
    public static final String MyEventUiNewFinish = "MyEventUiNewFinish";
    public static final String MESSAGE_RECEIVE = "MESSAGE_RECEIVE";
    public static final String MESSAGE_RESEND = "MESSAGE_RESEND";
    public static final String UIFriendListRefreshComplete = "UIFriendListRefreshComplete";
    public static final String CallUiReplyKill = "CallUiReplyKill";
    public static final String MESSAGE_UI_DISPLAY_TOP = "MESSAGE_UI_DISPLAY_TOP";
    public static final String UiToastRecommend = "UiToastRecommend";
    public static final String UiRefreshPhoneConfirmState = "UiRefreshPhoneConfirmState";
    public static final String UiEmotionDownloadRefresh = "UiEmotionDownloadRefresh";
    public static final String UiEmotionMineRefresh = "UiEmotionMineRefresh";
    public static final String UiAutoUpgradeForce = "UiAutoUpgradeForce";
    /**
     * These two keys differ beyond the Ui segment: the second value ends in mixed-case "Fragment",
     * so it is not an upper-case copy of the first with Ui removed.
     */
    public static final String CHAT_UI_CLOSE_SUB_FRAGMENT = "CHAT_UI_CLOSE_SUB_FRAGMENT";
    public static final String CHAT_CLOSE_SUB_Fragment = "CHAT_CLOSE_SUB_Fragment";
    /**
     * FollowEventLoadMore and FollowEventPullNew hold the short values "FollowEventLM" and
     * "FollowEventPN"; CommandBinder registers PullOldFollowEvent and PullNewFollowEvent under
     * exactly these strings, so the registry sees only the short forms.
     */
    public static final String FollowEventLoadMore = "FollowEventLM";
    public static final String FollowEventPullNew = "FollowEventPN";
    public static final String UiSelectSettingFragment="UiSelectSettingFragment";
    public static final String UIRefreshMyExpectingView="UIRefreshMyExpectingView";
    public static final String UIRefreshOthersExpectingView="UIRefreshOthersExpectingView";
    public static final String UIRefreshOthersExpectingSuccess="UIRefreshOthersExpectingSuccess";
    public static final String UIRefreshOthersExpectingFailure="UIRefreshOthersExpectingFailure";
    public static final String UIShowPleaseLoginDialog="UIShowPleaseLoginDialog";
    public static final String UI_LOGIN_NOW = "UI_LOGIN_NOW";
    public static final String ALBUM_PREVIEW_CLICK = "ALBUM_PREVIEW_CLICK";
    public static final String ALBUM_PREVIEW_LONG_CLICK = "ALBUM_PREVIEW_LONG_CLICK";
    public static final String YO_RANDOM_CREATE = "YO_RANDOM_CREATE";
    public static final String ALBUM_PREVIEW_REFRESH = "ALBUM_PREVIEW_REFRESH";
    public static final String PREVIEW_SET_CONTENT = "PREVIEW_SET_CONTENT";
    public static final String ALBUM_SELECTED_REFRESH = "ALBUM_SELECTED_REFRESH";
    public static final String UI_REFRESH_SETTING_LIKES_COUNT = "UI_REFRESH_SETTING_LIKES_COUNT";
    /**
     * UiVideoReceiveShowButtons, UiVideoSendShowCancel and UiSetupVideoSendTimeOut are separate
     * from UiVideoLinkTimeOut near the top; all four are distinct values.
     */
    public static final String UiVideoReceiveShowButtons="UiVideoReceiveShowButtons";
    public static final String UiVideoSendShowCancel="UiVideoSendShowCancel";
    public static final String UiSetupVideoSendTimeOut="UiSetupVideoSendTimeOut";
    public static final String UiToastCallTimeout="UiToastCallTimeout";
    public static final String UiToastCallReconnectFail="UiToastCallReconnectFail";
    public static final String UiToastNetworkProblem="UiToastNetworkProblem";
    public static final String UiCheckLocationPermission="UiCheckLocationPermission";
    public static final String UiToastCallQuit="UiToastCallQuit";
    public static final String UiSignInFacebookBanned="UiSignInFacebookBanned";
    public static final String UiPhoneCodeCorrect="UiPhoneCodeCorrect";
    public static final String UiPhoneCodeWrong="UiPhoneCodeWrong";
    public static final String UiCodeValidateFinish="UiCodeValidateFinish";
    public static final String UiVideoLiking="UiVideoLiking";
    public static final String UiVideoLikeSuccess="UiVideoLikeSuccess";
    public static final String UiVideoLikeFail="UiVideoLikeFail";
    /**
     * UiCallLinkReconnectFail and UiToastCallReconnectFail above are distinct keys that differ
     * only in their Link and Toast segments.
     */
    public static final String UiCallLinkReconnectCD="UiCallLinkReconnectCD";
    public static final String UiCallLinkReconnectFail="UiCallLinkReconnectFail";
    public static final String UiVideoZoomIn="UiVideoZoomIn";
    public static final String UiVideoZoomOut="UiVideoZoomOut";
    /**
     * The extra spaces after String in these declarations change nothing; UiToastFriend and
     * UiToastCOSTA have no Notify namesake, while the rest share a suffix with a Notify key.
     */
    public static final String  UiToastRFB="UiToastRFB";
    public static final String  UiToastREJ="UiToastREJ";
    public static final String  UiToastEP="UiToastEP";
    public static final String  UiToastIMD="UiToastIMD";
    public static final String  UiToastARV="UiToastARV";
    public static final String  UiToastFriend="UiToastFriend";
    public static final String  UiToastEA="UiToastEA";
    public static final String  UiToastCOSTA="UiToastCOSTA";
    public static final String  UiToastEII="UiToastEII";
    public static final String  UiToastERM="UiToastERM";
    public static final String  UiToastEXPECT="UiToastEXPECT";
    public static final String  UiBubbleFollowTutorial="UiBubbleFollowTutorial";
    public static final String  UiBubbleFollowWarning="UiBubbleFollowWarning";
    public static final String  UI_AUDIO_CALL_BACK="UI_AUDIO_CALL_BACK";
    public static final String UiRefreshNotificationBadge="UiRefreshNotificationBadge";

    /**
     * Withdraw and recharge record results each cover four cases, a first fetch or a More fetch,
     * each with Success or Failure, giving eight distinct keys.
     */
    public static final String UiFetchWithdrawRecordsSuccess="UiFetchWithdrawRecordsSuccess";
    public static final String UiFetchWithdrawRecordsFailure="UiFetchWithdrawRecordsFailure";
    public static final String UiFetchWithdrawRecordsMoreSuccess="UiFetchWithdrawRecordsMoreSuccess";
    public static final String UiFetchWithdrawRecordsMoreFailure="UiFetchWithdrawRecordsMoreFailure";
    public static final String UiFetchRechargeRecordsSuccess="UiFetchRechargeRecordsSuccess";
    public static final String UiFetchRechargeRecordsFailure="UiFetchRechargeRecordsFailure";
    public static final String UiFetchRechargeRecordsMoreSuccess="UiFetchRechargeRecordsMoreSuccess";
    public static final String UiFetchRechargeRecordsMoreFailure="UiFetchRechargeRecordsMoreFailure";
    /**
     * UiRoseRechargeSuccess holds "UiRoseRechargeSuccessX", with a trailing X its name lacks,
     * beside a separate UiRoseRechargeSuccessCE key; a literal "UiRoseRechargeSuccess" would equal
     * neither.
     */
    public static final String UiRoseRechargeSuccess="UiRoseRechargeSuccessX";
    public static final String UiRoseRechargeSuccessCE="UiRoseRechargeSuccessCE";
    public static final String UiRoseWithdrawSuccess="UiRoseWithdrawSuccess";
    public static final String  UiRoseWithdrawFailure="UiRoseWithdrawFailure";
    /**
     * Besides success, recharge outcomes are Failure, UserCancel, UnKnow and NetworkFailure, each
     * its own key; the two Run keys that follow are separate again.
     */
    public static final String UiRoseRechargeFailure ="UiRoseRechargeFailure";
    public static final String UiRoseRechargeUserCancel="UiRoseRechargeUserCancel";
    public static final String UiRoseRechargeUnKnow="UiRoseRechargeUnKnow";
    public static final String UiRoseRechargeNetworkFailure="UiRoseRechargeNetworkFailure";
    public static final String UiRoseRechargeRunWeChat="UiRoseRechargeRunWeChat";
    public static final String UiRoseRechargeRunAlipay="UiRoseRechargeRunAlipay";
    /**
     * UiRoseRefreshScores and UiRoseCountRefresh further down are two different keys despite their
     * similar names.
     */
    public static final String UiRoseRefreshScores="UiRoseRefreshScores";
    public static final String UiVideoPause="UiVideoPause";
    public static final String UiVideoResume="UiVideoResume";
    public static final String UiWillCall="UiWillCall";
    public static final String UiReceiveLike="UiReceiveLike";
    public static final String UiShowNewPhone="UiShowNewPhone";
    public static final String UiShowNewPWInput="UiShowNewPWInput";
    public static final String UiRoseCountRefresh="UiRoseCountRefresh";
    /**
     * UiVideoUpdateTick is distinct from UiVideoTick declared near the top.
     */
    public static final String UiVideoUpdateTick="UiVideoUpdateTick";
    public static final String UiShowSettingLocation="UiShowSettingLocation";
    public static final String UiNotificationComing="UiNotificationComing";
}
