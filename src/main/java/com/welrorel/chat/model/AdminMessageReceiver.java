/*
 * Turns one incoming admin message into a stored history entry plus a push-side handler call,
 * through a PureMVC mediator that is registered per message and named after its message id.
 * Registering the mediator queues run() on the xUtils task controller. run() picks a branch from
 * the admin message type, saves the message through AdminMessageDataProxy with a hint text, calls
 * the matching PushReceiver handler, and then unregisters the mediator. The static userInfoFetch
 * is separate: it asks the server for the player's profile review status and copies the result
 * into PlayerProxy.
 */
package com.welrorel.chat.model;

import android.content.Context;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.push.PushReceiver;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.ProfileStatus;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.CheckStatusRequest;
import com.melnedor.AppUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class AdminMessageReceiver extends Mediator implements Runnable{

    public static final String NAME = "AdminMessageReceiver";
    private Msg _message;

    public AdminMessageReceiver(Msg message){
        // The mediator name is the message id as text, the same key remove() looks up, so each
        // message's mediator can find and drop itself.
        super(String.valueOf(message.msg_id), null);
        _message = message;
    }

    public static void register(Msg message){
        MyFacade.get().registerMediator(new AdminMessageReceiver(message));
    }

    /**
     * Only calls removeMediator while a mediator with this name is registered. If
     * handleChatMessage already removed it, the second call from run() does nothing.
     */
    public void remove(){
        if(MyFacade.get().hasMediator(String.valueOf(_message.msg_id))){
            MyFacade.get().removeMediator(String.valueOf(_message.msg_id));
        }
    }

    @Override
    public void handleNotification(INotification notification){
        super.handleNotification(notification);
    }

    @Override
    public String[] listNotificationInterests(){
        return super.listNotificationInterests();
    }

    @Override
    public void onRegister(){
        LogUtil.d("AdminMessageReceiver: register");
        // Work starts as soon as the facade registers the mediator; run() is handed to the xUtils
        // task controller rather than done inside the registration call.
        x.task().run(this);
    }

    @Override
    public void onRemove(){
        LogUtil.d("AdminMessageReceiver: remove");
    }

    @Override
    public void run(){
        // A message without an admin type is dropped: nothing is stored or pushed, and the
        // mediator just unregisters.
        if(_message.getAdmin_msg_type() == null){
            remove();
            return;
        }

        Context context = MyFacade.getContext();
        AppUtils.State appState = AppUtils.checkState(context);
        String payload = _message.getPayload();
        LogUtil.d("管理员消息 payload : " + payload);

        switch(_message.getAdmin_msg_type()){
            case MSG_ADMIN_CHAT:
                try{
                    // The payload's numeric "type" selects the content type. Only text, emotion,
                    // yo and picture are stored and forwarded, with an empty hint. Other content
                    // types, or a payload that fails to parse, store nothing, and run() still
                    // reaches remove() below.
                    JSONObject jsonObject = new JSONObject(_message.getPayload());
                    int type = jsonObject.getInt("type");
                    MessageDataProxy.MsgContentType contentType = MessageDataProxy.MsgContentType.getType(type);
                    switch(contentType){
                        case kTEXT:
                        case kEMOTION:
                        case kYO:
                        case kPICTURE:
                            handleChatMessage(_message, appState, "");
                            PushReceiver.handleChatMessage(context, _message, appState);
                            break;
                    }
                }catch(JSONException ex){
                    LogUtil.e(ex.getMessage());
                }
                break;
            case MSG_USER_PROFILE_APPROVED:
                // Status-type admin messages are stored with a localized notice string as the
                // hint, and then the push handler for that event is called.
                handleChatMessage(_message, appState, MyFacade.getContext().getString(R.string.notify_user_approved));
                PushReceiver.handleUserApproved(context, _message, appState);
                break;
            case MSG_USER_PROFILE_REJECTED:
                handleChatMessage(_message, appState, MyFacade.getContext().getString(R.string.notify_user_rejected));
                PushReceiver.handleUserRejected(context, _message, appState);
                break;
            case MSG_ACTIVITY_PULLED:
                handleChatMessage(_message, appState, MyFacade.getContext().getString(R.string.event_notify_pulled));
                PushReceiver.handleEventPulled(context, _message, appState);
                break;
            case MSG_ACTIVITY_RECOMMENDED:
                handleChatMessage(_message, appState, MyFacade.getContext().getString(R.string.event_notify_recommended));
                PushReceiver.handleEventRecommend(context, _message, appState);
                break;
            case MSG_ACCOUNT_BANNED:
                handleChatMessage(_message, appState, MyFacade.getContext().getString(R.string.player_banned));
                PushReceiver.handleBanned(context, _message, appState);
                break;
            case MSG_REPORT_RESULT:
                handleChatMessage(_message, appState, MyFacade.getContext().getString(R.string.event_notify_report_feedback));
                PushReceiver.handleReportFeedback(context, _message, appState);
                break;
            default:
                break;
        }

        // Reached for every admin type, unhandled ones included, so each mediator unregisters
        // after a single run.
        remove();
    }

    private void handleChatMessage(Msg message, AppUtils.State appState, String hint){
        AdminMessageDataProxy messageData = AdminMessageDataProxy.get();
        // Stored as received successfully, with the app state's ordinal saved alongside it. A null
        // entity unregisters the mediator at once, yet run() still calls the PushReceiver handler
        // afterwards.
        AdminMessageHistoryEntity entity = messageData.addMessage(message, MessageDataProxy.RecvFlags.kSUCCESS, appState.ordinal(), hint);

        if(entity == null){
            remove();
        }
    }

    public static void userInfoFetch(){
        String uid = PlayerProxy.get().getUID();
        String token = PlayerProxy.get().getToken();
        CheckStatusRequest request = new CheckStatusRequest(uid, token, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                ProfileStatus status = (ProfileStatus) results.get("STATUS");
                String reason = (String) results.get("REASON");
                // Status is compared by its numeric value. Only a change updates the stored status
                // and sends "UiRefreshSetting"; the reason is refreshed either way. A failed
                // request only logs.
                if(status.getValue() != PlayerProxy.get().getProfileStatus().getValue()){
                    PlayerProxy.get().setProfileStatus(status);
                    PlayerProxy.get().setProfileReason(reason);
                    MyFacade.get().sendUINotification("UiRefreshSetting");
                } else {
                    PlayerProxy.get().setProfileReason(reason);
                }
                LogUtil.d("审核情况(" + status.getValue() + ")  : " + reason);
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.d("审核情况 FAILURE");
            }
        });

        x.task().run(request);
    }
}
