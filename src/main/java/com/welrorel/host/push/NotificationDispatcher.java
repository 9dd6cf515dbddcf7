/*
 * Turns PureMVC notifications into what the user sees and feels: system tray notifications, one
 * reused SuperToast banner across the top of the screen, custom centered Toasts, vibration and a
 * launcher badge count. handleNotification picks a handler by notification name. Notify* names
 * mostly post tray notifications, while UiToast* and Toast* names show in-app messages, many
 * followed by vibrate(). Every tray post goes through showNotification, which also raises the
 * badge through appendShortcut, and cancelNotify clears both. onRegister must run before any
 * vibration, since it fetches the Vibrator, and three timestamps throttle repeated banners.
 */
package com.welrorel.host.push;

import android.app.Notification;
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
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.github.johnpersano.supertoasts.SuperToast;
import com.orhanobut.logger.Logger;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.MainActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.Msg;
import com.melnedor.AppUtils;
import com.melnedor.DeviceHelper;

import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * A PureMVC Mediator with no view component. It only reacts to the notification names it lists, so
 * a name handled in the switch must also appear in listNotificationInterests or it is never
 * delivered.
 */
public class NotificationDispatcher extends Mediator {
    public final static String NAME = "NotificationDispatcher";
    /**
     * Read once, when the class loads, from an integer resource through the xUtils application.
     * xUtils must be initialised before this class is first touched. Handlers that pass ID to
     * showNotification share one tray slot, so a newer notification of this kind replaces the
     * older one.
     */
    private final static int ID = x.app().getResources().getInteger(R.integer.notification_id);
    
    /**
     * Time of the last recommend banner actually shown, in epoch millis. It starts at 0, so the
     * first call's elapsed time is the whole epoch and always passes the 10 s gate.
     */
    private long _recommendToastLatestMillis = 0;
    /**
     * Time of the last banner shown by handleToastCanOnlySendToAdmin, gated at 6 s. These
     * timestamps are instance fields, so they start again from 0 when a new dispatcher is
     * registered.
     */
    private long _canOnlySendToastLatestMillis = 0;
    /**
     * Time of the last network-problem banner, gated at 3.5 s by handleToastNetworkProblem.
     */
    private long _canOnlySendToastLatestMillis_NetworkProblem = 0;

    public NotificationDispatcher() {
        super(NAME, null);
    }

