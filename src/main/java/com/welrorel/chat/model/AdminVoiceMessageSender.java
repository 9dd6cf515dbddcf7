/*
 * Sends one stored admin voice message with AdminVoiceMessageSendRequest and follows the same
 * mediator lifecycle as the text sender. The mediator is named by the entity's md5, starts on
 * registration and again on each "MESSAGE_RESEND" notification, and is unregistered by the request
 * callbacks once the send state is written through AdminMessageDataProxy. There is no
 * content-building step and no resend flag; the entity's voice value goes to the request as is.
 */
package com.welrorel.chat.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.AdminVoiceMessageSendRequest;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class AdminVoiceMessageSender extends Mediator implements Runnable{

    private AdminMessageHistoryEntity _entity;
    /**
     * Always true after construction, so onRegister always queues a send.
     */
    private boolean _start;

    public AdminVoiceMessageSender(AdminMessageHistoryEntity entity){
        super(String.valueOf(entity.getMd5()), null);
        _entity = entity;
        _start = true;
    }

    @Override
    public void handleNotification(INotification notification) {
        switch(notification.getName()){
            // Each registered voice sender repeats its send on this notification.
            case "MESSAGE_RESEND":
                x.task().run(this);
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "MESSAGE_RESEND",
        };
    }

    @Override
    public void onRegister(){
        super.onRegister();
        if(_start){
            x.task().run(this);
        }
        LogUtil.d(String.format("sendMessage: register [%d] sender", _entity.getMd5()));
    }

    @Override
    public void onRemove() {
        super.onRemove();
        LogUtil.d(String.format("sendMessage: remove [%d] sender", _entity.getMd5()));
    }

    @Override
    public void run() {
        AdminMessageDataProxy messageData = AdminMessageDataProxy.get();
        PlayerProxy playerProxy = PlayerProxy.get();

        // The request is given the entity's UID, the player's current token and the stored voice
        // value.
        AdminVoiceMessageSendRequest request = new AdminVoiceMessageSendRequest(_entity.getUID(),
                playerProxy.getToken(), _entity.getVoice(), new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                // SEND_TIME is optional here; without it the local createTime is kept, otherwise
                // it is converted from microseconds to milliseconds.
                if(results != null && results.get("SEND_TIME") != null){
                    long originTime = _entity.getCreateTime();
                    long updatedTime = (Long) results.get("SEND_TIME") / 1000;
                    _entity.setCreateTime(updatedTime);

                    LogUtil.d("消息发送成功，发送时间从 " + originTime + " 更新至 " + updatedTime);
                }
                // Success is recorded even when the server omits SEND_TIME.
                messageData.setSendMessageState(_entity, MessageDataProxy.SendFlags.kSUCCESS);
                MyFacade.get().removeMediator(getMediatorName());
            }

            // On failure the entity is marked failed and the mediator removed, so a resend can
            // register a new sender under the md5 name.
            @Override
            public void onFailure(ReturnCode code) {
                messageData.setSendMessageState(_entity, MessageDataProxy.SendFlags.kFAILURE);
                MyFacade.get().removeMediator(getMediatorName());
            }
        });

        // Runs on the current task thread; the UI redraw notification follows once run() returns.
        request.run();
        MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
    }
}
