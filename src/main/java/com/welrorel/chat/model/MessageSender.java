/*
 * Sends one stored outgoing chat message as a mediator named after the entity's md5. Registering
 * it runs run() on an xUtils background task. There, init() turns the entity's type and stored
 * content into wire content, a summary and an MType, uploading the image first for pictures. A
 * MessageSendRequest then carries these with the resend flag. Its callbacks mark the entity sent
 * or failed through MessageDataProxy and remove the mediator, as an init() failure also does.
 */
package com.welrorel.chat.model;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.host.R;
import com.welrorel.host.model.picture.ImageUploader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.MessageSendRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/** 聊天消息发送器【负责将消息分发到指定用户】 */
public class MessageSender extends Mediator implements Runnable {

    // region Constructors

    public MessageSender(MessageHistoryEntity entity, boolean resend) {
        super(String.valueOf(entity.getMd5()), null);
        this._entity = entity;
        this._resend = resend;
    }

    // endregion

    // region Public Functions

    @Override
    public void onRegister() {
        super.onRegister();
        x.task().run(this);
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    @Override
    public void run() {
        MessageDataProxy mdp = MessageDataProxy.get();
        PlayerProxy pp = PlayerProxy.get();
        // 加载消息内容
        if (!init()) {
            mdp.setSendMessageState(_entity, MessageDataProxy.SendFlags.kFAILURE);
            MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
            MyFacade.get().removeMediator(getMediatorName());
            return;
        }
        // The callbacks capture _entity and mdp; whichever one fires ends this sender by removing
        // its md5-named mediator.
        MessageSendRequest request = new MessageSendRequest(_entity.getUID(), pp.getToken(), _entity.getFriendUID(), _sendContent, _sendSummary, _sendType, _resend, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                long originTime = _entity.getCreateTime();
                // SEND_TIME (microseconds) is divided by 1000 before storing, e.g. 1500000000123456
                // becomes 1500000000123; the server time replaces the local creation time.
                long updateTime = (Long) results.get("SEND_TIME") / 1000L;

                // The friend's time and the entity's create time both take the server value. The
                // create time is set before setSendMessageState, so that call receives the updated
                // entity.
                PeopleAccessor.get().updateFriendTime(_entity.getFriendUID(), updateTime);
                _entity.setCreateTime(updateTime);
                LogUtil.d("消息发送成功，发送时间从 " + originTime + " 更新至 " + updateTime);
                mdp.setSendMessageState(_entity, MessageDataProxy.SendFlags.kSUCCESS);
                MyFacade.get().removeMediator(MessageSender.this.getMediatorName());
            }

            @Override
            public void onFailure(ReturnCode code) {
                mdp.setSendMessageState(_entity, MessageDataProxy.SendFlags.kFAILURE);
                MyFacade.get().removeMediator(MessageSender.this.getMediatorName());
            }
        });

