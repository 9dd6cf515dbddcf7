/*
 * A PureMVC mediator between MyFacade notifications and the current ChatActivity.
 * handleNotification maps each name from listNotificationInterests to a call on the activity, such
 * as refreshing the message list, opening the album or photo preview, or starting calls. One
 * instance is kept under NAME, and register points an existing one at the new activity instead of
 * creating another. It also sends typing requests, keeps the emotion bubble view and an operation
 * phone number, and decides when the emotion tips may show again.
 */
package com.welrorel.chat;

import android.content.Intent;
import android.view.View;

import com.welrorel.album.LocalAlbumActivity;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.emotion.EmotionItem;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.activities.PhotoPreviewActivity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.TypingRequest;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.x;

public class ChatVM extends Mediator {
    /**
     * Every UI call goes through this field, and register replaces it when a new ChatActivity
     * starts.
     */
    public ChatActivity _activity;
    public static final String NAME= "ChatVM";
    private View _emoBubbleView;
    private String operationPhoneNumber;

    //REGION static methods
    public static void register(ChatActivity _activity){
        // Reusing the registered mediator keeps its stored bubble view and phone number and only
        // swaps in the new activity.
        if(MyFacade.get().hasMediator(NAME)){
            ChatVM.get()._activity = _activity;
        }else{
            MyFacade.get().registerMediator(new ChatVM(_activity));
        }
    }

    public static void remove(){
        MyFacade.get().removeMediator(NAME);
    }

    public static ChatVM get(){
        // Returns the mediator stored under NAME, or null when none is registered or after remove.
        return (ChatVM)MyFacade.get().retrieveMediator(NAME);
    }

    //REGION instance methods
    public ChatVM(ChatActivity activity){
        // No view component is given to PureMVC, because the activity lives in _activity where
        // register can replace it.
        super(NAME,null);
        _activity = activity;
    }

    public ChatActivity getActivity() {
        return _activity;
    }

    public void handleNotification(INotification notification) {
        // Only names returned by listNotificationInterests reach this switch, so a new case also
        // needs an entry there.
        switch (notification.getName()){
            case "ShowPhotoPreview":{
                Intent intent = new Intent(_activity, PhotoPreviewActivity.class);
                // The mode travels as the enum's ordinal, so reordering PREVIEW_MODE constants
                // changes what the receiver reads.
                intent.putExtra("MODE", AlbumProxy.PREVIEW_MODE.CHAT.ordinal());
                _activity.startActivity(intent);
            }
                break;

            case "MESSAGE_UI_DISPLAY_TOP":
                _activity.notifyDataChanged("TOP");
                break;
            case "MESSAGE_UI_DISPLAY":
                _activity.notifyDataChanged("REFRESH");
                break;
            case "MESSAGE_UI_DISPLAY_ADD":
                _activity.notifyDataChanged("ADD");
                break;
            case "UI_ALBUM_OPEN":
                showLocalAlbum();
                break;
            case "CHAT_UI_CLOSE_SUB_FRAGMENT":
                _activity.closeSubFragment();
                break;

            case "PREVIEW_SET_CONTENT":
                 // The body must be an EmotionItem, or the cast throws ClassCastException.
                 _activity.setEmoPreview((EmotionItem)notification.getBody());
                break;
            case "PREVIEW_EXIT":
                _activity.closeEmoPreview();
                break;

            case "SHOW_CAN_NOT_SEND_TO_ADMIN":
                // The sender must put the anchor View in the body.
                View view = (View) notification.getBody();
                _activity.showCanNotSendToAdmin(view);
                break;

            case "HIDE_CAN_NOT_SEND_TO_ADMIN":
                _activity.hideCanNotSendTips();
                break;
            case "UiSHOW_SPEAKER_TIPS":
                _activity.showSpeakerTips();
                break;
            case "UIBeRemoved":
                // The body is cast to String and passed on unchanged.
                _activity.beRemoved((String)notification.getBody());
                break;
            case "UI_AUDIO_CALL_BACK":
                _activity.audioCall();
                break;
            case "UI_VIDEO_CALL_BACK":
                _activity.videoCall();
                break;
            // A finished map snapshot triggers the same full refresh as MESSAGE_UI_DISPLAY.
            case "UI_MAP_SNAPSHOT_SUCCESS":
                _activity.notifyDataChanged("REFRESH");
                break;
        }
    }

