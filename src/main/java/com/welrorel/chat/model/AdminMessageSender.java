/*
 * Sends one locally stored admin-chat message to the server, through a PureMVC mediator named
 * after the entity's md5. Registering the mediator queues run() on the xUtils task controller, and
 * each "MESSAGE_RESEND" notification queues it again. run() first lets init() turn the entity into
 * a message type and JSON content, uploading the picture for picture messages, and then runs
 * AdminMessageSendRequest. The result callbacks write the send state back through
 * AdminMessageDataProxy and unregister the mediator, and a "MESSAGE_UI_DISPLAY" notification asks
 * the UI to redraw.
 */
package com.welrorel.chat.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.host.model.picture.ImageUploader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.AdminMessageSendRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class AdminMessageSender extends Mediator implements Runnable{

    private AdminMessageHistoryEntity _entity;

    private MType _sendType;
    private String _sendContent;
    /**
     * Set true by the only constructor, so registration always starts a send.
     */
    private boolean _start;
    /**
     * Passed through to AdminMessageSendRequest unchanged.
     */
    private boolean _resend;

    public AdminMessageSender(AdminMessageHistoryEntity entity, boolean resend){
        super(String.valueOf(entity.getMd5()), null);
        _entity = entity;
        _start = true;
        _resend = resend;
    }

    @Override
    public void handleNotification(INotification notification){
        switch(notification.getName()){
            // Every sender still registered reacts to this notification and repeats its whole
            // send, including the picture upload for picture messages.
            case "MESSAGE_RESEND":
                x.task().run(this);
                break;
        }
    }

    @Override
    public String[] listNotificationInterests(){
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
    public void run(){
        AdminMessageDataProxy messageData = AdminMessageDataProxy.get();
        PlayerProxy playerProxy = PlayerProxy.get();

        // When the content can't be built, the entity is marked failed, the UI is told to redraw
        // and the mediator unregisters without sending any request.
        if(!init()){
            messageData.setSendMessageState(_entity, MessageDataProxy.SendFlags.kFAILURE);
            MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
            MyFacade.get().removeMediator(getMediatorName());
        }else{
            AdminMessageSendRequest request = new AdminMessageSendRequest(_entity.getUID(),
                    playerProxy.getToken(), _sendContent, _sendType, _resend, new RequestBase.OnResultListener(){
                @Override
                public void onSuccess(HashMap<String, Object> results) {

                    long originTime = _entity.getCreateTime();
                    // The server time is divided by 1000 before being stored, e.g. 1700000000123456
                    // becomes 1700000000123, so createTime holds milliseconds.
                    long updatedTime = (Long) results.get("SEND_TIME") / 1000;
                    _entity.setCreateTime(updatedTime);

                    LogUtil.d("消息发送成功，发送时间从 " + originTime + " 更新至 " + updatedTime);
                    messageData.setSendMessageState(_entity, MessageDataProxy.SendFlags.kSUCCESS);

                    MyFacade.get().removeMediator(getMediatorName());
                }

                @Override
                public void onFailure(ReturnCode code) {
                    messageData.setSendMessageState(_entity, MessageDataProxy.SendFlags.kFAILURE);
                    MyFacade.get().removeMediator(getMediatorName());
                }
            });

            // The request runs on the current task thread; the UI redraw notification is sent once
            // run() returns.
            request.run();

            MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
        }
    }

    /**
     * Builds _sendType and _sendContent from the entity and returns false on any JSON or upload
     * error. Text becomes {"type": type, "content": message text}. A content type with no case
     * here leaves both fields as they were and still returns true.
     */
    private boolean init(){
        int type = _entity.getType();
        String data = _entity.getMessage();

        switch(MessageDataProxy.MsgContentType.getType(type)){
            case kTEXT:
                _sendType = MType.MSG_CHAT;
                JSONObject textMsg = new JSONObject();
                try {
                    textMsg.put("type", type);
                    textMsg.put("content", data);
                    _sendContent = textMsg.toString();
                } catch (JSONException e) {
                    LogUtil.e(e.getMessage());
                    return false;
                }
                break;

            case kPICTURE:
                _sendType = MType.MSG_CHAT;

                try{
                    // For pictures, the stored message is JSON whose "image" is a local path. That
                    // file is uploaded under "upload/chat", and the string the uploader returns
                    // becomes the content; an empty result counts as failure.
                    JSONObject ojs = new JSONObject(data);
                    String path = ojs.getString("image");
                    String avatar = ImageUploader.get().upload(path, "upload/chat");
                    LogUtil.d("picture avatar:" + avatar);
                    if(avatar.isEmpty()){
                        LogUtil.e("upload picture failure..");
                        return false;
                    }
                    JSONObject pictureMsg = new JSONObject();
                    try {
                        pictureMsg.put("type", type);
                        pictureMsg.put("content", avatar);
                        _sendContent = pictureMsg.toString();
                    } catch (JSONException e) {
                        LogUtil.e(e.getMessage());
                        return false;
                    }
                }catch(JSONException e){
                    LogUtil.e(e.toString());
                    return false;
                }
                break;
        }
        return true;
    }
}
