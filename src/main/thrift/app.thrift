# The access server's interface, as com.welrorel.thrift.requests uses it (binary protocol, plain socket).
namespace java com.welrorel.thrift

include "committed.thrift"

# Every XxxAns carries one in ret. RequestBase: Success -> onSuccess; AuthFailed (bad token or
# credentials) -> IHandler.onAuthFail; Banned -> IHandler.onBanned; anything else -> onFailure.
enum ReturnCode {
  Success = 0,
  Error = 1,
  InvalidParam = 2,
  InvalidState = 3,
  NotFound = 4,
  AuthFailed = 5,
  Banned = 6
}

enum Gender { UNSET = 0, FEMALE = 1, MALE = 2 }
enum TargetGender { UNSET = 0, HETEROSEXUAL = 1, HOMOSEXUAL = 2 }
enum LoginType { Phone = 0 }
enum DeviceType { Android = 0 }
enum ActivityState { UNKNOWN = 0, PUBLISHED = 1, CLOSED = 2, EXPIRED = 3, PULLED = 4, SILENTLY_PULLED = 5, DELETED = 6 }
enum ProfileStatus { UNREVIEWED = 0, PENDING_AUDIT = 1, APPROVED = 2, REJECTED = 3 }
enum RechargeType { WEIXIN_PAY = 0, ALIPAY = 1 }
enum VoiceMsgFormat { ISAC = 0 }
enum WeixinTradeType { APP = 0 }

enum AdminMsgType {
  MSG_ADMIN_CHAT = 0,
  MSG_USER_PROFILE_APPROVED = 1,
  MSG_USER_PROFILE_REJECTED = 2,
  MSG_ACTIVITY_PULLED = 3,
  MSG_ACTIVITY_RECOMMENDED = 4,
  MSG_ACCOUNT_BANNED = 5,
  MSG_REPORT_RESULT = 6
}
enum WithdrawState { PROCESSING = 0, DONE = 1, FAILED = 2 }

struct Gift { 1: i32 roses }

struct User {
  1: string uid,
  2: string nickname,
  3: string avatar,
  4: string cover,
  5: Gender gender,
  6: string bio,
  7: i32 birthday,
  8: list<string> photowall,
  9: i32 ever_likes,
  10: i64 become_friends_time, // microseconds
  11: i32 intimacy,
  12: ProfileStatus profile_status,
  13: optional string profile_rejected_reason
}

// times: create_time in microseconds (as the activity answers' now)
struct Activity {
  1: string aid,
  2: string uid,
  3: optional User author,
  4: string title,
  5: string desc,
  6: string cover,
  7: Gender target_gender,
  8: string place,
  9: double longitude,
  10: double latitude,
  11: i32 duration,
  12: double place_longitude,
  13: double place_latitude,
  14: string detailed_place,
  15: optional Gift gift,
  16: ActivityState state,
  17: i64 create_time,
  18: i32 likes,
  19: i32 views,
  20: optional string city,
  21: optional string province,
  22: optional string country
}

struct PresetActivity {
  1: string title,
  2: string desc,
  3: list<string> covers,
  4: string place,
  5: i32 duration,
  6: TargetGender target_gender,
  7: optional list<i32> recommended_hours
}

struct LikedUser { 1: string uid, 2: string nickname, 3: string avatar, 4: Gender gender, 5: i64 create_time, 6: bool callable, 7: optional Gift gift }
struct BlockedUser { 1: string uid, 2: string nickname, 3: string avatar, 4: i64 create_time }
struct ExpectingUser { 1: string uid, 2: string nickname, 3: string avatar, 4: i64 create_time }
struct RechargeItem { 1: string item_id, 2: i32 coins, 3: i32 price }
// timestamps in microseconds
struct RechargeRecord { 1: i32 amount, 2: i64 timestamp }
struct WithdrawRecord { 1: i32 amount, 2: i64 timestamp, 3: WithdrawState state }

// the push message; send_time in microseconds (as FetchMsgsAns.now and the *Ans send_time)
struct Msg {
  1: committed.MType type,
  2: string from_uid,
  3: i64 send_time,
  4: i64 msg_id,
  5: optional string payload,
  6: optional binary binary_payload,
  7: bool is_retry,
  8: i64 session_id,
  9: bool is_video_call,
  10: optional string aid,
  11: optional Activity activity,
  12: optional User user,
  13: optional Gift gift,
  14: i64 meet_id,
  15: optional AdminMsgType admin_msg_type
}

