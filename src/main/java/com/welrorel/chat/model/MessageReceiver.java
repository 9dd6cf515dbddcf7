/*
 * Handles one incoming chat message as a short-lived PureMVC mediator named after the message id.
 * Registering it runs run() on an xUtils background task. That task parses the JSON payload,
 * stores text, emotion, YO, picture and location messages through MessageDataProxy, and passes
 * stored ones to PushReceiver. The mediator removes itself on every path through run(), which
 * frees the msg_id name.
 */
package com.welrorel.chat.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.host.push.PushReceiver;
import com.welrorel.thrift.Msg;
import com.melnedor.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/** 消息接收者 */
public class MessageReceiver extends Mediator implements Runnable {
    // region Constants

    public static final String NAME = "MessageReceiver";

    // endregion

    // region Constructors

    public MessageReceiver(Msg m) {
        super(String.valueOf(m.msg_id), null);

        this._message = m;
    }

    // endregion

    // region Public Functions

    public static void register(Msg m) {
        // The only call a caller needs; the facade's registration triggers onRegister, which
        // starts the work.
        MessageReceiver registry = new MessageReceiver(m);
        MyFacade.get().registerMediator(registry);
    }

    public void remove() {
        MyFacade.get().removeMediator(String.valueOf(_message.msg_id));
    }

    @Override
    public void handleNotification(INotification note) {
        super.handleNotification(note);
    }

    @Override
    public String[] listNotificationInterests() {
        return super.listNotificationInterests();
    }

    @Override
    public void onRegister() {
        LogUtil.d("MessageReceiver: register");
        x.task().run(this);
    }

    @Override
    public void onRemove() {
        LogUtil.d("MessageReceiver: remove");
    }

    @Override
    public void run() {
        MessageDataProxy mdp = MessageDataProxy.get();
        AppUtils.State appState = AppUtils.checkState(x.app());
        LogUtil.d("接收消息：" + _message.getPayload());

        // 将文本消息直接入表
        try {
            // The payload's integer "type" field selects the handling. A payload that is not JSON
            // or lacks "type" is only logged, and nothing is stored.
            JSONObject data = new JSONObject(_message.getPayload());
            int type = data.getInt("type");
            LogUtil.d("消息类型：" + type);

            switch (MessageDataProxy.MsgContentType.getType(type)) {
                case kTEXT:
                case kEMOTION:
                case kYO:
                case kPICTURE:
                case kLOCATION: {
                    // The app state's ordinal is stored with the message. A null entity means it
                    // was not added, so the push step is skipped and the mediator removes itself
                    // before returning.
                    MessageHistoryEntity entity = mdp.addMessage(_message, MessageDataProxy.RecvFlags.kSUCCESS, appState.ordinal());
                    if (entity == null) {
                        remove();
                        return;
                    }
                    PushReceiver.handleChatMessage(MyFacade.getContext(), _message, appState);
                }
                break;
            }
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }

        // Reached after every handled case, after types the switch does not list, and after parse
        // errors.
        remove();
    }

    // endregion

    // region Fields

    private Msg _message;

    // endregion
}
