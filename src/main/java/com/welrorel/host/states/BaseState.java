/*
 * Routes each incoming server message, carried as a serialized Msg in an Intent, to a handler
 * chosen by its MType. Call, video, friend, chat and typing hooks are abstract, so each concrete
 * state decides what those messages mean. Other types run shared handlers that post facade
 * notifications, queue channel tasks or publish EventBus events. Subclasses may override these
 * protected handlers and start(); after installing a new state through StateHandler.set, the
 * caller invokes start().
 */
package com.welrorel.host.states;

import android.content.Intent;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.chat.model.AdminMessageReceiver;
import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.model.accessor.FanNotificationProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.tasks.event.PullRecommendEventTask;
import com.welrorel.model.tasks.fan.PullNewFanTask;
import com.welrorel.model.tasks.session.HandlePeerTask;
import com.welrorel.rose.events.MeetSuccessEvent;
import com.welrorel.rose.events.ReceiveMeetEvent;
import com.welrorel.rose.events.RespondMeetEvent;
import com.welrorel.session.bus.ReceiveRoseEvent;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.util.LogUtil;

public abstract class BaseState {




    /**
     * Call-signalling hooks that every concrete state must supply; an empty body in a subclass
     * drops that message type for that state.
     */
    protected abstract void handleCall(Msg msg);
    protected abstract void handleDateCall(Msg msg);
    protected abstract void handleCallAccepted(Msg msg);
    protected abstract void handleCallRejected(Msg msg);
    protected abstract void handleCallCancel(Msg msg);
    protected abstract void handleCallHangup(Msg msg);

    protected abstract void handleVideoLiked(Msg msg);
    protected abstract void handleVideoPassed(Msg msg);

    protected abstract void handleNewFriend(Msg msg);
    protected abstract void handleChatMessage(Msg msg);

    protected abstract void handleTyping(Msg msg);

    /**
     * Does nothing by default; states that need setup when they become current override it, for
     * example to register the call view and sender.
     */
    public void start(){

    }


    /**
     * Final, so every state shares this routing and only the handlers differ; MType values not
     * listed fall to default and are ignored.
     */
    public final void handleMessage(Intent intent){
        // Returns null when the "message" extra is absent, which is handled below; an extra of
        // another serializable type makes the cast throw ClassCastException.
        Msg msg = (Msg)intent.getSerializableExtra("message");

        if(msg==null)
            return;

        MType type = msg.getType();
        // Only a missing Msg is filtered above, so a Msg whose type is null makes this enum switch
        // throw NullPointerException.
        switch(type){
            case MSG_CALL:                  handleCall(msg);
                                            break;
            case MSG_DATE_CALL:             handleDateCall(msg);
                                            break;
            case MSG_ACCEPT_CALL:           handleCallAccepted(msg);
                                            break;
            case MSG_REJECT_CALL:           handleCallRejected(msg);
                                            break;
            case MSG_CANCEL_CALL:           handleCallCancel(msg);
                                            break;
            case MSG_HANGUP_CALL:           handleCallHangup(msg);
                                            break;

            case MSG_VIDEO_LIKED:           handleVideoLiked(msg);
                                            break;
            case MSG_VIDEO_PASSED:          handleVideoPassed(msg);
                                            break;
            case MSG_FRIEND_PROFILE_CHANGED:handleFriendProfileChanged(msg);
                                            break;


            // Chat and yo messages share one hook, and location and voice messages below reach it
            // too, so a state's chat handling covers four types.
            case MSG_CHAT:
            case MSG_YO:                    handleChatMessage(msg);
                                            break;

            case MSG_PEER_CHANNEL:          handleCallLinkPeer(msg);
                                            break;
            case MSG_ADMIN:                 handleAdminMessage(msg);
                                            break;

            case MSG_INTERESTED:            handleInterested(msg);
                                            break;
            case MSG_EXPECT:                handleExpect(msg);
                                            break;
            case MSG_EXPECTED_ACTIVITY:     handleExpectedActivity(msg);
                                            break;

            // Kicking needs no payload, so the Msg is not passed on.
            case MSG_BE_KICKED:             handleKicked();
                                            break;
            case MSG_BE_REMOVED:            handleRemoved(msg);
                                            break;
            case MSG_TYPING:                handleTyping(msg);
                                            break;
            case MSG_RECOMMEND:             handleRecommend(msg);
                                            break;
            case MSG_NEW_FRIEND:            handleNewFriend(msg);
                                            break;
            case MSG_ACTIVITY_WILL_EXPIRE:  handleEventWillExpire(msg);
                                            break;
            case MSG_SEND_LOCATION:
            case MSG_VOICE_MSG:             handleChatMessage(msg);
                                            break;
            // An endangered intimacy only notifies the UI, while intimacy below zero is handled
            // exactly like being removed.
            case MSG_INTIMACY_ENDANGERED:   handleIntimacyEnd(msg);
                                            break;
            case MSG_INTIMACY_BELOW_ZERO:   handleRemoved(msg);
                                            break;
            case MSG_MEET_REQUEST:          handleMeetRequest(msg);
                                            break;
            case MSG_ACCEPT_MEET:           handleMeetAccept(msg);
                                            break;
            case MSG_REJECT_MEET:           handleMeetReject(msg);
                                            break;
            case MSG_MEET:                  handleMeetSuccess(msg);
                                            break;
            case MSG_GIFT_DURING_VIDEO:     handleReceiveRose(msg);
                                            break;
            // Recharge completion is handled here for every state, since there is no hook a state
            // could override for it.
            case MSG_RECHARGE_COMPLETED:    RoseManager.get().fetchMyRoseFromServer();
                                            break;
            default:
                break;

        }
    }