// account
struct SendVerificationCodeReq { 1: string phone, 2: string country_code, 3: bool audio, 4: i32 retried_count, 5: optional bool test }
struct SendVerificationCodeAns { 1: ReturnCode ret, 2: optional string verification_code }
struct VerifyVerificationCodeReq { 1: string phone, 2: string country_code, 3: string code }
struct VerifyVerificationCodeAns { 1: ReturnCode ret, 2: optional string verification_token }
struct CheckPhoneReq { 1: string phone, 2: string country_code }
struct CheckPhoneAns { 1: ReturnCode ret, 2: bool registered, 3: bool has_password }
struct LoginReq { 1: string phone, 2: LoginType type, 3: optional string receipt, 4: optional string password, 5: optional string country_code }
struct LoginAns { 1: ReturnCode ret, 2: optional string uid, 3: optional string token, 4: bool need_userinfo, 5: optional User info, 6: bool deletion_cancelled }
struct LogoutReq { 1: string uid, 2: string token }
struct LogoutAns { 1: ReturnCode ret }
struct SetPasswordReq { 1: string uid, 2: string token, 3: string password, 4: optional string old_password, 5: optional string verification_token }
struct SetPasswordAns { 1: ReturnCode ret }
struct VerifyPasswordReq { 1: string uid, 2: string token, 3: string password }
struct VerifyPasswordAns { 1: ReturnCode ret, 2: optional string verification_token }
struct ChangePhoneReq { 1: string uid, 2: string token, 3: string current_verification_token, 4: string old_phone, 5: string old_country_code, 6: string new_phone_verification_token, 7: string new_phone, 8: string new_country_code }
struct ChangePhoneAns { 1: ReturnCode ret }
struct DeferredDeleteAccountReq { 1: string uid, 2: string token, 3: i32 delay }
struct DeferredDeleteAccountAns { 1: ReturnCode ret }
struct UpdateDeviceInfoReq { 1: string uid, 2: string token, 3: string device_id, 4: DeviceType device_type, 5: optional string fcm_token, 6: optional string mipush_token }
struct UpdateDeviceInfoAns { 1: ReturnCode ret }
struct CheckStatusReq { 1: string uid, 2: string token }
struct CheckStatusAns { 1: ReturnCode ret, 2: ProfileStatus profile_status, 3: optional string profile_rejected_reason }

// users
struct GetUserInfoReq { 1: string uid }
struct GetUserInfoAns { 1: ReturnCode ret, 2: optional User userinfo }
struct GetFriendInfoReq { 1: string uid, 2: string token, 3: string target_uid }
struct GetFriendInfoAns { 1: ReturnCode ret, 2: optional User info }
struct UpdateUserInfoReq { 1: string uid, 2: string token, 3: optional string avatar, 4: optional Gender gender, 5: optional string nickname, 6: optional string bio, 7: optional list<string> photowall, 8: optional string cover, 9: optional i32 birthday }
struct UpdateUserInfoAns { 1: ReturnCode ret }
struct UploadLocationReq { 1: string uid, 2: string token, 3: double longitude, 4: double latitude, 5: Gender gender }
struct UploadLocationAns { 1: ReturnCode ret }
struct GetUserScoresReq { 1: string uid }
struct GetUserScoresAns { 1: ReturnCode ret, 2: i64 charm, 3: i64 sincerity }
struct GetFriendsReq { 1: string uid, 2: string token, 3: i64 checkpoint }
struct GetFriendsAns { 1: ReturnCode ret, 2: optional list<User> friends, 3: i64 checkpoint }
struct RemoveFriendReq { 1: string uid, 2: string token, 3: string target_uid }
struct RemoveFriendAns { 1: ReturnCode ret }
struct BlockUserReq { 1: string uid, 2: string token, 3: string target_uid }
struct BlockUserAns { 1: ReturnCode ret }
struct CancelBlockingUserReq { 1: string uid, 2: string token, 3: string target_uid }
struct CancelBlockingUserAns { 1: ReturnCode ret }
struct GetBlockedUsersReq { 1: string uid, 2: string token }
struct GetBlockedUsersAns { 1: ReturnCode ret, 2: optional list<BlockedUser> users }
struct HideMeReq { 1: string uid, 2: string token, 3: string target_uid }
struct HideMeAns { 1: ReturnCode ret }
struct CancelHidingMeReq { 1: string uid, 2: string token, 3: string target_uid }
struct CancelHidingMeAns { 1: ReturnCode ret }
struct GetUsersHiddenFromReq { 1: string uid, 2: string token }
struct GetUsersHiddenFromAns { 1: ReturnCode ret, 2: optional list<BlockedUser> users }
struct ReportUserReq { 1: string uid, 2: string token, 3: string target_uid, 4: string reason }
struct ReportUserAns { 1: ReturnCode ret }
struct ExpectUserReq { 1: string uid, 2: string token, 3: string target_uid }
struct ExpectUserAns { 1: ReturnCode ret, 2: i32 total_expectings }
struct IsExpectingUserReq { 1: string uid, 2: string token, 3: string target_uid }
struct IsExpectingUserAns { 1: ReturnCode ret, 2: bool result, 3: i32 total_expectings }
struct GetExpectingsReq { 1: string uid, 2: string token, 3: i64 checkpoint }
struct GetExpectingsAns { 1: ReturnCode ret, 2: i32 total_users, 3: optional list<ExpectingUser> users, 4: i64 checkpoint }