        // MESSAGE_UI_DISPLAY_ADD goes out once request.run() returns, whether or not a callback
        // has fired by then.
        request.run();
        MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
    }

    // endregion

    // region Private Functions

    private boolean init() {
        // Each case fills _sendType, _sendSummary and _sendContent. _sendContent is a JSON object
        // whose "type" is the entity's type and whose "content" is a string, so structured
        // payloads travel as JSON text inside that string.
        int msgType = _entity.getType();
        String content = _entity.getMessage();
        switch (MessageDataProxy.MsgContentType.getType(msgType)) {
            case kTEXT: {
                _sendType = MType.MSG_CHAT;
                _sendSummary = "";
                if (content != null) {
                    // The summary is capped at 256 characters: a 300-character text sends its
                    // first 256 as the summary, while the full text goes in content.
                    if (content.length() > 256) {
                        _sendSummary = content.substring(0, 256);
                    } else {
                        _sendSummary = content;
                    }
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("type", msgType);
                    json.put("content", content);
                    _sendContent = json.toString();
                } catch (JSONException e) {
                    LogUtil.e(e.getMessage());
                    return false;
                }
            }
            break;

            case kEMOTION: {
                _sendType = MType.MSG_CHAT;
                _sendSummary = "";
                try {
                    // A missing package, key, type or name_zh throws JSONException and fails the
                    // send. The rebuilt object sets "name" to the localized emoticon label, which
                    // is also the summary.
                    JSONObject original = new JSONObject(content);
                    String pkg = original.getString("package");
                    String key = original.getString("key");
                    String type = original.getString("type");
                    _sendSummary = MyFacade.getContext().getString(R.string.common_emoticon);
                    String nameZh = original.getString("name_zh");

                    JSONObject parser = new JSONObject();
                    parser.put("package", pkg);
                    parser.put("key", key);
                    parser.put("type", type);
                    parser.put("name", _sendSummary);
                    parser.put("name_zh", nameZh);
                    String newContent = parser.toString();

                    JSONObject json = new JSONObject();
                    json.put("type", msgType);
                    json.put("content", newContent);
                    _sendContent = json.toString();
                } catch (JSONException e) {
                    LogUtil.e(e.toString(), e);
                    return false;
                }
            }
            break;

            case kPICTURE: {     // upload the image, then send its url
                _sendType = MType.MSG_CHAT;
                String filePath;
                try {
                    // The stored content names a local image path. upload() runs here on the
                    // background task, and its returned url, not the file, is what gets sent.
                    JSONObject strJs = new JSONObject(content);
                    filePath = strJs.getString("image");
                } catch (JSONException e) {
                    LogUtil.e(e.toString());
                    return false;
                }
                String url = ImageUploader.get().upload(filePath, "upload/chat");
                LogUtil.d("picture avatar:" + url);
                // An empty url counts as a failed upload, so the entity is marked failed by run().
                if (url.isEmpty()) {
                    LogUtil.e("upload picture failure..");
                    return false;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("type", msgType);
                    json.put("content", url);
                } catch (JSONException e) {
                    LogUtil.e(e.getMessage());
                    return false;
                }
                _sendContent = json.toString();
                _sendSummary = "pict";
            }
            break;

            case kYO: {
                _sendType = MType.MSG_YO;
                JSONObject js = new JSONObject();
                _sendSummary = "YO";
                try {
                    JSONObject original = new JSONObject(content);
                    String font = original.getString("font");
                    // For example, "Pink Panda.ttf" becomes "Pink Panda", the key form that
                    // YoFontProxy maps back to a file name.
                    font = font.substring(0, font.length() - 4);        // remove extension
                    int color = original.getInt("color");
                    // For an opaque ARGB int such as 0xFF336699, "%06x" prints ff336699. Dropping
                    // two characters leaves 336699, which is sent as "#336699".
                    String strColor = String.format("%06x", color).substring(2);
                    strColor = "#" + strColor;
                    js.put("type", msgType);
                    js.put("content", _sendSummary);
                    js.put("font", font);
                    js.put("color", strColor);
                    _sendContent = js.toString();
                } catch (JSONException e) {
                    LogUtil.e(e.getMessage());
                    return false;
                }
            }
            break;

            case kLOCATION: {
                _sendType = MType.MSG_SEND_LOCATION;

                String myContent = null;
                JSONObject json = null;
                try {
                    // Parsing and re-serializing checks that the stored location is a JSON object;
                    // invalid content fails the send.
                    json = new JSONObject(content);
                    myContent = json.toString();

                } catch (JSONException e) {
                    LogUtil.e(e.getMessage());
                    return false;
                }

                JSONObject root = new JSONObject();
                try {
                    root.put("type", msgType);
                    root.put("content", myContent);
                } catch (JSONException e) {
                    LogUtil.e(e.getMessage());
                    return false;
                }

                _sendContent = root.toString();
                _sendSummary = CommonUtils.getString(R.string.location_notification);

                break;
            }

            default: {
            }
        }
        return true;
    }

    // endregion

    // region Fields

    private String _sendContent; // 发送内容
    private String _sendSummary; // 发送摘要
    private MType _sendType; // 发送类型
    /**
     * Supplies the ids, type and content, and receives the server send time and the final send
     * state.
     */
    private MessageHistoryEntity _entity;
    /**
     * Passed to MessageSendRequest unchanged.
     */
    private boolean _resend;

    // endregion
}