    /**
     * Must stay in step with the cases in handleNotification.
     */
    public String[] listNotificationInterests() {
        String[] mNotifications = {
                "UIBeRemoved",
                "ShowPhotoPreview",
                "MESSAGE_UI_DISPLAY",
                "MESSAGE_UI_DISPLAY_ADD",
                "MESSAGE_UI_DISPLAY_TOP",
                "UiSHOW_SPEAKER_TIPS",
                "UI_ALBUM_OPEN",
                "CHAT_UI_CLOSE_SUB_FRAGMENT",
                "PREVIEW_SET_CONTENT",
                "PREVIEW_EXIT",
                "SHOW_CAN_NOT_SEND_TO_ADMIN",
                "HIDE_CAN_NOT_SEND_TO_ADMIN",
                "UI_AUDIO_CALL_BACK",
                "UI_VIDEO_CALL_BACK",
                "UI_MAP_SNAPSHOT_SUCCESS"
        };

        return mNotifications;
    }

    public void sendTyping(boolean value,String conversationID){
        String uid = PlayerProxy.get().getUID();
        String token = PlayerProxy.get().getToken();
        // Both callbacks are empty, so success and failure of the typing signal are ignored.
        TypingRequest request = new TypingRequest(uid,token, conversationID, value, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> resultMap) {
            }

            @Override
            public void onFailure(ReturnCode errorCode) {
            }
        });
        // Hands the request to the xUtils task manager, and sendTyping returns without waiting for
        // a result.
        x.task().run(request);
    }

    public int getBottomCheckIndex(){
        return _activity.getBottomCheckIndex();
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    public void setEmoBubbleView(View _emoBubbleView) {
        this._emoBubbleView = _emoBubbleView;
    }

    public View getEmoBubbleView() {
        return _emoBubbleView;
    }

    public boolean shouldShowEmoBubble(){
        // With no bubble view set there is nothing to show, whatever the elapsed time.
        if(_emoBubbleView == null) return false;

        // The check also stamps the current time, so only the first call in a window returns true.
        // Example: last shown 50 h ago gives 180,000,000 ≥ 172,800,000, so the method returns
        // true; 47 h ago gives false.
        if(System.currentTimeMillis() - PlayerProxy.get().getLastShowEmoTipsTime()  >= ChatFacade.EMO_TIPS_SHOW_MIN_INTERVAL) {
            PlayerProxy.get().setLastShowEmoTipsTime(System.currentTimeMillis());
            return true;
        }
        return false;
    }

    public String getOperationPhoneNumber() {
        return operationPhoneNumber;
    }

    public void setOperationPhoneNumber(String operationPhoneNumber) {
        this.operationPhoneNumber = operationPhoneNumber;
    }

    private void showLocalAlbum() {
        // Only a grant opens the album; denial and cancel do nothing.
        PermissionController.get().setPhotograph(true);
        PermissionController.get().startCheck(_activity,false,
                new int[]{3002}, new IPermission() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(_activity, LocalAlbumActivity.class);
                // The album mode is sent as the ordinal of ALBUM_MODE.CHAT, so the constant order
                // matters.
                intent.putExtra("MODE", AlbumProxy.ALBUM_MODE.CHAT.ordinal());
                _activity.startActivity(intent);
            }
            @Override
            public void onDenied() {

            }
            @Override
            public void onCancel() {

            }
        });
    }
}
