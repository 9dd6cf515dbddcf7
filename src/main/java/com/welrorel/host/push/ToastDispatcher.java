/*
 * Turns facade notifications about calls, chat messages, fans, recommendations and admin actions
 * into user feedback: centered custom toasts, top banners through MyToast, or status-bar
 * notifications that open MainActivity. As a PureMVC mediator it is registered once on the shared
 * facade, subscribes to the names returned by listNotificationInterests, and routes each name
 * through handleNotification to one handler. Names starting with "Notify" post a system
 * notification, except NotifyClean, which cancels one; "UiToast" names show a toast or banner and
 * many of them also vibrate. Handlers look up nicknames, event titles and latest messages through
 * the proxies before building text. Many notifications share one of a few ids, so a newer one
 * replaces the older one in the status bar.
 */
package com.welrorel.host.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.EventEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.coredata.entities.PeopleEntity;
import com.welrorel.event.model.EventProxy;
import com.welrorel.event.model.MyCreateEventProxy;
import com.welrorel.host.MainActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.people.PeopleProxy;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.Msg;
import com.welrorel.ui.MyToast;

import java.util.Locale;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 把推送和通话相关的事件显示为吐司、横幅或系统通知
 */
public class ToastDispatcher extends Mediator {
    public static final String NAME = "ToastDispatcher";
    /**
     * Shared notification id used by the fan, kicked, banned, recommend, event-expire and intimacy
     * notifications, so each replaces the previous one; NotifyClean cancels only this id.
     */
    private static final int ID = 2019850718;

    /**
     * Assigned in onRegister, and vibrate() dereferences it, so vibration only works once the
     * mediator has been registered.
     */
    private Vibrator _vibrator;
    /**
     * Starting at 0 makes the first delta huge, so the first recommend banner always passes the
     * 10-second check.
     */
    private long _recommendToastLatestMillis = 0;//为了防止管理员刷屏,所以记录最后一次显示的时间,10秒之内不能显示两次
    /**
     * Same zero start, so the first admin-only hint always shows; its window is 6 seconds.
     */
    private long _canOnlySendToastLatestMillis = 0;//最后一次显示“只能发给管理员”提示的时间


    /**
     * No view component is passed; this mediator only reacts to notifications.
     */
    public ToastDispatcher() {
        super(NAME, null);
    }

