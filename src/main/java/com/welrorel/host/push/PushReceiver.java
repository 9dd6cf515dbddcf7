/*
 * Routes each incoming push Msg by its MType and the app's run state (STOP, BACKGROUND or
 * FOREGROUND). handle is the entry point: it drops untyped messages, works out the message's age,
 * logs it and picks a per-type handler. Most handlers post a named MyFacade UI notification while
 * the app is stopped or backgrounded. In the foreground they re-broadcast the Msg under the
 * "message" extra to this receiver, whose onReceive hands the Intent to the current StateHandler.
 * Admin, chat-like and voice messages go straight to their own receivers, and kick and ban first
 * clear the player's login and stop PushService.
 */
package com.welrorel.host.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.chat.model.AdminMessageReceiver;
import com.welrorel.chat.model.MessageReceiver;
import com.welrorel.chat.model.VoiceMessageReceiver;
import com.welrorel.coredata.MyFacade;
import com.welrorel.event.activity.EventDetailActivity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.MainActivity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.FanNotificationProxy;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.model.tasks.event.PullRecommendEventTask;
import com.welrorel.model.tasks.fan.PullNewFanTask;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;
import com.melnedor.AppUtils;

import java.util.Locale;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * The class is both dispatcher and broadcast target. Every re-broadcast built below is an explicit
 * Intent naming PushReceiver.class, so foreground messages come back through onReceive rather than
 * being handled inline.
 */