    /**
     * Registers a new instance only when none is registered under NAME, so calling this twice
     * keeps the first instance and its throttle timestamps.
     */
    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new NotificationDispatcher());
        }
    }

    /**
     * Unregisters by NAME. The lifecycle hook for this, onRemove, does no cleanup.
     */
    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static NotificationDispatcher get() {
        return (NotificationDispatcher)MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * The single banner reused by showHeadUp. A new message replaces the text of this same object
     * instead of creating a second banner.
     */
    private SuperToast headup;
    /**
     * Set in onRegister. cancelNotify and showNotification look up their own NotificationManager
     * instead of using this field.
     */
    private NotificationManager notify;
    /**
     * Set in onRegister. vibrate() dereferences it, so vibrating before registration would throw.
     */
    private Vibrator _vibrator;

    /**
     * Builds the banner lazily and only once: popup animation, accent background, black 11-size
     * text, stretched across the top edge. Both onRegister and showHeadUp may call it, and the
     * null check keeps it a single instance.
     */
    private void initHeadUp() {
        if (null == headup) {
            headup = new SuperToast(MyFacade.getContext());
            headup.setAnimations(SuperToast.Animations.POPUP);
            headup.setBackground(R.color.colorAccent);
            headup.setTextColor(ContextCompat.getColor(x.app(), android.R.color.black));
            headup.setTextSize(11);
            headup.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP, 0, 0);
        }
    }

    /**
     * A null text is ignored, with no banner and no error. Otherwise the shared banner is created
     * if needed, retexted and shown for 3500 ms. Callers that vibrate do so even when the text was
     * null.
     */
    private void showHeadUp(String text) {
        if (null != text) {
            if (null == headup)
                initHeadUp();
            headup.setText(text);
            headup.setDuration(3500);
            headup.show();
        }
    }

    /**
     * Shows the text in the toast_type_1 layout as a short Toast centered on screen. A new Toast
     * is built on each call, unlike the shared banner.
     */
    private void show(String text) {
        LayoutInflater inflater = (LayoutInflater) MyFacade.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.toast_type_1, null);
        TextView toast_cancel_content = (TextView) toastView.findViewById(R.id.toast_cancel_content);
        toast_cancel_content.setText(text);

        //Creating the Toast object
        Toast toast = new Toast(MyFacade.getContext());
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Raises the launcher badge by one and stores the new count in settings. For example, a stored
     * 4 becomes 5. The badge is applied before the count is saved, so if ShortcutBadger throws,
     * the stored count stays as it was and the error is only logged.
     */
    private void appendShortcut() {

        try {
            int number = SettingProxy.get().getShortcutNumber() + 1;

            // Guards against a negative stored count and against overflow: a stored
            // Integer.MAX_VALUE plus one wraps negative, and the badge restarts at 1.
            if (number <= 0)
                number = 1;
            ShortcutBadger.applyCount(x.app().getApplicationContext(), number);

            SettingProxy.get().setShortcutNumber(number);
        } catch (Exception e) {
            LogUtil.e( "error:" + e);
        }
    }

    /**
     * The stored count is zeroed before the badge is removed. Even if removeCount throws, the next
     * appendShortcut therefore starts from 1.
     */
    private void removeShortcut() {
        try {
            SettingProxy.get().setShortcutNumber(0);
            ShortcutBadger.removeCount(x.app().getApplicationContext());
        } catch (Exception e) {
            LogUtil.e("error, e" + e);
        }
    }

    /**
     * Dispatches by notification name. The body type depends on the name: Msg for UiReceiveLike,
     * NotifySMS and the EII, IMD, EXPECT and EA pairs, and String for the call-event toasts,
     * NotifyFAV and UpgradeUiShowTip. A body of another type fails the cast with a
     * ClassCastException. Names not matched fall through with nothing done.
     */
    @Override
    public void handleNotification(INotification note) {
        LogUtil.d(note.getName());
        switch (note.getName()) {
            case "UiReceiveLike": {
                Msg msg = (Msg) note.getBody();
                // The like toast appears only when VideoRoom accepts the message, and the text is
                // built from the sender's uid.
                if (VideoRoom.get().checkValidate(msg)) {
                    show(StringTool.get().getCallEventLikeMe(msg.from_uid));
                }
            }
            break;
            case "UiToastNewFanComing": {
                showHeadUp(MyFacade.getContext().getString(R.string.event_me_coming_new_fan));

                // Vibration follows the banner even though it shares no state with it. The same
                // holds for every UiToast case that calls vibrate().
                vibrate();
            } break;
            case "UiToastFriend": {
                showFriend();
            } break;
            case "UiToastCallReceivePass":
                handleReceivePass();
                break;
            case "ToastEventCallRejected": {
                handleEventCallRejected((String)note.getBody());
            } break;

            case "ToastRejectEventCall": {
                showRejectEventCallToast();

                // No tray notification is posted here, yet the badge still goes up by one.
                appendShortcut();
            } break;

            case "ToastUiCancelEventCall": {
                showCancelEventCallToast((String)note.getBody());
            } break;

            case "ToastUiEventCallConnectFailed": {
                showEventCallConnectFailToast((String)note.getBody());
            } break;

            case "ToastUiEventCallBusy": {
                showEventCallBusyToast((String)note.getBody());
            } break;

            case "UiToastCallReceiveHangup": {
                handleReceiveHangup((String)note.getBody());
            } break;
            case "UiToastCallTimeout": {
                handleCallTimeout();
            } break;

            case "UiToastCallQuit": {
                handleCallQuit();
            } break;

            case "UiToastCallReconnectFail":
                handleReconnectFail();
                break;
            // Posts under the shared ID and asks for heads-up display. The tray text is the
            // new-fan string, and the body's event id goes into the boot bundle as "eID" next to
            // code 7.
            case "NotifyFAV": {
                String eventID = (String)note.getBody();

                Context context = MyFacade.getContext();
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher);

                String content = context.getString(R.string.event_me_coming_new_fan);

                Bundle boot = new Bundle();
                boot.putInt("code", 7);
                boot.putString("eID", eventID);

                showNotification(context, ID, context.getString(R.string.app_title), content, largeIcon, boot, true);

                vibrate();
            }
            break;
            case "NotifySMS": {
                Msg msg = (Msg) note.getBody();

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
            case "UiToastRecommend": {
                handleToastRecommend();

                vibrate();
            }
            break;
            case "UiToastCOSTA": {
                handleToastCanOnlySendToAdmin();
            } break;
            case "NotifyEII": {
                Msg msg = (Msg) note.getBody();
                handleEventExpire(msg);
            }
            break;
            case "UiToastEII": {
                Msg msg = (Msg) note.getBody();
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
            case "UiToastIMD": {
                handleToastIDM((Msg)note.getBody());
            } break;
            case "NotifyIMD": {
                handleIDM((Msg)note.getBody());
            } break;
            case "UiToastRFB": {
                handleToastRFB();

                vibrate();
            } break;
            case "NotifyRFB": {
                handleRFB();
            } break;
            // Clears every tray notification of the app and resets the badge. UiVideoResume does
            // the same.
            case "NotifyClean": {
                cancelNotify();
            }
            break;
            case "NotifyEXPECT":
                handleEXPECT((Msg)note.getBody());
                break;
            case "UiToastEXPECT":
                handleToastEXPECT((Msg)note.getBody());
                vibrate();
                break;

            case "NotifyEA":
                handleEA((Msg)note.getBody());
                break;

            case "UiToastEA":
                handleToastEA((Msg)note.getBody());
                vibrate();
                break;
            case "UiVideoResume": {
                cancelNotify();
            }
            break;
            case "UiAddShortcut": {
                appendShortcut();
            } break;
            case "UpgradeUiShowTip": {
                handleUpgradeTip((String)note.getBody());
            } break;
            case "UiToastNetworkProblem": {
                handleToastNetworkProblem();
            } break;
        }
    }

    /**
     * PureMVC delivers only these names to handleNotification. Each case in the switch is listed
     * here, and a new case needs a matching entry.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[] {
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
                "UiToastEXPECT",
                "UiToastEA",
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
                "NotifyClean",
                "NotifyEXPECT",
                "NotifyEA",
                "ToastEventCallRejected",
                "ToastRejectEventCall",
                "ToastUiCancelEventCall",
                "ToastUiEventCallConnectFailed",
                "ToastUiEventCallBusy",
                "UiVideoResume",
                "UiAddShortcut",
                "UpgradeUiShowTip",
                "UiToastNetworkProblem",
                "UiToastCallQuit"
        };
    }

    /**
     * Registration hook. It prepares the banner and fetches the notification and vibrator services
     * from the facade context. vibrate() depends on this having run.
     */
    @Override
    public void onRegister() {
        initHeadUp();
        notify = (NotificationManager) MyFacade.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE);

        _vibrator = (Vibrator)MyFacade.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }



    @Override
    public void onRemove() {

    }

    /**
     * Cancels all notifications the app posted, not only those of one id, and then clears the
     * badge count through removeShortcut.
     */
    private void cancelNotify() {
        NotificationManager mNotifyMgr = (NotificationManager) x.app().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotifyMgr.cancelAll();

        removeShortcut();
    }

    private void vibrate() {
         // The four durations add up to 1000 ms.
         long[] pattern = new long[]{100, 400, 100, 400};   // 停止 开启 停止 开启
         // A repeat index of -1 plays the pattern once instead of looping it.
         _vibrator.vibrate(pattern, -1);
    }

    /**
     * Posts under the shared ID with code 0 in the boot bundle and no heads-up. handleBanned
     * builds the same notification with a different text.
     */
    private void handleKicked() {
        Context context = MyFacade.getContext();
        String content = context.getString(R.string.player_kicked_2);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Bundle boot = new Bundle();
        boot.putInt("code", 0);

        showNotification(context, ID, context.getString(R.string.app_title), content, largeIcon,
                boot, false);

    }

    private void handleBanned() {
        Context context = MyFacade.getContext();
        String content = context.getString(R.string.player_banned);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Bundle boot = new Bundle();
        boot.putInt("code", 0);

        showNotification(context, ID, context.getString(R.string.app_title), content, largeIcon,
                boot, false);

    }

    /**
     * Posts under the shared ID with code 3, so it replaces whatever notification last used that
     * id.
     */
    private void handleRecommend() {
        Context context = MyFacade.getContext();
        String content = context.getString(R.string.event_notify_recommend_to_me);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Bundle boot = new Bundle();
        boot.putInt("code", 3);
        showNotification(context, ID, context.getString(R.string.app_title), content, largeIcon, boot, false);

    }

    /**
     * The new version string fills the upgrade_message format. A null boot bundle is passed, so
     * the tap intent carries no "boot" extra.
     */
    private void handleUpgradeTip(String newVersion) {
        Context context = MyFacade.getContext();
        String format = context.getString(R.string.upgrade_message);
        String content = String.format(Locale.getDefault(), format, newVersion);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        showNotification(context, ID, context.getString(R.string.app_title), content, largeIcon, null, false);

    }

    /**
     * Throttles the recommend banner to one per 10 000 ms. For example, with a banner at t=1 000
     * 000, a call at 1 004 000 has elapsed 4 000 and is dropped without moving the timestamp,
     * while a call at 1 010 000 has elapsed 10 000 and is shown. The vibrate() in the caller runs
     * even when the banner is dropped.
     */
    private void handleToastRecommend() {
        long currentMillis = System.currentTimeMillis();
        long elapsedMillis = currentMillis - _recommendToastLatestMillis;

        String content = MyFacade.getContext().getString(R.string.event_notify_recommend_to_me);

        if (elapsedMillis >= (5 * 2 * 1000)) {
            _recommendToastLatestMillis = currentMillis;
            showHeadUp(content);

        }
    }

    /**
     * Same gate as the recommend banner, at 6 000 ms. The timestamp moves only when the banner is
     * really shown.
     */
    private void handleToastCanOnlySendToAdmin() {
        long currentMillis = System.currentTimeMillis();
        long elapsedMillis = currentMillis - _canOnlySendToastLatestMillis;
        String content = MyFacade.getContext().getString(R.string.chat_activity_admin_can_only_receive_tips);

        if (elapsedMillis >= (3 * 2 * 1000)) {
            _canOnlySendToastLatestMillis = currentMillis;
            showHeadUp(content);
        }

    }

    /**
     * The title comes from the message's Activity first, then from the local MyEventEntity found
     * by the activity id. If neither yields one, a null title is passed to the format as is. The
     * aid is stored as "eID" with code 4 so the tap can refer to the event.
     */
    private void handleEventExpire(Msg msg) {
        Activity activity = msg.getActivity();
        Context context = MyFacade.getContext();
        String str = context.getString(R.string.event_notify_will_expire);

        String title = null == activity ? null : activity.getTitle();

        if (null == title) {
            MyEventEntity myEvent = MyEventManager.get().findBySQL(msg.getAid());
            if (null != myEvent)
                title = myEvent.getTitle();
        }

        String content = String.format(Locale.getDefault(), str, title);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Bundle boot = new Bundle();
        boot.putInt("code", 4);
        boot.putString("eID", msg.getAid());

        showNotification(context, ID, context.getString(R.string.app_title), content, largeIcon, boot, false);

    }

    /**
     * Banner form of the expiry message. It falls back to GhostEventManager rather than
     * MyEventManager when the Activity has no title.
     */
    private void handleToastEII(Msg msg) {
        Activity activity = msg.getActivity();
        final String str = MyFacade.getContext().getString(R.string.event_notify_will_expire);

        String title = null == activity ? null : activity.getTitle();

        if (null == title) {
            GhostEventEntity event = GhostEventManager.get().findEntity(msg.getAid());
            if (null != event)
                title = event.getTitle();
        }

        showHeadUp(String.format(Locale.getDefault(), str, title));
    }

    /**
     * Throttles the network-problem banner to one per 3 500 ms (7 × 500). The long literal keeps
     * the arithmetic in long, like the elapsed time it is compared with.
     */
    private void handleToastNetworkProblem() {

        long currentMillis = System.currentTimeMillis();
        long elapsedMillis = currentMillis - _canOnlySendToastLatestMillis_NetworkProblem;
        String content = MyFacade.getContext().getString(R.string.toast_network_problem);

        if (elapsedMillis >= (7 * 500L)) {
            _canOnlySendToastLatestMillis_NetworkProblem = currentMillis;
            showHeadUp(content);
        }

    }

    /**
     * Posts under id -1, a slot shared with handleReject, handleEP, handleRFB, handleERM and admin
     * chat messages. Each of these replaces the previous one in the tray. The boot code is 5 in
     * all of them.
     */
    private void handleARV() {
        Context context = MyFacade.getContext();
        String content = context.getString(R.string.notify_user_approved);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Bundle boot = new Bundle();
        boot.putInt("code", 5);

        showNotification(context, -1, context.getString(R.string.app_title), content, largeIcon, boot, false);

    }

    private void handleToastARV() {
        String content = MyFacade.getContext().getString(R.string.notify_user_approved);
        showHeadUp(content);
    }

    private void handleReject() {
        Context context = MyFacade.getContext();
        String content = context.getString(R.string.notify_user_rejected);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Bundle boot = new Bundle();
        boot.putInt("code", 5);

        showNotification(context, -1, context.getString(R.string.app_title), content, largeIcon, boot, false);

    }

    private void handleToastReject() {
        String content = MyFacade.getContext().getString(R.string.notify_user_rejected);
        showHeadUp(content);
    }

    private void handleEP() {

        Context context = MyFacade.getContext();
        String content = context.getString(R.string.event_notify_pulled);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Bundle boot = new Bundle();
        boot.putInt("code", 5);

        showNotification(context, -1, context.getString(R.string.app_title), content, largeIcon, boot, false);

    }

    private void handleRFB() {

        Context context = MyFacade.getContext();
        String content = context.getString(R.string.report_feed_back);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Bundle boot = new Bundle();
        boot.putInt("code", 5);

        showNotification(context, -1, context.getString(R.string.app_title), content, largeIcon, boot, false);
    }

    private void handleToastEP() {
        String content = MyFacade.getContext().getString(R.string.event_notify_pulled);
        showHeadUp(content);
    }

    private void handleERM() {
        Context context = MyFacade.getContext();
        String content = context.getString(R.string.event_notify_recommended);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher);

        Bundle boot = new Bundle();
        boot.putInt("code", 5);

        showNotification(context, -1, context.getString(R.string.app_title), content, largeIcon, boot, false);

    }

    private void handleToastERM() {
        String content = MyFacade.getContext().getString(R.string.event_notify_recommended);
        showHeadUp(content);
    }

    private void handleToastRFB() {
        String content = MyFacade.getContext().getString(R.string.report_feed_back);
        showHeadUp(content);
    }

    /**
     * Posts only when the sender is known locally through PeopleAccessor, with the nickname filled
     * into friend_intimacy_danger. The uid goes into the boot bundle with code 2, as chat messages
     * do.
     */
    private void handleIDM(Msg msg) {

        Context context = MyFacade.getContext();

        HumanEntity entity = PeopleAccessor.get().find(msg.getFrom_uid());
        if (null != entity) {
            final String str = context.getString(R.string.friend_intimacy_danger);
            String content = String.format(Locale.getDefault(), str, entity.getNickname());

            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);

            Bundle boot = new Bundle();
            boot.putInt("code", 2);
            boot.putString("uid", msg.getFrom_uid());

            showNotification(context, ID, context.getString(R.string.app_title), content, largeIcon, boot, false);

        }
    }

    /**
     * Banner form of handleIDM. An unknown sender shows nothing, and this case does not vibrate.
     */
    private void handleToastIDM(Msg msg) {
        Context context = MyFacade.getContext();

        HumanEntity entity = PeopleAccessor.get().find(msg.getFrom_uid());
        if (null != entity) {
            final String str = context.getString(R.string.friend_intimacy_danger);
            String content = String.format(Locale.getDefault(), str, entity.getNickname());

            showHeadUp(content);

        }
    }

    /**
     * Needs either a local profile or a user attached to the message. The local nickname wins, and
     * msg.getUser() is read only when no local entity exists. If both are missing, nothing is
     * posted.
     */
    private void handleEXPECT(Msg msg) {
        HumanEntity entity = PeopleAccessor.get().find(msg.getFrom_uid());
        if (null != entity || null != msg.getUser()) {
            Context context = MyFacade.getContext();
            final String str = CommonUtils.getString(R.string.expecting_notification_expect);
            String content = String.format(str, (null == entity ? msg.getUser().getNickname() : entity.getNickname()));

            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);

            Bundle boot = new Bundle();
            boot.putInt("code", 2);
            boot.putString("uid", msg.getFrom_uid());

            showNotification(context, ID, context.getString(R.string.app_title), content, largeIcon, boot, false);
        }
    }

    /**
     * Banner form of handleEXPECT, with the same nickname choice. The caller vibrates even when
     * nothing is shown.
     */
    private void handleToastEXPECT(Msg msg) {
        HumanEntity entity = PeopleAccessor.get().find(msg.getFrom_uid());
        if (null != entity || null != msg.getUser()) {
            final String str = CommonUtils.getString(R.string.expecting_notification_expect);
            final String content = String.format(str, (null == entity ? msg.getUser().getNickname() : entity.getNickname()));

            showHeadUp(content);
        }
    }

    /**
     * Like handleEXPECT but with the expected-activity text and code 3, posted under the shared
     * ID.
     */
    private void handleEA(Msg msg) {
        HumanEntity entity = PeopleAccessor.get().find(msg.getFrom_uid());
        if (null != entity || null != msg.getUser()) {
            Context context = MyFacade.getContext();
            String str = CommonUtils.getString(R.string.expecting_notification_expected_activity);
            String content = String.format(str, (null == entity ? msg.getUser().getNickname() : entity.getNickname()));

            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_launcher);

            Bundle boot = new Bundle();
            boot.putInt("code", 3);
            boot.putString("uid", msg.getFrom_uid());

            showNotification(context, ID, context.getString(R.string.app_title), content, largeIcon, boot, false);
        }
    }

    private void handleToastEA(Msg msg) {
        HumanEntity entity = PeopleAccessor.get().find(msg.getFrom_uid());
        if (null != entity || null != msg.getUser()) {
            String str = CommonUtils.getString(R.string.expecting_notification_expected_activity);
            String content = String.format(str, (null == entity ? msg.getUser().getNickname() : entity.getNickname()));

            showHeadUp(content);
        }
    }

    /**
     * Builds a chat notification from the locally stored latest message rather than from the Msg
     * body, which supplies only the type and sender. Both branches post with heads-up display and
     * prefix a formatted unread count only when more than one message is unread. For example, 3
     * unread gives the notify_msg_unit text for 3 followed by the message, and 1 unread gives the
     * message alone.
     */
    private void handleSMS(Msg msg) {
        LogUtil.d("handleSMS:" + msg.getType());
        switch (msg.type) {
            case MSG_ADMIN: {
                // The admin uid comes from a string resource. Without a stored admin message or an
                // admin profile, the break leaves the switch and nothing is posted.
                String adminUID = MyFacade.getContext().getString(R.string.xiao_a_uid);
                AdminMessageHistoryEntity entity = AdminMessageDataProxy.get().getLatestMessage(PlayerProxy.get().getUID());
                Context context = MyFacade.getContext();
                HumanEntity admin = PeopleAccessor.get().find(adminUID);
                if (null == entity || null == admin) {
                    break;
                }

                StringBuilder sb = new StringBuilder();
                int unreadMessageNumber = AdminMessageDataProxy.get().getUnreadMessage();
                if (unreadMessageNumber > 1) {
                    sb.append(String.format(Locale.getDefault(),
                            context.getString(R.string.notify_msg_unit), unreadMessageNumber));
                }
                sb.append(entity.getMessage());
                String name = admin.getNickname();

                Bundle boot = new Bundle();
                boot.putInt("code", 5);

                // The large icon is chosen from the current player's gender: a FEMALE player gets
                // ic_admin_male, and any other value gets ic_admin_female.
                int selfGender = PlayerProxy.get().getGender();
                int selfIconId;
                if (selfGender == Gender.FEMALE.getValue())
                    selfIconId = R.drawable.ic_admin_male;
                else
                    selfIconId = R.drawable.ic_admin_female;
                final Bitmap selfBmp = BitmapFactory.decodeResource(context.getResources(), selfIconId);

                // Admin messages use id -1 and code 5, so they share a tray slot with the approval
                // and report notifications.
                showNotification(MyFacade.getContext(), -1, name, sb.toString(),
                        selfBmp, boot, true);
            }
            break;
            default: {
                // Looks up the latest stored message between the current player and the sender. If
                // it or the sender's profile is missing, nothing is posted.
                MessageHistoryEntity entity = MessageDataProxy.get().getLatestMessage(
                        PlayerProxy.get().getUID(), msg.from_uid);
                if (entity == null) {
                    break;
                }

                String targetUID = msg.getFrom_uid();
                HumanEntity friendEnt = PeopleAccessor.get().find(targetUID);
                if (null == friendEnt) {
                    break;
                }

                // The friend entity's id becomes the notification id and the PendingIntent request
                // code. Messages from the same friend therefore replace each other.
                int id = friendEnt.getId();
                String name = friendEnt.getNickname();
                StringBuilder sb = new StringBuilder();
                int unreadMessageNumber = MessageDataProxy.get().getUnreadMessage(targetUID);
                if (unreadMessageNumber > 1) {
                    sb.append(String.format(Locale.getDefault(), MyFacade.getContext().getString(R.string.notify_msg_unit),
                            unreadMessageNumber));
                }
                String content;

                // Picture, voice, emotion, location and yo messages show a fixed placeholder
                // string instead of the stored text. Any other type shows entity.getMessage() as
                // is.
                final MessageDataProxy.MsgContentType contentType = MessageDataProxy.MsgContentType.getType(entity.getType());
                switch (contentType) {
                    case kPICTURE:
                        content = MyFacade.getContext().getString(R.string.toast_dispatcher_picture);
                        break;
                    case kVOICE:
                        content = MyFacade.getContext().getString(R.string.toast_dispatcher_voice);
                        break;
                    case kEMOTION:
                        content = MyFacade.getContext().getString(R.string.toast_dispatcher_emotion);
                        break;
                    case kLOCATION:
                        content = MyFacade.getContext().getString(R.string.location_notification_preview);
                        break;
                    case kYO:
                        content = MyFacade.getContext().getString(R.string.chat_yo);
                        break;
                    default:
                        content = entity.getMessage();
                }

                sb.append(content);
                String path = friendEnt.getPhotoThumbnail();
                // BitmapFactory returns null when the thumbnail file cannot be decoded, and
                // showNotification then posts without a large icon.
                Bitmap friendBmp = BitmapFactory.decodeFile(path);
                Bundle boot = new Bundle();
                boot.putInt("code", 2);
                boot.putString("uid", targetUID);

                showNotification(MyFacade.getContext(), id, name, sb.toString(),
                        friendBmp, boot, true);
            }
        }
    }

    /**
     * Posts one tray notification and then raises the badge. A null title makes the whole call a
     * no-op, with no post and no badge change. Sound is the only default, the notification
     * disappears when tapped, and it opens MainActivity with params under the "boot" extra. The
     * badge goes up on every post, even when the post replaces an existing notification with the
     * same id.
     */
    private void showNotification(Context context, int id, String title, String content,
                                  Bitmap largeIcon, Bundle params, boolean headup) {

        if (null != title) {

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(title).setTicker(content).setContentText(content);

            builder.setDefaults(Notification.DEFAULT_SOUND);

            builder.setAutoCancel(true);

            // Lock-screen visibility exists only from Lollipop on, so older versions skip the
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }

            int color = ContextCompat.getColor(context, R.color.colorAccent);

            builder.setSmallIcon(R.drawable.ic_notification); //痛苦的安卓代码！！@level 21 以及以上的系统只能使用透明图片 !!!
            builder.setColor(color);

            if (null != largeIcon)
                builder.setLargeIcon(largeIcon);

            Intent notifyIntent = new Intent(context, MainActivity.class);
            notifyIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (null != params)
                notifyIntent.putExtra("boot", params);

            notifyIntent.setFlags(0x10400000);

            // The notification id is the request code, so notifications under the same id share
            // one PendingIntent and the latest "boot" bundle replaces its extras.
            PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, id, notifyIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setContentIntent(notifyPendingIntent);

            // A full-screen intent is attached only when heads-up is requested, the device is
            // neither kHUAWEI nor kMEIZU, and the screen is on. Otherwise the notification posts
            // normally.
            if (headup) {
                DeviceHelper.DeviceType type = DeviceHelper.checkDevice(context);
                if (!type.equals(DeviceHelper.DeviceType.kHUAWEI) &&
                        !type.equals(DeviceHelper.DeviceType.kMEIZU)) {  // 屏幕点亮的情况下才使用headup notification
                    if (AppUtils.isScreenOn(context)) {
                        builder.setFullScreenIntent(notifyPendingIntent, false);
                    }
                }

            }

            NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            mgr.notify(id, builder.build());

            appendShortcut();

        }
    }

    // shows the sent and received rose summary
    private void showFriend() {
        // Both counts stay 0 when there is no VideoRoom. The getters are then called through
        // VideoRoom.get() again rather than through the local variable.
        long rewardRose = 0;
        long sendRose = 0;
        VideoRoom videoRoom = VideoRoom.get();
        if (null != videoRoom) {
            rewardRose = VideoRoom.get().getRewardRose();
            sendRose = VideoRoom.get().getSendRose();
        }

        final LayoutInflater inflater = (LayoutInflater) MyFacade.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View toastView = inflater.inflate(R.layout.toast_type_2, null);
        final TextView toast_rose_reward = (TextView) toastView.findViewById(R.id.toast_rose_reward);

        StringBuilder sb = new StringBuilder();
        String strSendRose = String.format(Locale.getDefault(), x.app().getString(R.string.rose_success_sincerity), sendRose);
        String strRewardRose = String.format(Locale.getDefault(), x.app().getString(R.string.rose_success_charm), rewardRose);

        // With send 3 and reward 0, only the sincerity line appears. With both above 0, the
        // sincerity line comes first, then a newline, then the charm line. With both at 0, the
        // text is empty and the TextView is hidden below.
        if (sendRose > 0)
            sb.append(strSendRose);
        if (rewardRose > 0) {
            if (sendRose > 0)
                sb.append("\n");
            sb.append(strRewardRose);
        }
        String strContent = sb.toString();

        toast_rose_reward.setVisibility(strContent.isEmpty() ? View.GONE : View.VISIBLE);

        toast_rose_reward.setText(strContent);

        //Creating the Toast object
        final Toast toast = new Toast(MyFacade.getContext());
        toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        toast.setView(toastView);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();

    }

    /**
     * The pronoun is the she string only for a known female target and the he string otherwise,
     * including when the target is unknown. The message is the "out" text when the event is found
     * in MyEventManager and the "in" text when it is not.
     */
    private void handleReceivePass() {
        String targetID = VideoRoom.get().getTargetID();
        String eventID = VideoRoom.get().getEventID();

        HumanEntity target = PeopleAccessor.get().find(targetID);

        String nominative;
        if (target != null && target.getGender() == Gender.FEMALE.getValue()) {
            nominative = x.app().getResources().getString(R.string.common_she);
        } else {
            nominative = x.app().getResources().getString(R.string.common_he);
        }

        MyEventEntity myEventEntity = MyEventManager.get().findBySQL(eventID);
        if (null != myEventEntity) {
            String formate = x.app().getString(R.string.call_event_skip_me_when_out);
            String content = String.format(Locale.getDefault(), formate, nominative);
            show(content);
        } else {
            String formate = x.app().getString(R.string.call_event_skip_me_when_in);
            String content = String.format(Locale.getDefault(), formate, nominative);
            show(content);
        }
    }

    /**
     * Fills two pronouns into the format, the _up_case variant first and then the plain one, both
     * chosen by the same gender test.
     */
    private void handleEventCallRejected(String targetID) {
        HumanEntity target = PeopleAccessor.get().find(targetID);

        String nominative;
        if (target != null && target.getGender() == Gender.FEMALE.getValue()) {
            nominative = x.app().getResources().getString(R.string.common_she_up_case);
        } else {
            nominative = x.app().getResources().getString(R.string.common_he_up_case);
        }

        String nominativeLowerCase;
        if (target != null && target.getGender() == Gender.FEMALE.getValue()) {
            nominativeLowerCase = x.app().getResources().getString(R.string.common_she);
        } else {
            nominativeLowerCase = x.app().getResources().getString(R.string.common_he);
        }

        String formate = x.app().getString(R.string.call_event_rejected_toast);
        String content = String.format(Locale.getDefault(), formate, nominative, nominativeLowerCase);
        showHeadUp(content);
    }

    /**
     * Shows a fixed text. The caller also raises the badge.
     */
    private void showRejectEventCallToast() {
        showHeadUp(x.app().getString(R.string.call_event_reject_toast));
    }

    /**
     * Same pronoun rule as handleReceivePass, shown as a banner rather than a centered Toast.
     */
    private void showCancelEventCallToast(String targetID) {
        HumanEntity target = PeopleAccessor.get().find(targetID);

        String nominative;
        if (target != null && target.getGender() == Gender.FEMALE.getValue()) {
            nominative = x.app().getResources().getString(R.string.common_she);
        } else {
            nominative = x.app().getResources().getString(R.string.common_he);
        }

        String formate = x.app().getString(R.string.call_event_cancel_toast);
        String content = String.format(Locale.getDefault(), formate, nominative);
        showHeadUp(content);
    }

    private void showEventCallConnectFailToast(String targetID) {
        HumanEntity target = PeopleAccessor.get().find(targetID);

        String nominative;
        if (target != null && target.getGender() == Gender.FEMALE.getValue()) {
            nominative = x.app().getResources().getString(R.string.common_she);
        } else {
            nominative = x.app().getResources().getString(R.string.common_he);
        }

        String formate = x.app().getString(R.string.call_event_connect_fail_toast);
        String content = String.format(Locale.getDefault(), formate, nominative);
        showHeadUp(content);
    }

    /**
     * Same two-pronoun pattern as handleEventCallRejected, but with the busy format.
     */
    private void showEventCallBusyToast(String targetID) {
        HumanEntity target = PeopleAccessor.get().find(targetID);

        String nominative;
        if (target != null && target.getGender() == Gender.FEMALE.getValue()) {
            nominative = x.app().getResources().getString(R.string.common_she_up_case);
        } else {
            nominative = x.app().getResources().getString(R.string.common_he_up_case);
        }

        String nominativeLowerCase;
        if (target != null && target.getGender() == Gender.FEMALE.getValue()) {
            nominativeLowerCase = x.app().getResources().getString(R.string.common_she);
        } else {
            nominativeLowerCase = x.app().getResources().getString(R.string.common_he);
        }

        String formate = x.app().getString(R.string.call_event_busy_toast);
        String content = String.format(Locale.getDefault(), formate, nominative, nominativeLowerCase);
        showHeadUp(content);
    }

    /**
     * StringTool builds the text from the uid of the user who left the call.
     */
    private void handleReceiveHangup(String uid) {
        show(StringTool.get().getCallEventRemoteExit(uid));
    }

    /**
     * With roses sent, the text is assembled as HTML: the count line is red and the last line
     * #ffe800, and Html.fromHtml turns the markup into styled text. With no roses, the plain
     * call_timeout string is shown. Any exception, including from VideoRoom.get() or inflation, is
     * only logged.
     */
    private void handleCallTimeout() {
        try {
            long rose = VideoRoom.get().getSendRose();
            LayoutInflater inflater = (LayoutInflater) MyFacade.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View toastView = inflater.inflate(R.layout.toast_type_1, null);
            TextView toast_cancel_content = (TextView) toastView.findViewById(R.id.toast_cancel_content);

            if (rose > 0) {
                String text1 = x.app().getString(R.string.rose_event_call_end_tip_1);
                String text2 = String.format(Locale.getDefault(),
                        x.app().getString(R.string.rose_event_call_end_tip_2), rose);
                String text3 = x.app().getString(R.string.rose_event_call_end_tip_3);
                String text4 = x.app().getString(R.string.rose_event_call_end_tip_4);

                String strContent = text1;
                // add red
                strContent += "<font color=\"red\">";
                strContent += text2;
                strContent +="</font>";
                // end red
                strContent += text3;
                // add text
                strContent += "<font color=\"#ffe800\">";
                strContent += text4;
                strContent += "</font>";

                // Html.fromHtml parses the markup only. Strings from resources enter the markup
                // unescaped, so a tag inside them would be parsed too.
                CharSequence strCon = Html.fromHtml(strContent);

                toast_cancel_content.setText(strCon);
            } else {
                toast_cancel_content.setText(R.string.call_timeout);
            }

            //Creating the Toast object
            final Toast toast = new Toast(MyFacade.getContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(toastView);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.show();

        } catch (Exception e) {
            Logger.w("e:" + e);
        }
    }

    /**
     * Builds the same styled text as handleCallTimeout, but a Toast appears only when roses were
     * sent. With zero roses the call does nothing visible. Exceptions are logged and swallowed.
     */
    private void handleCallQuit() {
        try {
            long rose = VideoRoom.get().getSendRose();
            LayoutInflater inflater = (LayoutInflater) MyFacade.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View toastView = inflater.inflate(R.layout.toast_type_1, null);
            TextView toast_cancel_content = (TextView) toastView.findViewById(R.id.toast_cancel_content);

            if (rose > 0) {
                String text1 = x.app().getString(R.string.rose_event_call_end_tip_1);
                String text2 = String.format(Locale.getDefault(),
                        x.app().getString(R.string.rose_event_call_end_tip_2), rose);
                String text3 = x.app().getString(R.string.rose_event_call_end_tip_3);
                String text4 = x.app().getString(R.string.rose_event_call_end_tip_4);

                String strContent = text1;
                // add red
                strContent += "<font color=\"red\">";
                strContent += text2;
                strContent +="</font>";
                // end red
                strContent += text3;
                // add text
                strContent += "<font color=\"#ffe800\">";
                strContent += text4;
                strContent += "</font>";

                CharSequence strCon = Html.fromHtml(strContent);

                toast_cancel_content.setText(strCon);


                //Creating the Toast object
                final Toast toast = new Toast(MyFacade.getContext());
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.setView(toastView);
                toast.setDuration(Toast.LENGTH_SHORT);
                toast.show();
            }

        } catch (Exception e) {
            Logger.w("e:" + e);
        }
    }

    /**
     * Shows the reconnect-failure text as a centered Toast, not as a banner.
     */
    private void handleReconnectFail() {
        show(MyFacade.getContext().getString(R.string.call_event_reconnect_fail_2));
    }
}