    /**
     * Calling it again finds NAME already on the facade and does nothing, so repeated calls leave
     * a single instance receiving these notifications.
     */
    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new ToastDispatcher());
        }

    }

    /**
     * Removal by name also triggers onRemove, and after it none of the listed notifications reach
     * this object.
     */
    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * The retrieved mediator is cast directly, so the result is null when register() has not been
     * called.
     */
    public static ToastDispatcher get() {
        return (ToastDispatcher) MyFacade.get().retrieveMediator(NAME);
    }


    @Override
    public void handleNotification(INotification notification) {
        // Dispatches on the notification name; a case only fires if its name is also returned by
        // listNotificationInterests, and unmatched names are ignored.
        switch (notification.getName()) {
            case "UiReceiveLike": {
                Msg msg = (Msg) notification.getBody();
                // The body must be a Msg; the toast appears only when VideoRoom accepts the
                // message as valid for the current call.
                if (VideoRoom.get().checkValidate(msg)) {
                    show(StringTool.getCallEventLikeMe(msg.from_uid));
                }
            }
            break;
            case "UiToastNewFanComing":
                showTop(MyFacade.getContext().getString(R.string.event_me_coming_new_fan));
              vibrate();
                break;
            case "UiToastFriend":
                showFriend();
                break;
            case "UiToastCallReceivePass":
                handleReceivePass();
                break;
            case "UiToastCallReceiveHangup":
                handleReceiveHangup((String) notification.getBody());
                break;
            case "UiToastCallTimeout":
                handleCallTimeout();
                break;
            case "UiToastCallReconnectFail":
                handleReconnectFail();
                break;
            // Posts a new-fan notification under the shared ID with code 1, the same value as
            // CODE_PUBLISH.
            case "NotifyFAV": {
                Context context = MyFacade.getContext();
                Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                String msg = context.getString(R.string.event_me_coming_new_fan);
                Bundle extra = new Bundle();
                extra.putInt("code", 1);
                showNotification(context, ID, context.getString(R.string.app_title), msg, thumb, extra);
                vibrate();
            }
            break;
            case "NotifySMS": {
                // The body is cast to Msg, so a body of any other type throws here.
                Msg msg = (Msg) notification.getBody();
                handleSMS(msg);
            }
            break;
            case "NotifyKICK": {
                handleKicked();
            }
            break;
            case "NotifyBAN": {
                handleBanned();
            }
            break;
            case "NotifyRM": {
                handleRecommend();
            }
            break;
            // Throttling happens inside the handler, but vibration runs on every call, even when
            // the banner is suppressed.
            case "UiToastRecommend": {
                handleToastRecommend();
                vibrate();
            }
            break;
            // Banner only, with no vibration, limited to once per 6 seconds.
            case "UiToastCOSTA": {
                handleToastCanOnlySendToAdmin();
            }
            break;
            case "NotifyEII": {
                Msg msg = (Msg) notification.getBody();
                handleEventExpire(msg);
            }
            break;
            case "UiToastEII": {
                Msg msg = (Msg) notification.getBody();
                handleToastEII(msg);
                vibrate();
            }
            break;
            case "NotifyARV": {
                handleARV();
            }
            break;
            case "UiToastARV": {
                handleToastARV();
                vibrate();
            }
            break;
            case "NotifyREJ": {
                handleReject();
            }
            break;
            case "UiToastREJ": {
                handleToastReject();
                vibrate();
            }
            break;
            case "NotifyEP": {
                handleEP();
            }
            break;
            case "UiToastEP": {
                handleToastEP();
                vibrate();
            }
            break;
            case "NotifyERM": {
                handleERM();
            }
            break;
            case "UiToastERM": {
                handleToastERM();
                vibrate();
            }
            break;

            // The intimacy banner does not vibrate, unlike the other UiToast cases that have
            // system-notification twins.
            case "UiToastIMD": {
                handleToastIDM((Msg) notification.getBody());
            }
            break;
            case "NotifyIMD": {
                //我的亲密度需要降级
                Msg msg = (Msg) notification.getBody();
                handleIDM(msg);
            }
            break;
            case "UiToastRFB":{
                handleToastRFB();
                vibrate();
            }
            break;
            case "NotifyRFB":{
                handleRFB();
            }
            break;
            // Only the shared-ID notification is cancelled; notifications posted under -1 or a
            // per-person id stay.
            case "NotifyClean":
                cancelNotify();
                break;
        }

    }

    @Override
    public String[] listNotificationInterests() {
        // Names the facade delivers to handleNotification; any new case added there also needs its
        // name here, and the reverse.
        return new String[]{
                "UiToastNewFanComing",
                "UiReceiveLike",
                "UiToastFriend",
                "UiToastCallReceivePass",
                "UiToastCallReceiveHangup",
                "UiToastCallTimeout",
                "UiToastCallReconnectFail",
                "UiToastRecommend",
                "UiToastEII",
                "UiToastARV",
                "UiToastREJ",
                "UiToastEP",
                "UiToastERM",
                "UiToastIMD",
                "UiToastCOSTA",
                "UiToastRFB",

                "NotifyFAV",
                "NotifySMS",
                "NotifyKICK",
                "NotifyBAN",
                "NotifyRM",
                "NotifyEII",
                "NotifyARV",
                "NotifyREJ",
                "NotifyEP",
                "NotifyERM",
                "NotifyIMD",
                "NotifyRFB",
                "NotifyClean"

        };
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
        // Looked up once and cached, because vibrate() runs on many alerts.
        _vibrator = (Vibrator) MyFacade.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    private void cancelNotify() {
        // The xutils application context is used here instead of MyFacade's context.
        NotificationManager nm = (NotificationManager) x.app().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(ID);
    }

    private void vibrate() {
        //0：零时开始震动(0位置表示standby状态), 1：震动时长, 2：暂停时长，3：震动时长，4：暂停时长...
        long[] pattern = {100, 400, 100, 400};
        // Repeat index -1 plays the pattern once: wait 100 ms, buzz 400, wait 100, buzz 400, about
        // one second in total.
        _vibrator.vibrate(pattern, -1);
    }

    /**
     * Centered short toast built from the toast_type_1 layout, with the text placed in its
     * toast_cancel_content view; call events use it.
     */
    private void show(String text) {
        LayoutInflater inflater = (LayoutInflater) MyFacade.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, because the Toast takes the view as its own content.
        View toastRoot = inflater.inflate(R.layout.toast_type_1, null);
        TextView textView = (TextView) toastRoot.findViewById(R.id.toast_cancel_content);
        textView.setText(text);

        Toast toast = new Toast(MyFacade.getContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastRoot);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }


    /**
     * Code 0 matches none of the NotifyConstant values, which sets the kicked and banned launches
     * apart from event and chat codes.
     */
    private void handleKicked() {
        Context context = MyFacade.getContext();
        String msg = context.getString(R.string.player_kicked_2);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bundle extra = new Bundle();
        extra.putInt("code", 0);

        showNotification(context, ID, context.getString(R.string.app_title), msg, thumb, extra);
    }

    /**
     * Same as kicked except for the text; both use ID, so one replaces the other.
     */
    private void handleBanned() {
        Context context = MyFacade.getContext();
        String msg = context.getString(R.string.player_banned);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bundle extra = new Bundle();
        extra.putInt("code", 0);

        showNotification(context, ID, context.getString(R.string.app_title), msg, thumb, extra);
    }

    /**
     * System-notification counterpart of handleToastRecommend, without the 10-second throttle.
     */
    private void handleRecommend() {
        Context context = MyFacade.getContext();
        String msg = context.getString(R.string.event_notify_recommend_to_me);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bundle extra = new Bundle();
        extra.putInt("code", NotifyConstant.CODE_RECOMMEND);

        showNotification(context, ID, context.getString(R.string.app_title), msg, thumb, extra);
    }


    private void handleToastRecommend() {
        long nowMillis = System.currentTimeMillis();
        long delta = nowMillis - _recommendToastLatestMillis;
        String content = MyFacade.getContext().getString(R.string.event_notify_recommend_to_me);

        // Example: last shown at t=0, a request at t=9000 ms gives delta 9000 and is dropped
        // without moving the timestamp; one at t=10000 shows and restarts the window.
        if (delta >= 10000L) {
            _recommendToastLatestMillis = nowMillis;
            showTop(content);
        }
    }

    private void handleToastCanOnlySendToAdmin() {
        long nowMillis = System.currentTimeMillis();
        long delta = nowMillis - _canOnlySendToastLatestMillis;
        String content = MyFacade.getContext().getString(R.string.chat_activity_admin_can_only_receive_tips);

        // Same logic with 6000 ms: a request 5 seconds after the last shown hint is dropped, and
        // one after 6 seconds shows and resets the time.
        if (delta >= 6000L) {
            _canOnlySendToastLatestMillis = nowMillis;
            showTop(content);
        }
    }

    /**
     * The title comes from the message's activity first, then from the locally stored created
     * events by aid; if neither yields one, the title argument stays null.
     */
    private void handleEventExpire(Msg msg) {
        Activity activity = msg.getActivity();

        Context context = MyFacade.getContext();
        String format = context.getString(R.string.event_notify_will_expire);

        String title = activity == null ? null : activity.getTitle();
        if (title == null) {
            MyEventEntity eventEntity = MyCreateEventProxy.get().findEventFromSQL(msg.getAid());
            if (eventEntity != null)
                title = eventEntity.getTitle();
        }

        String content = String.format(Locale.getDefault(), format, title);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bundle extra = new Bundle();
        extra.putInt("code", NotifyConstant.CODE_PUBLISH_DETAIL);
        // The event id travels with CODE_PUBLISH_DETAIL in the launch bundle.
        extra.putString("eID", msg.getAid());

        showNotification(context, ID, context.getString(R.string.app_title), content, thumb, extra);
    }

    /**
     * Banner variant; unlike handleEventExpire, its fallback lookup uses EventProxy's entities
     * rather than the SQL store of created events.
     */
    private void handleToastEII(Msg msg) {
        Activity activity = msg.getActivity();

        String format = MyFacade.getContext().getString(R.string.event_notify_will_expire);
        String title = activity == null ? null : activity.getTitle();
        if (title == null) {
            EventEntity eventEntity = EventProxy.get().findEntity(msg.getAid());
            if (eventEntity != null)
                title = eventEntity.getTitle();
        }

        String content = String.format(Locale.getDefault(), format, title);
        showTop(content);
    }

    /**
     * 用户已通过审核
     */
    private void handleARV() {
        Context context = MyFacade.getContext();
        String msg = context.getString(R.string.notify_user_approved);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bundle extra = new Bundle();
        extra.putInt("code", NotifyConstant.CODE_ADMIN_MSG);

        // Id -1 is shared by the approval, rejection, pulled, recommended, report-feedback and
        // admin chat notifications, so the newest of that group replaces the previous one, and
        // NotifyClean leaves it alone.
        showNotification(context, -1, context.getString(R.string.app_title), msg, thumb, extra);
    }

    private void handleToastARV() {
        String content = MyFacade.getContext().getString(R.string.notify_user_approved);
        showTop(content);
    }

    /**
     * 用户被拒绝
     */
    private void handleReject() {
        Context context = MyFacade.getContext();
        String msg = context.getString(R.string.notify_user_rejected);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bundle extra = new Bundle();
        extra.putInt("code", NotifyConstant.CODE_ADMIN_MSG);

        showNotification(context, -1, context.getString(R.string.app_title), msg, thumb, extra);
    }

    private void handleToastReject() {
        String content = MyFacade.getContext().getString(R.string.notify_user_rejected);
        showTop(content);
    }

    /**
     * 活动被下架
     */
    private void handleEP(){
        Context context = MyFacade.getContext();
        String msg = context.getString(R.string.event_notify_pulled);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bundle extra = new Bundle();
        extra.putInt("code", NotifyConstant.CODE_ADMIN_MSG);

        showNotification(context, -1, context.getString(R.string.app_title), msg, thumb, extra);
    }

    /**
     * Report-feedback notification, built the same way as the other admin notifications with
     * CODE_ADMIN_MSG and id -1.
     */
    private void handleRFB(){
        Context context = MyFacade.getContext();
        String msg = context.getString(R.string.report_feed_back);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bundle extra = new Bundle();
        extra.putInt("code", NotifyConstant.CODE_ADMIN_MSG);

        showNotification(context, -1, context.getString(R.string.app_title), msg, thumb, extra);
    }

    /**
     * Banner twin of handleEP, using the same text resource.
     */
    private void handleToastEP(){
        String content = MyFacade.getContext().getString(R.string.event_notify_pulled);
        showTop(content);
    }

    /**
     * 活动被推荐
     */
    private void handleERM(){
        Context context = MyFacade.getContext();
        String msg = context.getString(R.string.event_notify_recommended);
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        Bundle extra = new Bundle();
        extra.putInt("code", NotifyConstant.CODE_ADMIN_MSG);

        showNotification(context, -1, context.getString(R.string.app_title), msg, thumb, extra);
    }

    private void handleToastERM(){
        String content = MyFacade.getContext().getString(R.string.event_notify_recommended);
        showTop(content);
    }

    private void handleToastRFB(){
        String content = MyFacade.getContext().getString(R.string.report_feed_back);
        showTop(content);
    }

    /**
     * 与某位好友的亲密度降低时推送通知
     */
    private void handleIDM(Msg msg) {
        Context context = MyFacade.getContext();
        // Nothing is posted when the sender is not known locally, because the text needs their
        // nickname.
        PeopleEntity entity = PeopleProxy.get().findPeopleEntity(msg.getFrom_uid());
        if (entity != null) {
            String format = context.getString(R.string.friend_intimacy_danger);
            String content = String.format(Locale.getDefault(), format, entity.getNickname());
            Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            Bundle extra = new Bundle();
            extra.putInt("code", NotifyConstant.CODE_CHAT_MSG);
            // Carries the sender uid with CODE_CHAT_MSG, the same bundle shape as a
            // private-message notification.
            extra.putString("uid", msg.getFrom_uid());

            showNotification(context, ID, context.getString(R.string.app_title), content, thumb, extra);
        }
    }

    /**
     * Banner twin of handleIDM; it is likewise skipped when the sender's PeopleEntity is missing.
     */
    private void handleToastIDM(Msg msg) {
        Context context = MyFacade.getContext();
        PeopleEntity entity = PeopleProxy.get().findPeopleEntity(msg.getFrom_uid());
        if (entity != null) {
            String format = context.getString(R.string.friend_intimacy_danger);
            String content = String.format(Locale.getDefault(), format, entity.getNickname());
            showTop(content);
        }
    }

    /**
     * 收到私信:
     *    1.如果是管理员, 通知ID使用-1,(表明不存在用户),头像按玩家性别选择管理员图标
     *    2.如果是普通用户, 通知ID使用各自ID,显示各自头像
     *    3.如果消息为相片、表情、语音或Yo,则显示对应的提示文字
     */
    private void handleSMS(Msg msg){
        LogUtil.d("handleSMS:"+msg.getType());
        // Admin messages take their own branch; every other message type is treated as a chat from
        // an ordinary user.
        switch (msg.type){
            case MSG_ADMIN: {
                //管理员
                String adminUID = MyFacade.getContext().getString(R.string.xiao_a_uid);
                // Nothing is posted unless the latest admin message and the admin's PeopleEntity
                // both exist.
                AdminMessageHistoryEntity ams = AdminMessageDataProxy.get().getLatestMessage(PlayerProxy.get().getUID());
                Context context = MyFacade.getContext();
                PeopleEntity entity = PeopleProxy.get().findPeopleEntity(adminUID);
                if (ams == null || entity == null) {
                    break;
                }

                StringBuilder builder = new StringBuilder();
                // The unread prefix only appears for more than one message: 3 unread puts
                // notify_msg_unit formatted with 3 before the text, while 1 shows the message
                // alone.
                int un = AdminMessageDataProxy.get().getUnreadMessage();
                if(un>1){
                    builder.append(String.format(Locale.getDefault(),context.getString(R.string.notify_msg_unit),un));
                }
                builder.append(ams.getMessage());


                String sender = entity.getNickname();
                Bundle extra = new Bundle();
                extra.putInt("code", NotifyConstant.CODE_ADMIN_MSG);
                // Picks one of two admin drawables from the player's gender.
                int resId = PlayerProxy.get().getGender() == Gender.FEMALE.getValue() ? R.drawable.ic_admin_male:R.drawable.ic_admin_female;
                Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),resId);

                // Posted under -1, the id used by the admin-related notifications.
                showNotification(MyFacade.getContext(), -1, sender, builder.toString(), thumb,extra);
            }
            break;
            default: {
                //普通用户
                MessageHistoryEntity temp = MessageDataProxy.get().getLatestMessage(PlayerProxy.get().getUID(), msg.from_uid);
                if (null == temp) {
                    return;
                }

                String uid = msg.getFrom_uid();
                PeopleEntity peopleEnt = PeopleProxy.get().findPeopleEntity(uid);
                if (null == peopleEnt) {
                    return;
                }
                // The person's id is the notification id, so each sender keeps one notification
                // that their later messages replace, separate from other senders.
                int id = peopleEnt.getId();
                String title = peopleEnt.getNickname();

                StringBuilder content = new StringBuilder();
                int unread = MessageDataProxy.get().getUnreadMessage(uid);
                if(unread > 1){
                    content.append(String.format(Locale.getDefault(), MyFacade.getContext().getString(R.string.notify_msg_unit),unread));
                }

                String body;

                // The stored type is used as an ordinal into MsgContentType; picture, emotion, Yo
                // and voice get a fixed label instead of the raw message text.
                switch (MessageDataProxy.MsgContentType.values()[temp.getType()]) {
                    case kPICTURE:
                        body = MyFacade.getContext().getString(R.string.toast_dispatcher_picture);
                        break;
                    case kEMOTION:
                        body = MyFacade.getContext().getString(R.string.toast_dispatcher_emotion);
                        break;
                    case kYO:
                        body = MyFacade.getContext().getString(R.string.chat_yo);
                        break;
                    case kVOICE:
                        body = MyFacade.getContext().getString(R.string.toast_dispatcher_voice);
                        break;
                    default:
                        body = temp.getMessage();
                        break;
                }
                content.append(body);
                // Decoded from the person's stored thumbnail path; if decoding yields null,
                // showNotification just leaves the large icon unset.
                Bitmap thumb = BitmapFactory.decodeFile(peopleEnt.getPhotoThumbnail());
                Bundle extra = new Bundle();
                extra.putInt("code", NotifyConstant.CODE_CHAT_MSG);
                extra.putString("uid", uid);

                showNotification(MyFacade.getContext(), id, title, content.toString(), thumb, extra);
            }
            break;
        }


    }

    /**
     * Builds and posts a status-bar notification that opens MainActivity with the given bundle
     * under the "boot" extra; the id decides which earlier notification it replaces.
     */
    private void showNotification(Context context, int id, String title, String content, Bitmap thumb, Bundle extra) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
            .setContentTitle(title)
            .setTicker(content)
            .setContentText(content);
        // Sound comes from the system defaults; vibration is not added here.
        mBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        mBuilder.setAutoCancel(true);//设置自动消失

        // The visibility setting takes effect from API 21; public means the full content shows on
        // the lock screen.
        if(Build.VERSION.SDK_INT>=21){
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        // Accent color tints the small icon where the platform supports it.
        int color = context.getResources().getColor(R.color.colorAccent);

        mBuilder.setSmallIcon(R.drawable.ic_notification);
        mBuilder.setColor(color);

        // A null thumb is allowed; only the small icon is shown then.
        if (null != thumb) {
            mBuilder.setLargeIcon(thumb);
        }

        Intent notifyIntent = new Intent(context, MainActivity.class);
        notifyIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        notifyIntent.putExtra("boot", extra);

        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The notification ID is the request code, so each notification ID keeps its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes only that one's extras.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(notifyPendingIntent);


        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under the same id used as the PendingIntent request code above.
        manager.notify(id, mBuilder.build());

    }


    /**
     * Top banner through MyToast lasting 2000 ms with text size 13; it needs the facade context to
     * be an Activity.
     */
    private void showTop(String text) {
        LogUtil.d("即将横幅显示:"+text);



        // If the context is not an Activity, the cast throws; the exception is caught and logged,
        // and no banner appears.
        try{
            MyToast.makeText((android.app.Activity) MyFacade.getContext(), text, 2000, 13.0F).showDefault();
        }
        catch (Exception e){
            LogUtil.e("即将横幅显示");
        }

    }

    /**
     * Fixed toast_type_2 layout with no text set, centered vertically and stretched across the
     * full width.
     */
    private void showFriend() {
        LayoutInflater inflater = (LayoutInflater) MyFacade.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastRoot = inflater.inflate(R.layout.toast_type_2, null);

        Toast toast = new Toast(MyFacade.getContext());
        toast.setGravity(Gravity.CENTER_VERTICAL | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.setView(toastRoot);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Call toast with a pronoun from the remote person's gender; an unknown person or any
     * non-female gender gets the common_he pronoun.
     */
    private void handleReceivePass() {
        String targetUID = VideoRoom.get().getTargetID();
        String eventID = VideoRoom.get().getEventID();
        PeopleEntity entity = PeopleProxy.get().findPeopleEntity(targetUID);
        String gender;

        if (entity != null && entity.getGender() == Gender.FEMALE.getValue()) {
            gender = x.app().getResources().getString(R.string.common_she);
        } else {
            gender = x.app().getResources().getString(R.string.common_he);
        }

        // If the call's event is among the player's own created events, the "when out" wording is
        // used, otherwise the "when in" wording.
        MyEventEntity eventEntity = MyCreateEventProxy.get().findEventFromSQL(eventID);
        if (eventEntity != null) {
            String format = x.app().getString(R.string.call_event_skip_me_when_out);
            String descroption = String.format(Locale.getDefault(), format, gender);
            show(descroption);
        } else {
            String format = x.app().getString(R.string.call_event_skip_me_when_in);
            String descroption = String.format(Locale.getDefault(), format, gender);
            show(descroption);
        }
    }

    /**
     * The uid comes from the notification body as a String.
     */
    private void handleReceiveHangup(String uid) {
        show(StringTool.getCallEventRemoteExit(uid));
    }

    /**
     * Plain call-timeout toast, with no vibration and no lookup.
     */
    private void handleCallTimeout() {
        show(MyFacade.getContext().getString(R.string.call_timeout));
    }

    /**
     * Shown when a call's reconnect attempt fails, through the same centered toast.
     */
    private void handleReconnectFail() {
        show(MyFacade.getContext().getString(R.string.call_event_reconnect_fail_2));
    }


}