public class PushReceiver extends BroadcastReceiver {
    /**
     * Records the recommendation stat for every state, before the switch. When stopped or
     * backgrounded it queues a priority PullRecommendEventTask and posts "NotifyRM" without the
     * message; in the foreground it only re-broadcasts.
     */
    private static void handleRecommend(Context context, Msg msg, AppUtils.State state) {
        StatUtils.recommendEvent(msg.aid, msg.send_time);

        switch (state) {
            case STOP:
            case BACKGROUND:
                // The name is one of the channels PushService.onCreate registers, so keep the two
                // in step if either changes.
                ChannelEngine.find("requirement").executePriority(new PullRecommendEventTask(msg));

                MyFacade.get().sendUINotification("NotifyRM");
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * There is no STOP case, so a new-friend push that arrives while the app is stopped does
     * nothing at all; the other two states re-broadcast.
     */
    private static void handleNewFriend(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case BACKGROUND:
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Re-broadcasts in every state. handle does not pass the run state here, so the current
     * StateHandler alone decides what to do with it.
     */
    private static void handleVideoLiked(Context context, Msg msg) {
        Intent intent = new Intent(context, PushReceiver.class);
        intent.putExtra("message", msg);
        context.sendBroadcast(intent);
    }

    /**
     * This is the same unconditional re-broadcast as handleVideoLiked; the two differ only in the
     * MType the Msg carries.
     */
    private static void handleVideoPassed(Context context, Msg msg) {
        Intent intent = new Intent(context, PushReceiver.class);
        intent.putExtra("message", msg);
        context.sendBroadcast(intent);
    }

    /**
     * When stopped or backgrounded it posts "NotifySMS" with the whole Msg attached. handle itself
     * routes MSG_CHAT to MessageReceiver rather than to this method.
     */
    public static void handleChatMessage(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifySMS", msg);
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Every listed state re-broadcasts, so the run state makes no difference; handle only calls
     * this for peer-channel messages under 30 seconds old.
     */
    private static void handlePeerMessage(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Clears UID and token to empty strings and sets BANNED mode before looking at the state, so
     * the logout happens even when the app is stopped. PushService is then stopped, and only after
     * that is the user told.
     */
    public static void handleBanned(Context context, Msg msg, AppUtils.State state) {
        PlayerProxy player = PlayerProxy.get();
        player.setUID("");
        player.setToken("");
        player.setPlayerMode(PlayerProxy.PlayerMode.BANNED);

        // The credential reset above has already run, so anything the notification or broadcast
        // triggers finds an empty UID and token.
        Intent serviceIntent = new Intent(context, PushService.class);
        context.stopService(serviceIntent);

        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifyBAN");
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Same shape as the other notify-or-broadcast handlers; "NotifyARV" is posted with no Msg
     * attached, so that notification gets nothing from this message.
     */
    public static void handleUserApproved(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifyARV");
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Posts "NotifyREJ" without the Msg when not in the foreground.
     */
    public static void handleUserRejected(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifyREJ");
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Posts "NotifyRFB" without the Msg when not in the foreground.
     */
    public static void handleReportFeedback(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifyRFB");
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Only the stopped and background paths touch MyEventManager; in the foreground the
     * StateHandler receives the Msg and any event update is left to it.
     */
    public static void handleEventPulled(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifyEP");

                // pullEvent runs between the user notification and the two UI-change
                // notifications, so "EventUiChangedForce" and "MyEventUiChanged" go out only after
                // MyEventManager has applied the pulled event.
                MyEventManager.get().pullEvent(msg);

                MyFacade.get().sendUINotification("EventUiChangedForce");
                MyFacade.get().sendUINotification("MyEventUiChanged");
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Posts "NotifyERM" without the Msg; unlike handleRecommend it records no stat and queues no
     * pull task.
     */
    public static void handleEventRecommend(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifyERM");
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Mirrors handleBanned step for step, except that the mode is KICKED and the notification key
     * is "NotifyKICK".
     */
    public static void handleKick(Context context, Msg msg, AppUtils.State state) {
        PlayerProxy player = PlayerProxy.get();
        player.setUID("");
        player.setToken("");
        player.setPlayerMode(PlayerProxy.PlayerMode.KICKED);

        Intent serviceIntent = new Intent(context, PushService.class);
        context.stopService(serviceIntent);

        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifyKICK");
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * When stopped or backgrounded it opens MainActivity directly with the call instead of
     * re-broadcasting. The extra key here is "msg", not the "message" key used by every broadcast.
     */
    public static void handleCall(Context context, Msg msg, AppUtils.State state) {
        //app未运行 或者后台运行，不走handleMessage
        //app打开且前台
        switch (state) {
            case STOP:
            case BACKGROUND:
                Intent callIntent = new Intent(context, MainActivity.class);
                callIntent.putExtra("msg", msg);
                callIntent.putExtra("exit", 1);
                // FLAG_ACTIVITY_NEW_TASK is needed because the Activity is started from a plain
                // Context that need not be an Activity, which Android otherwise rejects.
                // EXCLUDE_FROM_RECENTS keeps this launch out of the recents list.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(callIntent);
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Both non-foreground cases open EventDetailActivity through the application context from
     * x.app(), with the Msg under "call", its aid as "eID" and "single" set to true. They differ
     * only in "exit", which is 1 when the app was stopped and 0 when it was in the background.
     */
    public static void handleDateCall(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
                Intent callIntent = new Intent(x.app(), EventDetailActivity.class);
                callIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.putExtra("call", msg);
                callIntent.putExtra("eID", msg.getAid());
                callIntent.putExtra("single", true);
                callIntent.putExtra("exit", 1);
                x.app().startActivity(callIntent);
                break;
            case BACKGROUND:
                Intent callIntent2 = new Intent(x.app(), EventDetailActivity.class);
                callIntent2.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent2.putExtra("call", msg);
                callIntent2.putExtra("eID", msg.getAid());
                callIntent2.putExtra("single", true);
                callIntent2.putExtra("exit", 0);
                x.app().startActivity(callIntent2);
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * The accept, reject, cancel and hangup handlers all re-broadcast in every state. handle
     * admits them only inside the 30-second window, so an old call update never reaches the
     * StateHandler.
     */
    private static void handleAcceptedCall(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    private static void handleRejectedCall(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    private static void handleCancelCall(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    private static void handleHangupCall(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Like handleNewFriend, this has no STOP case, so removals arriving while stopped are ignored;
     * handle also sends MSG_INTIMACY_BELOW_ZERO here.
     */
    private static void handleFriendRemoved(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case BACKGROUND:
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Re-broadcasts in every state and, unlike the call and peer-channel messages, is not held to
     * any age limit in handle.
     */
    private static void handleTyping(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * This is the same unconditional re-broadcast as handleTyping, with no age check.
     */
    public static void handleFriendProfileChanged(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Posts "NotifyIMD" with the Msg attached when not in the foreground.
     */
    public static void handleIntimacyDanger(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifyIMD", msg);
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Posts "NotifyEXPECT" with the Msg attached when not in the foreground.
     */
    public static void handleExpect(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifyEXPECT", msg);
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * The background path matches handleRecommend's task queueing, but it posts "NotifyEA" with
     * the Msg and records no stat.
     */
    public static void handleExpectedActivity(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                ChannelEngine.find("requirement").executePriority(new PullRecommendEventTask(msg));

                MyFacade.get().sendUINotification("NotifyEA", msg);
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * When stopped or backgrounded it first stores the sender's uid against the message's aid in
     * FanNotificationProxy. It then queues a priority PullNewFanTask for that aid, and finally
     * posts "NotifyFAV" with only the aid, not the whole Msg.
     */
    public static void handleInterested(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                FanNotificationProxy.get().put(msg.getAid(), msg.getFrom_uid());
                ChannelEngine.find("requirement").executePriority(new PullNewFanTask(msg.getAid()));
                MyFacade.get().sendUINotification("NotifyFAV", msg.aid);
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Posts "NotifyEII" with the Msg attached when not in the foreground.
     */
    public static void handleEventWillExpire(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case STOP:
            case BACKGROUND:
                MyFacade.get().sendUINotification("NotifyEII", msg);
                break;
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Only FOREGROUND is handled; a meet request arriving while stopped or backgrounded is dropped
     * with no notification.
     */
    public static void handleMeetRequest(Context context, Msg msg, AppUtils.State state) {
        switch (state) {
            case FOREGROUND:
                Intent intent = new Intent(context, PushReceiver.class);
                intent.putExtra("message", msg);
                context.sendBroadcast(intent);
                break;
        }
    }

    /**
     * Shared by MSG_ACCEPT_MEET and MSG_REJECT_MEET, so the Msg's MType is the only thing that
     * distinguishes the two in the broadcast.
     */
    public static void handleMeetRespond(Context context, Msg msg) {
        Intent intent = new Intent(context, PushReceiver.class);
        intent.putExtra("message", msg);
        context.sendBroadcast(intent);
    }

    /**
     * Shared by MSG_MEET and MSG_GIFT_DURING_VIDEO; re-broadcasts in every state.
     */
    public static void handleMeet(Context context, Msg msg) {
        Intent intent = new Intent(context, PushReceiver.class);
        intent.putExtra("message", msg);
        context.sendBroadcast(intent);
    }

    /**
     * Used for MSG_RECHARGE_COMPLETED; re-broadcasts in every state.
     */
    public static void handleUpdateRose(Context context, Msg msg) {
        Intent intent = new Intent(context, PushReceiver.class);
        intent.putExtra("message", msg);
        context.sendBroadcast(intent);
    }

    /**
     * Entry point for a received Msg. state decides, inside each handler, between notifying and
     * re-broadcasting, and currentNanoTime is the receive time used to age the message.
     */
    public static void handle(Context context, Msg msg, AppUtils.State state, long currentNanoTime) {
        MType type = msg.getType();
        // The null check must come first because a switch on a null enum throws
        // NullPointerException; an untyped Msg is logged and dropped here.
        if (type == null) {
            LogUtil.e("fuck this(Msg.type 居然为空)");
            return;
        }

        String uid = msg.getFrom_uid();

        // Seconds between the message's send time and the server's "now", both in microseconds:
        // (currentNanoTime - send_time) / 1000 / 1000, so a gap of 12,000,000 us gives 12. A
        // currentNanoTime of 0 (a live push) forces 1, which passes every 0 < ms < 30 check below,
        // so time-sensitive messages are never dropped when no receive time is known.
        long ms = (currentNanoTime == 0 ? 1 : (currentNanoTime - msg.send_time) / 1000 / 1000);

        // Logged before dispatch, so every typed message shows up in the log, including stale
        // calls and messages a handler later ignores.
        String finalS = String.format(Locale.getDefault(), "receive: %s - %s (%d)\nuid=%s, sid=%d\nuserInfo=%s", state, type, ms, uid, msg.getSession_id(), msg.getUser());
        LogUtil.w(finalS);

        // MTypes with no case here fall to default and are ignored.
        switch (type) {
            case MSG_ADMIN:
                // Admin messages go straight to AdminMessageReceiver whatever the run state.
                AdminMessageReceiver.register(msg);
                break;
            case MSG_RECOMMEND:
                handleRecommend(context, msg, state);
                break;
            case MSG_NEW_FRIEND:
                handleNewFriend(context, msg, state);
                break;
            case MSG_YO:
            case MSG_CHAT:
            case MSG_SEND_LOCATION:
                // #FIXME: 这里从PushReceiver到MessageReceiver，而其他走的PushReceiver。
                MessageReceiver.register(msg);
                break;
            case MSG_CALL:
                // Call-related messages are acted on only within 30 s (0 < ms < 30); anything older, or
                // with a send_time later than the receive time (ms <= 0), is silently discarded.
                // The same window guards every call and peer-channel case below, so changing it
                // changes them all together.
                if (0 < ms && ms < 30) {
                    PushReceiver.handleCall(context, msg, state);
                }

                break;
            case MSG_DATE_CALL:
                if (0 < ms && ms < 30) {
                    handleDateCall(context, msg, state);
                }

                break;
            case MSG_ACCEPT_CALL:
                if (0 < ms && ms < 30) {
                    handleAcceptedCall(context, msg, state);
                }

                break;
            case MSG_REJECT_CALL:
                if (0 < ms && ms < 30) {
                    handleRejectedCall(context, msg, state);
                }

                break;
            case MSG_CANCEL_CALL:
                if (0 < ms && ms < 30) {
                    handleCancelCall(context, msg, state);
                }

                break;
            case MSG_HANGUP_CALL:
                if (0 < ms && ms < 30) {
                    handleHangupCall(context, msg, state);
                }

                break;
            case MSG_BE_REMOVED:
                handleFriendRemoved(context, msg, state);
                break;
            case MSG_TYPING:
                handleTyping(context, msg, state);
                break;
            case MSG_PEER_CHANNEL:
                // Peer-channel messages share the call window, unlike typing and friend events.
                if (0 < ms && ms < 30) {
                    handlePeerMessage(context, msg, state);
                }

                break;
            case MSG_VIDEO_LIKED:
                handleVideoLiked(context, msg);
                break;
            case MSG_VIDEO_PASSED:
                handleVideoPassed(context, msg);
                break;
            case MSG_BE_KICKED:
                handleKick(context, msg, state);
                break;
            case MSG_FRIEND_PROFILE_CHANGED:
                handleFriendProfileChanged(context, msg, state);
                break;
            // Reuses handleFriendRemoved, so this type is also ignored while the app is stopped.
            case MSG_INTIMACY_BELOW_ZERO:
                handleFriendRemoved(context, msg, state);
                break;
            case MSG_INTIMACY_ENDANGERED:
                handleIntimacyDanger(context, msg, state);
                break;
            case MSG_VOICE_MSG:
                // Voice messages, like chat, skip the run-state logic and go to their own
                // receiver.
                VoiceMessageReceiver.register(msg);
                break;
            case MSG_INTERESTED:
                handleInterested(context, msg, state);
                break;
            case MSG_ACTIVITY_WILL_EXPIRE:
                handleEventWillExpire(context, msg, state);
                break;
            case MSG_EXPECT:
                handleExpect(context, msg, state);
                break;
            case MSG_EXPECTED_ACTIVITY:
                handleExpectedActivity(context, msg, state);
                break;
            case MSG_MEET_REQUEST:
                handleMeetRequest(context, msg, state);
                break;
            case MSG_ACCEPT_MEET:
                handleMeetRespond(context, msg);
                break;
            case MSG_REJECT_MEET:
                handleMeetRespond(context, msg);
                break;
            case MSG_MEET:
                handleMeet(context, msg);
                break;
            case MSG_GIFT_DURING_VIDEO:
                handleMeet(context, msg);
                break;
            case MSG_RECHARGE_COMPLETED:
                handleUpdateRose(context, msg);
                break;

            default:
                break;
        }
    }

    /**
     * Handles the explicit broadcasts sent by the handlers above. The Intent, with its "message"
     * extra, goes unchanged to whichever StateHandler is current, so foreground behaviour depends
     * on that handler.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The runtime class name of the current StateHandler serves as the mode label in the log.
        String mode = StateHandler.get().getClass().getSimpleName();
        LogUtil.w("current mode:" + mode);

        StateHandler.get().handleMessage(intent);
    }
}