// messages
struct SendMsgReq { 1: string uid, 2: string token, 3: string target_uid, 4: string payload, 5: string summary, 6: committed.MType type, 7: bool is_retry }
struct SendMsgAns { 1: ReturnCode ret, 2: i64 send_time }
struct SendMsgToAdminReq { 1: string uid, 2: string token, 3: string payload, 4: committed.MType type, 5: bool is_retry }
struct SendMsgToAdminAns { 1: ReturnCode ret, 2: i64 send_time }
struct SendVoiceMsgReq { 1: string uid, 2: string token, 3: string target_uid, 4: binary payload, 5: VoiceMsgFormat format, 6: bool is_retry }
struct SendVoiceMsgAns { 1: ReturnCode ret, 2: i64 send_time }
struct SendVoiceMsgToAdminReq { 1: string uid, 2: string token, 3: binary payload, 4: VoiceMsgFormat format, 5: bool is_retry }
struct SendVoiceMsgToAdminAns { 1: ReturnCode ret, 2: i64 send_time }
struct SendEmoticonReq { 1: string uid, 2: string token, 3: string target_uid, 4: string emoticon }
struct SendEmoticonAns { 1: ReturnCode ret }
struct TypingReq { 1: string uid, 2: string token, 3: string target_uid, 4: bool stop }
struct TypingAns { 1: ReturnCode ret }
struct FetchMsgsReq { 1: string uid, 2: string token }
struct FetchMsgsAns { 1: ReturnCode ret, 2: optional list<Msg> msgs, 3: i64 now }
struct DelMsgsReq { 1: string uid, 2: string token, 3: list<i64> msg_ids }
struct DelMsgsAns { 1: ReturnCode ret }

// calls
struct CallReq { 1: string uid, 2: string token, 3: string target_uid, 4: bool video }
struct CallAns { 1: ReturnCode ret, 2: i64 session_id, 3: i64 send_time }
struct DateCallReq { 1: string uid, 2: string token, 3: string aid, 4: string target_uid }
struct DateCallAns { 1: ReturnCode ret, 2: i64 session_id, 3: i64 send_time }
struct AcceptCallReq { 1: string uid, 2: string token, 3: string target_uid, 4: i64 session_id }
struct AcceptCallAns { 1: ReturnCode ret }
struct CancelCallReq { 1: string uid, 2: string token, 3: string target_uid, 4: i64 session_id }
struct CancelCallAns { 1: ReturnCode ret }
struct HangupCallReq { 1: string uid, 2: string token, 3: string target_uid, 4: i64 session_id }
struct HangupCallAns { 1: ReturnCode ret }
struct RejectCallReq { 1: string uid, 2: string token, 3: string target_uid, 4: i64 session_id, 5: string payload }
struct RejectCallAns { 1: ReturnCode ret }
struct ReportCallDurationReq { 1: string uid, 2: string token, 3: string target_uid, 4: i64 session_id, 5: i32 duration, 6: bool is_video }
struct ReportCallDurationAns { 1: ReturnCode ret }
struct PeerChannelReq { 1: string uid, 2: string token, 3: string target_uid, 4: i64 session_id, 5: string payload }
struct PeerChannelAns { 1: ReturnCode ret }
struct VideoLikeUserReq { 1: string uid, 2: string token, 3: string aid, 4: string target_uid, 5: i64 session_id }
struct VideoLikeUserAns { 1: ReturnCode ret }
struct VideoPassUserReq { 1: string uid, 2: string token, 3: string aid, 4: string target_uid, 5: i64 session_id }
struct VideoPassUserAns { 1: ReturnCode ret }
struct SendGiftDuringVideoReq { 1: string uid, 2: string token, 3: string target_uid, 4: i64 session_id, 5: Gift gift, 6: i32 counter, 7: optional string aid }
struct SendGiftDuringVideoAns { 1: ReturnCode ret, 2: i64 balance_coins, 3: i64 pending_roses }

