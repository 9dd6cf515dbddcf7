/*
 * Sends one recorded voice message as a mediator named after the entity's md5. Registration starts
 * run() on an xUtils background task. That task builds a VoiceMessageSendRequest from the entity's
 * user ids, the player token and the voice data, then runs it. On success, the entity's create
 * time is replaced by the server send time and it is marked sent; on failure it is marked failed.
 * Both callbacks remove the mediator.
 */
package com.welrorel.chat.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.VoiceMessageSendRequest;

import java.util.HashMap;

import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class VoiceMessageSender extends Mediator implements Runnable
{
    // region Constructors

    public VoiceMessageSender(MessageHistoryEntity entity, boolean resend)
    {
        super(String.valueOf(entity.getMd5()), null);
        this._entity = entity;
        this._resend = resend;
    }

    // endregion

    // region Public Functions

    @Override
    public void onRegister()
    {
        super.onRegister();
        x.task().run(this);
        // This log runs after the task is handed off, so it may appear after output from run().
        LogUtil.d(String.format("sendMessage: register [%d] sender", _entity.getMd5()));
    }

    @Override
    public void onRemove()
    {
        super.onRemove();
        LogUtil.d(String.format("sendMessage: remove [%d] sender", _entity.getMd5()));
    }

    @Override
    public void run()
    {
        MessageDataProxy mdp = MessageDataProxy.get();
        PlayerProxy pp = PlayerProxy.get();
        // The voice data is passed from the entity as is; there is no content-building step, so
        // nothing can fail locally before the request.
        VoiceMessageSendRequest request = new VoiceMessageSendRequest(_entity.getUID(), pp.getToken(), _entity.getFriendUID()
                , _entity.getVoice(), new RequestBase.OnResultListener()
        {
            @Override
            public void onSuccess(HashMap<String, Object> results)
            {
                long originTime = _entity.getCreateTime();
                // Server microseconds become milliseconds, e.g. 1500000000123456 gives 1500000000123, and
                // replace the local creation time.
                long updateTime = (Long) results.get("SEND_TIME") / 1000L;

                PeopleAccessor.get().updateFriendTime(_entity.getFriendUID(), updateTime);
                // The create time is updated before setSendMessageState, so that call receives the
                // server time.
                _entity.setCreateTime(updateTime);
                LogUtil.d("消息发送成功，发送时间从 " + originTime + " 更新至 " + updateTime);
                mdp.setSendMessageState(_entity, MessageDataProxy.SendFlags.kSUCCESS);
                MyFacade.get().removeMediator(getMediatorName());
            }

            @Override
            public void onFailure(ReturnCode code)
            {
                LogUtil.d("消息发送失败");
                mdp.setSendMessageState(_entity, MessageDataProxy.SendFlags.kFAILURE);
                // Removed as on success, so a resend can register a new sender under the md5 name.
                MyFacade.get().removeMediator(getMediatorName());
            }
        });

        LogUtil.d("消息发送开始");
        request.run();
        // Sent once request.run() returns, whichever callback has or has not fired.
        MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
    }

    // endregion

    // region Private Fields

    private MessageHistoryEntity _entity;
    private boolean _resend;

    // endregion
}