    /**
     * Private, so no state can change it; it asks for an async friend refetch keyed by the
     * sender's uid.
     */
    private void handleFriendProfileChanged(Msg msg) {
        MyFacade.get().sendAsyncNotification("FetchFriends", msg.getFrom_uid());
    }

    /**
     * Private and shared by MSG_BE_REMOVED and MSG_INTIMACY_BELOW_ZERO, so both mark the sender as
     * having removed this user.
     */
    private void handleRemoved(Msg msg) {
        PeopleAccessor.get().beRemoved(msg.getFrom_uid());
    }

    /**
     * The peer data is handed to a HandlePeerTask only when a channel named "Session" exists;
     * otherwise it is dropped after the log line.
     */
    protected void handleCallLinkPeer(Msg msg) {
        LogUtil.i("接收视频连接数据.");
        ChannelEngine channelEngine = ChannelEngine.find("Session");
        if(channelEngine!=null) {
            channelEngine.execute(new HandlePeerTask(msg));
        }
    }

    /**
     * The toast goes out first, carrying the Msg, and then the list of expectings is fetched
     * again.
     */
    protected void handleExpect(Msg msg) {
        MyFacade.get().sendUINotification("UiToastEXPECT", msg);
        ExpectingUserManager.get().fetchMyExpectings();
    }

    /**
     * Queues the recommendation pull with priority on the "requirement" channel before showing the
     * toast, which also gets the Msg.
     */
    protected void handleExpectedActivity(Msg msg) {
        ChannelEngine.find("requirement").executePriority(new PullRecommendEventTask(msg));
        MyFacade.get().sendUINotification("UiToastEA", msg);
    }

    /**
     * Sends two UI notifications: the toast carries the Msg, and the friend update carries
     * nothing.
     */
    protected void handleIntimacyEnd(Msg msg) {
        MyFacade.get().sendUINotification("UiToastIMD", msg);
        MyFacade.get().sendUINotification("UiUpdateFriend");
    }

    /**
     * Same priority pull as handleExpectedActivity, but the toast is sent without the Msg.
     */
    protected void handleRecommend(Msg msg) {
        ChannelEngine.find("requirement").executePriority(new PullRecommendEventTask(msg));
        MyFacade.get().sendUINotification("UiToastRecommend");
    }

    protected void handleEventWillExpire(Msg msg) {
        MyFacade.get().sendUINotification("UiToastEII", msg);
    }