// activities
struct CreateActivityReq { 1: string uid, 2: string token, 3: string title, 4: string desc, 5: string cover, 6: Gender target_gender, 7: string place, 8: double longitude, 9: double latitude, 10: i32 duration, 11: double place_longitude, 12: double place_latitude, 13: string detailed_place, 14: Gift gift }
struct CreateActivityAns { 1: ReturnCode ret, 2: i64 now, 3: optional Activity created }
struct UpdateActivityReq { 1: string uid, 2: string token, 3: string aid, 4: optional string title, 5: optional string desc, 6: optional string cover, 7: optional Gender target_gender, 8: optional string place, 9: optional double longitude, 10: optional double latitude, 11: optional double place_longitude, 12: optional double place_latitude, 13: optional string detailed_place, 14: optional Gift gift }
struct UpdateActivityAns { 1: ReturnCode ret, 2: optional Activity updated }
struct GetActivityAns { 1: ReturnCode ret, 2: i64 now, 3: optional Activity activity, 4: bool is_liked, 5: optional Gift liked_with_gift }
struct GetActivitiesReq { 1: Gender target_gender, 2: double longitude, 3: double latitude, 4: i64 checkpoint, 5: optional string my_uid }
struct GetActivitiesAns { 1: ReturnCode ret, 2: i64 now, 3: optional list<Activity> activities, 4: i64 checkpoint }
struct GetActivitiesByUserReq { 1: string uid, 2: bool count_only, 3: optional string my_uid }
struct GetActivitiesByUserAns { 1: ReturnCode ret, 2: i64 now, 3: optional list<Activity> activities, 4: i32 count }
struct MyActivitiesReq { 1: string uid, 2: string token, 3: i64 checkpoint }
struct MyActivitiesAns { 1: ReturnCode ret, 2: i64 now, 3: optional list<Activity> activities, 4: i64 checkpoint }
struct LikedActivitiesReq { 1: string uid, 2: string token, 3: i64 checkpoint }
struct LikedActivitiesAns { 1: ReturnCode ret, 2: i64 now, 3: optional list<Activity> activities, 4: i64 checkpoint }
struct LikeActivityReq { 1: string uid, 2: string token, 3: string aid, 4: Gift gift }
struct LikeActivityAns { 1: ReturnCode ret }
struct DislikeActivityReq { 1: string uid, 2: string token, 3: string aid }
struct DislikeActivityAns { 1: ReturnCode ret }
struct CloseActivityReq { 1: string uid, 2: string token, 3: string aid }
struct CloseActivityAns { 1: ReturnCode ret }
struct RemoveActivityReq { 1: string uid, 2: string token, 3: string aid }
struct RemoveActivityAns { 1: ReturnCode ret }
struct ReportActivityReq { 1: string uid, 2: string token, 3: string aid, 4: string reason }
struct ReportActivityAns { 1: ReturnCode ret }
struct GetLikedUsersReq { 1: string uid, 2: string token, 3: string aid, 4: i64 checkpoint }
struct GetLikedUsersAns { 1: ReturnCode ret, 2: optional list<LikedUser> users, 3: i64 checkpoint }
struct GetRandomCoversReq { 1: string uid, 2: string token }
struct GetRandomCoversAns { 1: ReturnCode ret, 2: optional list<string> covers }
struct GetRandomPresetActivitiesReq { 1: string uid, 2: string token }
struct GetRandomPresetActivitiesAns { 1: ReturnCode ret, 2: optional list<PresetActivity> preset_activities }

