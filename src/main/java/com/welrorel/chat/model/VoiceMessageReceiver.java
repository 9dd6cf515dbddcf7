/*
 * Handles one incoming voice message as a mediator named after the message id. Registration runs
 * run() on an xUtils background task. That task stores the message through
 * MessageDataProxy.addVoiceMessage with the app state's ordinal, then hands it to PushReceiver.
 * The mediator removes itself on both paths, so the msg_id name is free again afterwards.
 */
package com.welrorel.chat.model;

import android.content.Context;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.host.push.PushReceiver;
import com.welrorel.thrift.Msg;
import com.melnedor.AppUtils;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class VoiceMessageReceiver extends Mediator implements Runnable {

    // region Constructors

    public VoiceMessageReceiver(Msg m) {
        super(String.valueOf(m.msg_id), null);
        _message = m;
    }

    // endregion

    // region Public Functions

    public static void register(Msg m) {
        // No payload type is checked here; every message given to register is stored as voice.
        VoiceMessageReceiver registry = new VoiceMessageReceiver(m);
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
        LogUtil.d("VoiceMessageReceiver: register");
        x.task().run(this);
    }

    @Override
    public void onRemove() {
        LogUtil.d("VoiceMessageReceiver: remove");
    }

    @Override
    public void run() {
        MessageDataProxy mdp = MessageDataProxy.get();
        Context ctx = MyFacade.getContext();
        // The state is read once and used both for storage, as its ordinal, and for the push
        // handling.
        AppUtils.State appState = AppUtils.checkState(ctx);

        MessageHistoryEntity entity = mdp.addVoiceMessage(_message,
                MessageDataProxy.RecvFlags.kSUCCESS, appState.ordinal());
        // 未入库则不执行后继操作
        if (entity == null) {
            remove();
            return;
        }

        PushReceiver.handleChatMessage(ctx, _message, appState);
        remove();
    }

    // endregion

    // region Fields

    public static final String NAME = "VoiceMessageReceiver";
    private Msg _message;

    // endregion
}