    /**
     * Switches on the admin subtype rather than the main type; each listed subtype forwards the
     * Msg as "MESSAGE_RECEIVE", and an unknown subtype does nothing at all.
     */
    protected void handleAdminMessage(Msg msg) {
        switch (msg.getAdmin_msg_type()){
            // Approval and rejection differ only in the toast; both refetch the user's own info
            // before forwarding.
            case MSG_USER_PROFILE_APPROVED:{
                MyFacade.get().sendUINotification("UiToastARV");
                AdminMessageReceiver.userInfoFetch();
                MyFacade.get().sendAsyncNotification("MESSAGE_RECEIVE", msg);
                break;
            }
            case MSG_USER_PROFILE_REJECTED:{
                MyFacade.get().sendUINotification("UiToastREJ");
                AdminMessageReceiver.userInfoFetch();
                MyFacade.get().sendAsyncNotification("MESSAGE_RECEIVE", msg);
                break;
            }
            // The event manager's pullEvent runs before the forced event UI change and the
            // my-event UI change, so those two notifications go out after it has been given the
            // Msg.
            case MSG_ACTIVITY_PULLED:{
                MyFacade.get().sendUINotification("UiToastEP");
                MyFacade.get().sendAsyncNotification("MESSAGE_RECEIVE", msg);
                MyEventManager.get().pullEvent(msg);
                MyFacade.get().sendUINotification("EventUiChangedForce");
                MyFacade.get().sendUINotification("MyEventUiChanged");
                break;
            }
            case MSG_ACTIVITY_RECOMMENDED:{
                MyFacade.get().sendUINotification("UiToastERM");
                MyFacade.get().sendAsyncNotification("MESSAGE_RECEIVE", msg);
                break;
            }
            // A ban shows no toast; it raises the async "PlayerBanned" notification and then
            // forwards the Msg.
            case MSG_ACCOUNT_BANNED:{
                MyFacade.get().sendAsyncNotification("PlayerBanned");
                MyFacade.get().sendAsyncNotification("MESSAGE_RECEIVE", msg);
                break;
            }
            case MSG_REPORT_RESULT:{
                MyFacade.get().sendUINotification("UiToastRFB");
                MyFacade.get().sendAsyncNotification("MESSAGE_RECEIVE", msg);
                break;
            }
            // Admin chat is only forwarded, with no toast.
            case MSG_ADMIN_CHAT:{
                MyFacade.get().sendAsyncNotification("MESSAGE_RECEIVE", msg);
                break;
            }
            default:{

            }

        }
    }

    protected void handleKicked(){
        MyFacade.get().sendAsyncNotification("PlayerKicked");
    }

    /**
     * The fan is first recorded as aid to sender uid, then a priority PullNewFanTask for that aid
     * is queued, then player info is refetched and a toast shown.
     */
    protected void handleInterested(Msg msg) {
        FanNotificationProxy.get().put(msg.getAid(), msg.getFrom_uid());
        ChannelEngine.find("requirement").executePriority(new PullNewFanTask(msg.getAid()));
        MyFacade.get().sendAsyncNotification("FetchPlayerInfo");
        MyFacade.get().sendUINotification("UiToastNewFanComing");
    }

    protected void handleMeetRequest(Msg msg){
        EventBus.getDefault().post(new ReceiveMeetEvent(msg));
    }

    /**
     * Acceptance and rejection share RespondMeetEvent, told apart by its boolean flag: true here,
     * false below.
     */
    protected void handleMeetAccept(Msg msg){
        EventBus.getDefault().post(new RespondMeetEvent(true, msg));
    }

    protected void handleMeetReject(Msg msg){
        EventBus.getDefault().post(new RespondMeetEvent(false, msg));
    }


    protected void handleMeetSuccess(Msg msg){
        EventBus.getDefault().post(new MeetSuccessEvent(msg));
    }

    /**
     * Posts on the default EventBus like the meet handlers, so any registered subscriber to
     * ReceiveRoseEvent gets the Msg.
     */
    protected void handleReceiveRose(Msg msg){
        EventBus.getDefault().post(new ReceiveRoseEvent(msg));
    }

}