// meets
struct BroadcastForMeetReq { 1: string uid, 2: string token, 3: string aid, 4: double longitude, 5: double latitude }
struct BroadcastForMeetAns { 1: ReturnCode ret }
struct GetNearbyUsersForMeetReq { 1: string uid, 2: string token, 3: string aid, 4: double longitude, 5: double latitude, 6: i32 timeout }
struct GetNearbyUsersForMeetAns { 1: ReturnCode ret, 2: optional list<string> uids }
struct RequestMeetReq { 1: string uid, 2: string token, 3: string target_uid, 4: string aid }
struct RequestMeetAns { 1: ReturnCode ret, 2: i64 meet_id }
struct RespondMeetReq { 1: string uid, 2: string token, 3: string target_uid, 4: string aid, 5: i64 meet_id, 6: bool accept }
struct RespondMeetAns { 1: ReturnCode ret }

// money
struct GetBalanceReq { 1: string uid, 2: string token }
struct GetBalanceAns { 1: ReturnCode ret, 2: i64 credit, 3: i64 coins }
struct GetRechargeItemsReq { }
struct GetRechargeItemsAns { 1: ReturnCode ret, 2: optional list<RechargeItem> items }
struct GetAlipayPayInfoReq { 1: string uid, 2: string token, 3: string item_id }
struct GetAlipayPayInfoAns { 1: ReturnCode ret, 2: optional string pay_info }
struct GetWeixinPayInfoReq { 1: string uid, 2: string item_id, 3: WeixinTradeType trade_type, 4: string client_ip }
struct GetWeixinPayInfoAns { 1: ReturnCode ret, 2: optional string pay_info, 3: optional string tid }
struct RechargeReq { 1: string uid, 2: string token, 3: RechargeType type, 4: string item_id, 5: optional string alipay_pay_result, 6: optional string tid, 7: optional WeixinTradeType weixin_trade_type }
struct RechargeAns { 1: ReturnCode ret, 2: i64 balance_coins }
struct GetRechargeRecordsReq { 1: string uid, 2: string token, 3: i64 checkpoint }
struct GetRechargeRecordsAns { 1: ReturnCode ret, 2: optional list<RechargeRecord> records, 3: i64 checkpoint }
struct RemainingWithdrawTodayReq { 1: string uid, 2: string token }
struct RemainingWithdrawTodayAns { 1: ReturnCode ret, 2: i32 times }
struct WithdrawReq { 1: string uid, 2: string token, 3: i32 amount, 4: string alipay_id, 5: string real_name }
struct WithdrawAns { 1: ReturnCode ret, 2: i64 balance_credit }
struct GetWithdrawRecordsReq { 1: string uid, 2: string token, 3: i64 checkpoint }
struct GetWithdrawRecordsAns { 1: ReturnCode ret, 2: optional list<WithdrawRecord> records, 3: i64 checkpoint }

