/*
 * Reports user activity to a statistics channel by packing it into task objects. Each public
 * static method reads the signed-in player's UID, gender and birthday from PlayerProxy and the
 * stat_secret, stat_name and product_flavor strings from app resources. It adds its own event
 * fields, builds one or more Post* tasks and passes them to the ChannelEngine found under the name
 * "Stat". Call-related methods also take the live session from VideoRoom, durations and counters
 * from StatAccessor, and the target's event or profile from GhostEventManager and PeopleAccessor.
 * Every method catches Exception and only logs it, so a failed report never reaches the caller.
 */
package com.welrorel.model.stat;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.statistics.tasks.PostCall;
import com.welrorel.statistics.tasks.PostCall80;
import com.welrorel.statistics.tasks.PostCallEnd;
import com.welrorel.statistics.tasks.PostCancelFollowEvent;
import com.welrorel.statistics.tasks.PostDeleteAccount;
import com.welrorel.statistics.tasks.PostEditEvent;
import com.welrorel.statistics.tasks.PostFirstRegister;
import com.welrorel.statistics.tasks.PostFollowEvent;
import com.welrorel.statistics.tasks.PostFriendMessage;
import com.welrorel.statistics.tasks.PostMeet;
import com.welrorel.statistics.tasks.PostPassword;
import com.welrorel.statistics.tasks.PostPhoneCode;
import com.welrorel.statistics.tasks.PostPublishEvent;
import com.welrorel.statistics.tasks.PostRecharge;
import com.welrorel.statistics.tasks.PostRecommendEvent;
import com.welrorel.statistics.tasks.PostRespondCall;
import com.welrorel.statistics.tasks.PostShare;
import com.welrorel.statistics.tasks.PostStatLaunch;
import com.welrorel.statistics.tasks.PostVideoRoses;
import com.welrorel.statistics.tasks.PostWantYou;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;
import com.umeng.analytics.MobclickAgent;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class StatUtils {

    /**
     * Sends the launch report. Unlike most methods here it also passes the stat_launch_time
     * integer resource, which is read as an int and widened to long for PostStatLaunch.
     */
    public static void postLaunch() {
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            // The same resource strings are read again on every call in each method here. A
            // missing resource throws inside the try, and the report is skipped after logging.
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            long periodInteger = x.app().getResources().getInteger(R.integer.stat_launch_time);
            String app_flavor = x.app().getString(R.string.product_flavor);
            // The channel is looked up by name on each call rather than cached, so every method
            // depends on a channel registered as "Stat" when it runs. If the lookup or execute
            // throws, the catch below logs and the event is dropped.
            ChannelEngine.find("Stat").execute(new PostStatLaunch(account, gender, birthday, app_secret, app_name, app_flavor, periodInteger));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * Reports a password-related action. The action code is forwarded unchanged to PostPassword,
     * so its meaning is set by the callers and the task.
     */
    public static void postPassword(int action) {
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostPassword(account, gender, birthday, app_secret, app_name, app_flavor,action));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * Reports publishing an event for targetId with its rose count, then also records a separate
     * analytics event through UMengUtil.
     */
    public static void publishEvent(String targetId, long roseCount) {
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostPublishEvent(account, gender, birthday, app_secret, app_name, app_flavor, targetId, roseCount));
            // Runs only after the Stat task was handed off. If building or queuing that task
            // throws, this second report is skipped as well.
            UMengUtil.statPubEvent();
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * After the common fields it passes the event id, the target id and the rose count, in that
     * order. Both ids are Strings, so a swap at this call compiles silently; keep the order in
     * step with PostFollowEvent.
     */
    public static void followEvent(String eventId, String targetId, long roseCount) {
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostFollowEvent(account, gender, birthday, app_secret, app_name, app_flavor, eventId, targetId, roseCount));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * Reports cancelling a follow, carrying only targetId besides the common player fields.
     */
    public static void cancelFollowEvent(String targetId) {
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostCancelFollowEvent(account, gender, birthday, app_secret, app_name, app_flavor, targetId));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    //*************************** 注销 ************************************

    public static void deleteAccount() {
        try {
            // Reports account deletion with only the common fields. The UID is read from
            // PlayerProxy at this moment, so call it while the account being deleted is still the
            // current player.
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostDeleteAccount(account, gender, birthday, app_secret, app_name, app_flavor));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

//*************************** 分享方式 ************************************

    public static void share(int where, int roses) {
        // Reports a share. The where and roses ints are passed straight through, with no range
        // check here.
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostShare(account, gender, birthday, app_secret, app_name, app_flavor, where, roses));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * Reports an edit of eventId with its state before and after. The two int states sit side by
     * side, so swapping them at a call site compiles silently.
     */
    public static void editEvent(String eventId, int beforeEventState, int afterEventState) {
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostEditEvent(account, gender, birthday, app_secret, app_name, app_flavor, eventId, beforeEventState, afterEventState));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * Reports friend messaging. The stat_chat_interval integer resource is forwarded as an int,
     * unlike postLaunch, which widens its period to long.
     */
    public static void friendMessage() {
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            int periodInteger = x.app().getResources().getInteger(R.integer.stat_chat_interval);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostFriendMessage(account, gender, birthday, app_secret, app_name, app_flavor, periodInteger));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * Reports a recommend-event action with targetId and a rose count.
     */
    public static void recommendEvent(String targetId, long roses) {
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostRecommendEvent(account, gender, birthday, app_secret, app_name, app_flavor, targetId, roses));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    //*************************** 注册过程中耗费时间 ************************************

    public static void phoneCode() {
        // Flushes the verification-code counters kept by StatAccessor. Each counter above zero
        // becomes one PostPhoneCode task with a type code and is then set back to zero, so a
        // second call right after sends nothing new. Type codes: 0 requested code, 1 requested
        // voice code, 2 correct input, 3 wrong input, 4 time from request to success. Example:
        // with request count 3 and wrong count 1, two tasks go out, (0, 3) and (3, 1), and both
        // counters become 0.
        try {
            String phoneNumber = PlayerProxy.get().getPhone();
            String countryCode = PlayerProxy.get().getCountryCode();
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            // The engine is fetched once and reused for up to five tasks in this method.
            ChannelEngine engine = ChannelEngine.find("Stat");
            String app_flavor = x.app().getString(R.string.product_flavor);
            //验证码输入正确
            long count = StatAccessor.get().getInputRightCount();
            if (count > 0) {
                engine.execute(new PostPhoneCode(account, gender, birthday, app_secret, app_name, app_flavor, phoneNumber, countryCode, 2,count));
                //置零
                StatAccessor.get().setInputRightCount(0);
            }
            //请求验证码
            count = StatAccessor.get().getRequestCodeCount();
            if (count > 0) {
                engine.execute(new PostPhoneCode(account, gender, birthday, app_secret, app_name, app_flavor, phoneNumber, countryCode, 0,count));
                //置零
                StatAccessor.get().setRequestCodeCount(0);
            }
            //请求语音验证码
            count = StatAccessor.get().getRequestVoiceCodeCount();
            if (count > 0) {
                engine.execute(new PostPhoneCode(account, gender, birthday, app_secret, app_name, app_flavor,  phoneNumber, countryCode, 1,count));
                //置零
                StatAccessor.get().setRequestVoiceCodeCount(0);
            }
            //验证码输入错误
            count = StatAccessor.get().getInputWrongCount();
            if (count > 0) {
                engine.execute(new PostPhoneCode(account, gender, birthday, app_secret, app_name, app_flavor,  phoneNumber, countryCode, 3,count));
                //置零
                StatAccessor.get().setInputWrongCount(0);
            }
            //成功登陆消耗的时间
            long beginTime = StatAccessor.get().getBeginRequestTime();
            long endTime = StatAccessor.get().getSuccessTime();
            // The elapsed time reuses count. A difference of zero or less, as when the success
            // time is not after the start time, sends nothing and does not call resetRequestTime.
            // Example: begin 1000 and success 4500 give 3500, which is reported with type 4, and
            // then resetRequestTime is called.
            count = endTime - beginTime;
            if (count > 0) {
                engine.execute(new PostPhoneCode(account, gender, birthday, app_secret, app_name, app_flavor, phoneNumber, countryCode, 4, count));
                StatAccessor.get().resetRequestTime();
            }
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * Sends a PostFirstRegister task that carries only the common player fields.
     */
    public static void firstLogin() {
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostFirstRegister(account, gender, birthday, app_secret, app_name, app_flavor));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

//*************************** 拨打 接通 计时 ************************************

    /**
     * 拨打电话信息
     */
    public static void call() {
        // Reports a call placed from the current VideoRoom session. video_type and is_date_call
        // come from the same test with opposite values: MSG_DATE_CALL gives video_type 0 and
        // is_date_call 1, and any other type gives 1 and 0. direction is 1 when this side is the
        // caller, and is_video_call is 1 for video.
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            // getCallType() must not be null here; a null type throws, and the whole report is
            // skipped after logging.
            int video_type = VideoRoom.get().getCallType().equals(MType.MSG_DATE_CALL) ? 0 : 1;
            long session_id = VideoRoom.get().getSID();
            String target_id = VideoRoom.get().getTargetID();
            int direction = VideoRoom.get().isCaller() ? 1 : 0;
            int is_video_call = VideoRoom.get().isVideo() ? 1 : 0;
            int is_date_call = VideoRoom.get().getCallType().equals(MType.MSG_DATE_CALL) ? 1 : 0;
            // The event linked to the session supplies target_uid. When no event matches the id,
            // an empty string is sent instead of failing.
            GhostEventEntity event = GhostEventManager.get().findEntity(VideoRoom.get().getEventID());
            String target_uid = event == null ? "" : event.getUserID();
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostCall(account, gender, birthday, app_secret, app_name, app_flavor, video_type, session_id, target_id, direction, is_video_call, is_date_call, target_uid));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }


//*************************** 视频过程中信息 ************************************

    //通话中
    public static void call80(int action) {
        // Reports an in-call action for the current session along with the value
        // StatAccessor.getCallDuration returns at this moment. The action code passes through
        // unchanged.
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            long current_duration = StatAccessor.get().getCallDuration();
            long session_id = VideoRoom.get().getSID();
            String target_id = VideoRoom.get().getTargetID();
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostCall80(account, gender, birthday, app_secret, app_name, app_flavor, session_id, target_id, action, current_duration));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * @param call_msg 需要被统计的电话信息
     * @param status   接通情况
     * @Description 接通电话
     */
    public static void respondCall(Msg call_msg, int status) {
        // Builds the response report from the given call message rather than from VideoRoom. The
        // target is the message's from_uid, and the call time is its send_time.
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            int video_type = call_msg.getType().equals(MType.MSG_DATE_CALL) ? 0 : 1;
            long session_id = call_msg.session_id;
            String target_id = call_msg.from_uid;
            // direction is fixed at 0, the value the VideoRoom-based methods send when this side
            // is not the caller.
            int direction = 0;
            int is_video_call = call_msg.is_video_call ? 1 : 0;
            int is_date_call = call_msg.type.equals(MType.MSG_DATE_CALL) ? 1 : 0;
            // For a date call, the target uid comes from the message's activity author. A date
            // call message with no activity or author throws here and the report is dropped after
            // logging; other types send an empty string.
            String target_uid = call_msg.type.equals(MType.MSG_DATE_CALL) ? call_msg.activity.author.uid : "";
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostRespondCall(account, gender, birthday, app_secret, app_name, app_flavor, video_type, session_id, target_id, direction, is_video_call, is_date_call, target_uid, status,call_msg.send_time));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * @param status 接通情况
     * @Description 接通电话
     */
    public static void respondCall(int status) {
        // Sends the same report as the message overload, but every call field comes from the
        // current VideoRoom and the target uid from the linked event. The room must therefore
        // describe the call being answered.
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            int video_type = VideoRoom.get().getCallType().equals(MType.MSG_DATE_CALL) ? 0 : 1;
            long session_id = VideoRoom.get().getSID();
            String target_id = VideoRoom.get().getTargetID();
            int direction = VideoRoom.get().isCaller() ? 1 : 0;
            int is_video_call = VideoRoom.get().isVideo() ? 1 : 0;
            int is_date_call = VideoRoom.get().getCallType().equals(MType.MSG_DATE_CALL) ? 1 : 0;
            // This call time fills the slot that the other overload fills with the message
            // send_time.
            long callTime = VideoRoom.get().getCallTime();

            GhostEventEntity event = GhostEventManager.get().findEntity(VideoRoom.get().getEventID());
            String target_uid = event == null ? "" : event.getUserID();
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostRespondCall(account, gender, birthday, app_secret, app_name, app_flavor, video_type, session_id, target_id, direction, is_video_call, is_date_call, target_uid, status,callTime));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    //通话结束
    public static void callEnd() {
        // Sends two tasks for the finished call, then one MobclickAgent value event. PostCallEnd
        // carries the session fields plus connect status, connect duration and total duration from
        // StatAccessor. PostVideoRoses carries the roses sent and received, the target's gender
        // and whether the target is a friend. An exception after the first execute leaves only the
        // earlier reports sent; this catch also logs the exception itself.
        try {

            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            int video_type = VideoRoom.get().getCallType().equals(MType.MSG_DATE_CALL) ? 0 : 1;
            long session_id = VideoRoom.get().getSID();
            String target_id = VideoRoom.get().getTargetID();
            int direction = VideoRoom.get().isCaller() ? 1 : 0;
            int is_video_call = VideoRoom.get().isVideo() ? 1 : 0;
            int is_date_call = VideoRoom.get().getCallType().equals(MType.MSG_DATE_CALL) ? 1 : 0;
            GhostEventEntity event = GhostEventManager.get().findEntity(VideoRoom.get().getEventID());
            String target_uid = event == null ? "" : event.getUserID();
            int connected = StatAccessor.get().getConnectStatus();
            int call_duration = StatAccessor.get().getConnectDuration();
            int total_duration = StatAccessor.get().getCallDuration();
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostCallEnd(account, gender, birthday, app_secret, app_name, app_flavor, video_type, session_id, target_id, direction, is_video_call, is_date_call, target_uid, connected, call_duration, total_duration));
            // The rose totals are read as fields on the StatAccessor instance, not through
            // getters, and are not reset here.
            long rose_send = StatAccessor.get().sendRoseInVideo;
            long rose_receive = StatAccessor.get().receiveRoseInVideo;
            HumanEntity entity = PeopleAccessor.get().find(target_id);
            // When the target is not found in PeopleAccessor, the gender defaults to the MALE
            // value, so unknown targets are counted as male.
            long tg_gender = entity == null ? Gender.MALE.getValue() : entity.getGender();
            // Friendship is checked against the SQL-backed friend lookup, and any non-null result
            // counts as 1.
            int is_friend = PeopleAccessor.get().findFriendFromSQL(target_id) != null ? 1 : 0;
            ChannelEngine.find("Stat").execute(new PostVideoRoses(account, gender, birthday, app_secret, app_name, app_flavor, session_id, target_id, rose_receive, rose_send, tg_gender, is_friend));
            // total_duration is the numeric value of the duration event. The attribute map is
            // null, so no extra fields go with it.
            MobclickAgent.onEventValue(MyFacade.getContext(), "event_call_duration", null, total_duration);
        } catch (Exception e) {
            LogUtil.e("统计异常",e);
        }
    }

    //*************************** 点赞 见面 充值 ************************************
    public static void wantTargetPublishEvent(String targetId, long tg_gender) {
        // Reports a want-you action toward targetId. Here the caller supplies the target gender,
        // whereas callEnd looks it up itself.
        try {

            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostWantYou(account, gender, birthday, app_secret, app_name, app_flavor, targetId, tg_gender));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * Reports a meeting with event id, target id, rose counts and target gender. rose_receive
     * comes before rose_send, as in callEnd's PostVideoRoses; both are longs, so a swap compiles.
     */
    public static void meet(String eventId, String targetId, long rose_receive, long rose_send, long tg_gender) {
        try {
            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostMeet(account, gender, birthday, app_secret, app_name, app_flavor, eventId, targetId, rose_receive, rose_send, tg_gender));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

    /**
     * Reports a recharge with its total price and rose count as ints, forwarded without conversion
     * or checks.
     */
    public static void recharge(int totalPrice, int roses) {
        try {

            String account = PlayerProxy.get().getUID();
            int gender = PlayerProxy.get().getGender();
            int birthday = PlayerProxy.get().getBirthday();
            String app_secret = x.app().getString(R.string.stat_secret);
            String app_name = x.app().getString(R.string.stat_name);
            String app_flavor = x.app().getString(R.string.product_flavor);
            ChannelEngine.find("Stat").execute(new PostRecharge(account, gender, birthday, app_secret, app_name, app_flavor, totalPrice, roses));
        } catch (Exception e) {
            LogUtil.e("统计异常");
        }
    }

}