service AccessService {
  AcceptCallAns AcceptCall(1: AcceptCallReq req),
  BlockUserAns BlockUser(1: BlockUserReq req),
  BroadcastForMeetAns BroadcastForMeet(1: BroadcastForMeetReq req),
  CallAns Call(1: CallReq req),
  CancelBlockingUserAns CancelBlockingUser(1: CancelBlockingUserReq req),
  CancelCallAns CancelCall(1: CancelCallReq req),
  CancelHidingMeAns CancelHidingMe(1: CancelHidingMeReq req),
  ChangePhoneAns ChangePhone(1: ChangePhoneReq req),
  CheckPhoneAns CheckPhone(1: CheckPhoneReq req),
  CheckStatusAns CheckStatus(1: CheckStatusReq req),
  CloseActivityAns CloseActivity(1: CloseActivityReq req),
  CreateActivityAns CreateActivity(1: CreateActivityReq req),
  DateCallAns DateCall(1: DateCallReq req),
  DeferredDeleteAccountAns DeferredDeleteAccount(1: DeferredDeleteAccountReq req),
  DelMsgsAns DelMsgs(1: DelMsgsReq req),
  DislikeActivityAns DislikeActivity(1: DislikeActivityReq req),
  ExpectUserAns ExpectUser(1: ExpectUserReq req),
  FetchMsgsAns FetchMsgs(1: FetchMsgsReq req),
  GetActivitiesAns GetActivities(1: GetActivitiesReq req),
  GetActivitiesByUserAns GetActivitiesByUser(1: GetActivitiesByUserReq req),
  GetActivityAns GetActivity(1: committed.GetActivityReq req),
  GetAlipayPayInfoAns GetAlipayPayInfo(1: GetAlipayPayInfoReq req),
  GetBalanceAns GetBalance(1: GetBalanceReq req),
  GetBlockedUsersAns GetBlockedUsers(1: GetBlockedUsersReq req),
  GetExpectingsAns GetExpectings(1: GetExpectingsReq req),
  GetFriendInfoAns GetFriendInfo(1: GetFriendInfoReq req),
  GetFriendsAns GetFriends(1: GetFriendsReq req),
  GetLikedUsersAns GetLikedUsers(1: GetLikedUsersReq req),
  GetNearbyUsersForMeetAns GetNearbyUsersForMeet(1: GetNearbyUsersForMeetReq req),
  GetRandomCoversAns GetRandomCovers(1: GetRandomCoversReq req),
  GetRandomPresetActivitiesAns GetRandomPresetActivities(1: GetRandomPresetActivitiesReq req),
  GetRechargeItemsAns GetRechargeItems(1: GetRechargeItemsReq req),
  GetRechargeRecordsAns GetRechargeRecords(1: GetRechargeRecordsReq req),
  GetUserInfoAns GetUserInfo(1: GetUserInfoReq req),
  GetUserScoresAns GetUserScores(1: GetUserScoresReq req),
  GetUsersHiddenFromAns GetUsersHiddenFrom(1: GetUsersHiddenFromReq req),
  GetWeixinPayInfoAns GetWeixinPayInfo(1: GetWeixinPayInfoReq req),
  GetWithdrawRecordsAns GetWithdrawRecords(1: GetWithdrawRecordsReq req),
  HangupCallAns HangupCall(1: HangupCallReq req),
  HideMeAns HideMe(1: HideMeReq req),
  IsExpectingUserAns IsExpectingUser(1: IsExpectingUserReq req),
  LikeActivityAns LikeActivity(1: LikeActivityReq req),
  LikedActivitiesAns LikedActivities(1: LikedActivitiesReq req),
  LoginAns Login(1: LoginReq req),
  LogoutAns Logout(1: LogoutReq req),
  MyActivitiesAns MyActivities(1: MyActivitiesReq req),
  PeerChannelAns PeerChannel(1: PeerChannelReq req),
  RechargeAns Recharge(1: RechargeReq req),
  RejectCallAns RejectCall(1: RejectCallReq req),
  RemainingWithdrawTodayAns RemainingWithdrawToday(1: RemainingWithdrawTodayReq req),
  RemoveActivityAns RemoveActivity(1: RemoveActivityReq req),
  RemoveFriendAns RemoveFriend(1: RemoveFriendReq req),
  ReportActivityAns ReportActivity(1: ReportActivityReq req),
  ReportCallDurationAns ReportCallDuration(1: ReportCallDurationReq req),
  ReportUserAns ReportUser(1: ReportUserReq req),
  RequestMeetAns RequestMeet(1: RequestMeetReq req),
  RespondMeetAns RespondMeet(1: RespondMeetReq req),
  SendEmoticonAns SendEmoticon(1: SendEmoticonReq req),
  SendGiftDuringVideoAns SendGiftDuringVideo(1: SendGiftDuringVideoReq req),
  SendMsgAns SendMsg(1: SendMsgReq req),
  SendMsgToAdminAns SendMsgToAdmin(1: SendMsgToAdminReq req),
  SendVerificationCodeAns SendVerificationCode(1: SendVerificationCodeReq req),
  SendVoiceMsgAns SendVoiceMsg(1: SendVoiceMsgReq req),
  SendVoiceMsgToAdminAns SendVoiceMsgToAdmin(1: SendVoiceMsgToAdminReq req),
  SetPasswordAns SetPassword(1: SetPasswordReq req),
  TypingAns Typing(1: TypingReq req),
  UpdateActivityAns UpdateActivity(1: UpdateActivityReq req),
  UpdateDeviceInfoAns UpdateDeviceInfo(1: UpdateDeviceInfoReq req),
  UpdateUserInfoAns UpdateUserInfo(1: UpdateUserInfoReq req),
  UploadLocationAns UploadLocation(1: UploadLocationReq req),
  VerifyPasswordAns VerifyPassword(1: VerifyPasswordReq req),
  VerifyVerificationCodeAns VerifyVerificationCode(1: VerifyVerificationCodeReq req),
  VideoLikeUserAns VideoLikeUser(1: VideoLikeUserReq req),
  VideoPassUserAns VideoPassUser(1: VideoPassUserReq req),
  WithdrawAns Withdraw(1: WithdrawReq req),
}
