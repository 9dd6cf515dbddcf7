/*
 * Runs the chat screen for the currently selected friend, or for the admin account when that
 * friend's type is 3, and sends message work to MessageDataProxy or AdminMessageDataProxy
 * according to _isAdmin. Button handlers queue pending text or photo messages, start calls after a
 * permission check, and slide a three-page bottom panel (record, album, emotion) in and out. The
 * send/yo buttons and the input height follow the text and the panel state. notifyDataChanged
 * rebuilds the message list from the proxy and scrolls according to a mode string. A static
 * background thread steps animated emotion drawables for visible rows and the preview. onCreate
 * must finish injection and proxy setup before any handler touches views, and finish removes the
 * ChatVM that onCreate registers.
 */
package com.welrorel.chat;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.github.lorronix.apngview.ApngDrawable;
import com.github.lorronix.apngview.ApngImageLoader;
import com.github.lorronix.apngview.assist.MyApngHelper;
import com.welrorel.album.model.AlbumItem;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.camera.CameraActivity;
import com.welrorel.chat.adapters.MessageListAdapter;
import com.welrorel.chat.emotion.EmotionItem;
import com.welrorel.chat.fragments.ChatBottomAlbumFragment;
import com.welrorel.chat.fragments.ChatBottomEmotionFragment;
import com.welrorel.chat.fragments.ChatBottomRecordFragment;
import com.welrorel.chat.locationSend.MapSenderActivity;
import com.welrorel.chat.locationSend.MapSnapshotHelper;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.BlockHelper;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.home.adapters.PagerAdapter;
import com.welrorel.home.fragments.AfsSimpleStyleHeader;
import com.welrorel.home.fragments.FriendListVM;
import com.welrorel.host.R;
import com.welrorel.host.ShareUtil;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.states.SendCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.sound.SoundPlayer;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.ServerMonitor;
import com.welrorel.ui.HelpBubble;
import com.welrorel.ui.MultiFunctionImageView;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyViewPager;
import com.welrorel.ui.SheetAction;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.DeviceHelper;
import com.melnedor.KeyboardHelper;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ChatActivity extends AppCompatActivity {
    @ViewInject(R.id.chat_friend_name)
    private TextView _friendName;
    @ViewInject(R.id.chat_list_message)
    private ListView listMessage;
    @ViewInject(R.id.be_removed_layer)
    private View _beRemovedLayout;

    @Event(R.id.chat_btn_back)
    private void onTapBack(View v) {
        finish();
    }

    /**
     * Loads the unread backlog that onCreate could not show on screen. The view's tag is the
     * Integer set in onCreate, which is the unread count minus 10. The banner holding this view
     * only becomes visible when that count is above 10, so a tap can only arrive once the tag
     * exists. Example: with 25 unread, 15 is passed to fetchMessages.
     */
    @Event(R.id.chat_un_read_message_view)
    private void onTapUnReadMessages(View v) {
        if (_isAdmin) {
            AdminMessageDataProxy messageDataProxy = AdminMessageDataProxy.get();
            messageDataProxy.fetchMessages((int) chat_un_read_message_view.getTag());
        } else {
            MessageDataProxy messageDataProxy = MessageDataProxy.get();
            messageDataProxy.fetchMessages((int) chat_un_read_message_view.getTag());
        }
        // The TOP notification asks the list to refresh from the top so the fetched older messages
        // come into view.
        MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_TOP");
        // Slides the banner right by its own width over 300 ms and only sets it GONE in the end
        // callback, so the banner stays visible while it moves.
        new MyAnimatorSetHelper()
                .refresh().setDuration(300)
                .play(ObjectAnimator.ofFloat(chat_un_read_message_layout, "translationX",
                        chat_un_read_message_layout.getWidth()
                ))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        chat_un_read_message_layout.setVisibility(View.GONE);
                    }
                }).start();
    }

    @ViewInject(R.id.chat_root)
    private ViewGroup _root;

    @ViewInject(R.id.chat_layout_bottom)
    private View chat_layout_bottom;

    /**
     * Base height of the input box in dp for one line. refreshInputHeight adds one line height for
     * each extra line, and onTapSend resets the box to this height after sending.
     */
    static final int EDIT_TEXT_ORIGIN_HEIGHT = 50;

    @ViewInject(R.id.chat_emo_preview_content)
    private ImageView chat_emo_preview_content;

    @ViewInject(R.id.chat_emo_preview_layout)
    private View chat_emo_preview_layout;

    /**
     * Created lazily on the first notifyDataChanged call, so it is null until message data has
     * arrived. Every other use checks for null first.
     */
    private MessageListAdapter baseMessageAdapter;

    @ViewInject(R.id.chat_edit_input_layout)
    private FrameLayout chat_edit_input_layout;

    /**
     * Sends a yo, or shows the admin-only tip, and shakes the button. _sendingYo blocks repeat
     * taps until the shake animation's end callback clears it.
     */
    @Event(R.id.chat_btn_yo)
    private void onYOButtonClicked(View v) {
        // _sendingYo is also saved in onSaveInstanceState and restored in onCreate. A recreation
        // during the shake therefore keeps the guard set, and nothing clears it until a later
        // shake finishes.
        if (!_sendingYo) {
            StatAccessor.get().incrementSendCount("stat_send_yo");
            StatUtils.friendMessage();
            _sendingYo = true;
            // Type 3 is the same test onCreate uses to set _isAdmin. The admin conversation only
            // gets the tip bubble, although the button still shakes.
            if (PeopleAccessor.get().getSelectFriend().getType() == 3) {
                showCanNotSendToAdmin(v);
            } else {
                MyFacade.get().sendAsyncNotification("YO_RANDOM_CREATE", _friendUID);
            }
            MyAnimatorSetHelper.shake(chat_btn_yo, 1.3f, 1, 600, new MyAnimatorSetHelper.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    _sendingYo = false;
                }
            });
        }
    }

    /**
     * Closes any open bottom panel first, so the edit text can take focus. Focus then attaches the
     * watcher and shows the keyboard through the listener in initEditText.
     */
    @Event(R.id.chat_btn_text)
    private void onTextBtnClick(View v) {
        closeSubFragment();
        chat_edit_input.requestFocus();
        StatAccessor.get().incrementSendCount("stat_send_text");
        StatUtils.friendMessage();
    }

    @Event(R.id.chat_btn_action_video_chat)
    private void onTapVideoChat(View v) {
        // The network check only applies when FriendListVM exists. If it returns null the call
        // attempt goes ahead without the check.
        if (FriendListVM.get() != null && !FriendListVM.get().isConnected()) {
            MyFacade.get().sendUINotification("UiToastNetworkProblem");
        } else {
            StatAccessor.get().incrementSendCount("stat_send_video");
            StatUtils.friendMessage();
            if (PeopleAccessor.get().getSelectFriend().getType() == 3) {
                showCanNotSendToAdmin(v);
            } else {
                videoCall();
            }
        }
    }

    /**
     * Hands the system's permission answer to PermissionController, which issued the request in
     * startCheck and holds the IPermission callbacks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionController.get().checkRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );
    }

    /**
     * Starts an outgoing call after the two listed permissions pass. Denial or cancel does
     * nothing, so the user stays on the chat screen with no message.
     */
    public void videoCall() {
        PermissionController.get().startCheck(
                this,
                false,
                new int[]{
                        3002,
                        3003
                },
                new IPermission() {
                    @Override
                    public void onGranted() {
                        // StateHandler.set replaces the current call state, and start() must
                        // follow for the new state to run.
                        StateHandler.set(new SendCallState(_friendUID, 252));
                        StateHandler.get().start();
                    }

                    @Override
                    public void onDenied() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });

    }

    /**
     * Same flow as videoCall, but checks only one permission and builds the call state with the
     * other mode code.
     */
    public void audioCall() {
        PermissionController.get().startCheck(
                this,
                false,
                new int[]{
                        3003
                },
                new IPermission() {
                    @Override
                    public void onGranted() {
                        StateHandler.set(new SendCallState(_friendUID, 251));
                        StateHandler.get().start();
                    }

                    @Override
                    public void onDenied() {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Mirrors onTapVideoChat: the same network guard and admin check, then an audio call.
     */
    @Event(R.id.chat_btn_action_audio_chat)
    private void onTapAudioChat(View v) {
        if (FriendListVM.get() != null && !FriendListVM.get().isConnected()) {
            MyFacade.get().sendUINotification("UiToastNetworkProblem");
        } else {
            StatAccessor.get().incrementSendCount("stat_send_audio");
            StatUtils.friendMessage();
            if (PeopleAccessor.get().getSelectFriend().getType() == 3) {
                showCanNotSendToAdmin(v);
            } else {
                audioCall();
            }
        }
    }

    /**
     * Opens the camera for a chat photo. The admin check runs before the statistics count, the
     * reverse of the video and audio handlers.
     */
    @Event(R.id.chat_btn_take_photo)
    private void onCameraClick(View v) {
        if (PeopleAccessor.get().getSelectFriend().getType() == 3) {
            showCanNotSendToAdmin(v);
        } else {
            StatAccessor.get().incrementSendCount("stat_send_camera");
            StatUtils.friendMessage();
            closeSubFragment();
            // setPhotograph(true) is set before startCheck so PermissionController knows this
            // check is for taking a photo.
            PermissionController.get().setPhotograph(true);
            PermissionController.get().startCheck(
                    this,
                    false,
                    new int[]{
                            3002
                    },
                    new IPermission() {
                        @Override
                        public void onGranted() {
                            Intent intent = new Intent(ChatActivity.this, CameraActivity.class);
                            intent.putExtra("MODE", AlbumProxy.ALBUM_MODE.CHAT.ordinal());
                            // The photo returns through onActivityResult. That method branches on
                            // the result code 1001, not on this request code 1000.
                            startActivityForResult(intent, 1000);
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

    /**
     * Opens the map sender with the friend's UID. MapSenderActivity sends the location itself, so
     * nothing comes back to this activity.
     */
    @Event(R.id.chat_btn_location)
    private void onTapLocation(View v) {
        if (PeopleAccessor.get().getSelectFriend().getType() == 3) {
            showCanNotSendToAdmin(v);
        } else {
            Intent intent = new Intent(this, MapSenderActivity.class);
            intent.putExtra("UID", _friendUID);
            startActivity(intent);
        }
    }

    @ViewInject(R.id.chat_edit_input)
    private EditText chat_edit_input;

    /**
     * Only attached while the edit text has focus (see initEditText). Drafts and typing signals
     * therefore follow user typing, and text set while unfocused, such as the restored draft in
     * onCreate, does not trigger them.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Re-evaluated on every change, so the send button appears with the first character
            // and the yo button returns when the text is cleared.
            changeSendBtn(false);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() >= 0) {
                // Saves the trimmed text as the friend's draft and writes it to the database on
                // every edit. The draft survives leaving the screen and is restored in onCreate.
                PeopleAccessor.get().getSelectFriend().setDraft(getTrim(s.toString()));
                PeopleAccessor.get().saveSQL(PeopleAccessor.get().getSelectFriend());
                if (!_isAdmin) {
                    // Typing signals go only to real friends. The flag is false while text exists
                    // and true once the box is empty.
                    if (s.length() > 0) {
                        ChatVM.get().sendTyping(false, _friendUID);
                    } else {
                        ChatVM.get().sendTyping(true, _friendUID);
                    }
                }
            }
            refreshInputHeight();
        }
    };

    /**
     * Grows the input box with its text, up to five lines. A line count of 0, which can be
     * reported before layout, gives one line height less than the base.
     */
    private void refreshInputHeight() {
        int lineCount = chat_edit_input.getLineCount();
        if (lineCount > 5) {
            lineCount = 5;
        }
        // Height = base + lineHeight × (lines − 1). Example: with a 40 px line height, three lines
        // give the 50 dp base plus 80 px, and eight lines are capped at five, giving the base plus
        // 160 px.
        int height = LocalDisplay.dp2px(EDIT_TEXT_ORIGIN_HEIGHT) + (chat_edit_input.getLineHeight() * (lineCount - 1));
        chat_edit_input_layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                height));
    }

    /**
     * Focus drives the input mode: gaining focus attaches the watcher, unchecks the emotion and
     * album buttons and shows the keyboard; losing focus detaches the watcher and hides the
     * keyboard.
     */
    private void initEditText() {
        chat_edit_input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    chat_edit_input.addTextChangedListener(watcher);
                    // The record button is left unchecked here. onTextBtnClick and the list touch
                    // handlers close all panels through closeSubFragment instead.
                    chat_btn_emo.setChecked(false);
                    chat_btn_album.setChecked(false);
                    KeyboardHelper.get(ChatActivity.this).show(chat_edit_input);
                } else {
                    chat_edit_input.removeTextChangedListener(watcher);
                    KeyboardHelper.get(ChatActivity.this).hide(chat_edit_input);
                }
                LogUtil.d("hasFocus= " + hasFocus);
            }
        });
    }

    @ViewInject(R.id.chat_btn_text)
    private ImageView chat_btn_text;

    /**
     * While any bottom panel is checked the text input is hidden and the text button shows its off
     * icon. Otherwise the input is shown with the on icon.
     */
    private void fixTextViewShowState() {
        if (chat_btn_emo.isChecked() || chat_btn_album.isChecked() || chat_btn_record.isChecked()) {
            chat_edit_input_layout.setVisibility(View.GONE);
            chat_btn_text.setImageResource(R.drawable.ic_chat_text);
        } else {
            chat_btn_text.setImageResource(R.drawable.ic_chat_text_on);
            chat_edit_input_layout.setVisibility(View.VISIBLE);
        }
    }

    @ViewInject(R.id.chat_btn_yo)
    private MultiFunctionImageView chat_btn_yo;

    @ViewInject(R.id.chat_btn_send)
    private TextView chat_btn_send;

    /**
     * The send button replaces the yo button only when there is text and no bottom panel is
     * checked, or when the caller forces it. Example: text "hi" with the album open still shows
     * yo.
     */
    public void changeSendBtn(boolean forceShowSend) {
        if ((chat_edit_input.getText().length() > 0 &&
                !chat_btn_album.isChecked() &&
                !chat_btn_emo.isChecked() &&
                !chat_btn_record.isChecked()) || forceShowSend) {
            chat_btn_send.setVisibility(View.VISIBLE);
            chat_btn_yo.setVisibility(View.GONE);
        } else {
            chat_btn_send.setVisibility(View.GONE);
            chat_btn_yo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Strips leading and trailing newlines and spaces. Example: "\n hi \n\n" loses its first and
     * last newline, becoming " hi \n", and trim() then leaves "hi", which stops the loop.
     */
    public String getTrim(String s) {
        while (s.startsWith("\n") || s.endsWith("\n")) {
            if(s.startsWith("\n")){
                s=s.substring(1);
            }
            if(s.endsWith("\n")){
                s=s.substring(0,s.length()-1);
            }
            s = s.trim();
        }

        return s.trim();
    }

    /**
     * Sends the typed text. Clearing the box before the empty check means a whitespace-only entry
     * is wiped even though it produces the warning dialog instead of a message.
     */
    @Event(R.id.chat_btn_send)
    private void onTapSend(View v) {
        StatAccessor.get().incrementSendCount("stat_send_text");
        StatUtils.friendMessage();
        final String message = getTrim(chat_edit_input.getText().toString());
        // While the input is focused, this setText fires the watcher, which saves an empty draft
        // and sends the empty-text typing signal.
        chat_edit_input.setText("");
        if (message.isEmpty()) {
            //发消息的内容不能为空
            final MyDialog myDialog = new MyDialog(ChatActivity.this);
            myDialog.setTitle(getString(R.string.chat_activity_can_not_send_empty_msg));
            myDialog.setGravity(Gravity.CENTER);
            myDialog.setBlueBtnText(x.app().getString(R.string.common_confirm));
            myDialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                }
            });
            myDialog.show();
        } else {
            // Shrinks the input back to the one-line base height, since the cleared text no longer
            // triggers a resize when the watcher is off.
            chat_edit_input_layout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LocalDisplay.dp2px(EDIT_TEXT_ORIGIN_HEIGHT)));
            PeopleAccessor.get().getSelectFriend().setDraft("");
            PeopleAccessor.get().saveFriendSQL();
            // Admin messages are queued and sent directly through simpleSendMessages. Friend
            // messages are queued and handed off through the MESSAGE_PENDING async notification.
            if (_isAdmin) {
                AdminMessageDataProxy messageData = AdminMessageDataProxy.get();
                messageData.addPendingMessage(MessageDataProxy.MsgContentType.kTEXT, message);
                AdminMessageDataProxy.simpleSendMessages();
            } else {
                MessageDataProxy messageData = MessageDataProxy.get();
                messageData.addPendingMessage(MessageDataProxy.MsgContentType.kTEXT, message);
                MyFacade.get().sendAsyncNotification("MESSAGE_PENDING");
            }
        }
    }

    /**
     * Closing the preview counts as an emotion send in statistics, but this handler only hides the
     * preview.
     */
    @Event(R.id.chat_emo_preview_out)
    private void OnEmoPreviewExitClicked(View v) {
        StatAccessor.get().incrementSendCount("stat_send_emo");
        StatUtils.friendMessage();
        closeEmoPreview();
    }

    /**
     * The emotion shown in the preview. setEmoPreview compares against it by reference to skip
     * repeat requests.
     */
    private EmotionItem previewingItem;

    public void setEmoPreview(EmotionItem emotionItem) {
        // Repeat calls for the same item while the preview is showing return early, so holding on
        // one emotion does not restart the scale animation or reload the image.
        if (previewingItem != null && previewingItem == emotionItem && chat_emo_preview_layout.getVisibility() == View.VISIBLE) {
            return;
        }
        previewingItem = emotionItem;
        chat_emo_preview_layout.setVisibility(View.VISIBLE);
        // Clears the old drawable first, so the previous emotion is not shown while the new APNG
        // loads.
        chat_emo_preview_content.setImageDrawable(null);
        EmotionDataProxy.get().displayApng(
                chat_emo_preview_content,
                emotionItem.key,
                emotionItem.packageName
        );
        // Key −1 is reserved for the preview. The emotion thread checks this key first and
        // animates the preview ahead of any list rows.
        emotionViews.put(-1, chat_emo_preview_content);
        new MyAnimatorSetHelper().refresh().setDuration(300)
                .play(ObjectAnimator.ofFloat(chat_emo_preview_content,
                        "scaleX",
                        0, 1))
                .play(ObjectAnimator.ofFloat(chat_emo_preview_content,
                        "scaleY",
                        0, 1))
                .start();
        changeSendBtn(false);
    }

    /**
     * Undoes setEmoPreview: hides the layout, drops the drawable and removes key −1, so the
     * emotion thread returns to animating list rows.
     */
    public void closeEmoPreview() {
        chat_emo_preview_layout.setVisibility(View.GONE);
        changeSendBtn(false);
        chat_emo_preview_content.setImageDrawable(null);
        emotionViews.remove(-1);
    }

    @ViewInject(R.id.chat_map_view)
    private MapView mapView;

    /**
     * Builds the screen in dependency order: layout and view injection, map, facade and
     * registrations, the APNG loader, friend data, then the list, pull-to-refresh, input and
     * bottom pager. The message proxies and the emotion thread start last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Fills every @ViewInject field and binds the @Event handlers. No view field may be used
        // before this line.
        x.view().inject(this);

        // The AMap MapView must receive its lifecycle calls; here, and in onResume, onPause,
        // onSaveInstanceState and onDestroy.
        mapView.onCreate(savedInstanceState);
        MapSnapshotHelper.get().init(mapView);

        MyFacade.setContext(ChatActivity.this);
        DefaultRegister.registerAll(ChatActivity.this);
        VideoRoom.register();
        DeviceHelper.create(ChatActivity.this);
        // ChatVM is registered here and removed in finish. Code that can run after finish checks
        // ChatVM.get() for null.
        ChatVM.register(ChatActivity.this);

        MyApngHelper.setContext(MyFacade.getContext());
        ApngImageLoader imgLoader = ApngImageLoader.getInstance();
        imgLoader.setEnableDebugLog(false);
        imgLoader.setEnableVerboseLog(false);
        imgLoader.init(getApplicationContext());

        // Loads friends and the admin entry before getSelectFriend is read below.
        PeopleAccessor.get().readFriendFromSQLAndInitAdmin();

        // On a fresh start the friend comes from the current selection. On recreation the saved
        // UID and admin flag are used to select the same conversation again, because the selection
        // may no longer be set.
        if (savedInstanceState == null) {
            _friendUID = PeopleAccessor.get().getSelectFriend().getUid();
            _isAdmin = PeopleAccessor.get().getSelectFriend().getType() == 3;
        } else {
            _friendUID = savedInstanceState.getString("friendID");
            _sendingYo = savedInstanceState.getBoolean("Yo");
            _isAdmin = savedInstanceState.getBoolean("admin");
            if (_isAdmin) {
                PeopleAccessor.get().selectAdmin();
            } else {
                PeopleAccessor.get().selectFriend(_friendUID);
            }
        }

        // The admin conversation shows a fixed name string instead of the selected entity's
        // nickname.
        _friendName.setText(_isAdmin ? CommonUtils.getString(R.string.xiao_a_name) : PeopleAccessor.get().getSelectFriend().getNickname());

        initListView();
        initPtrFrame();
        initEditText();
        AlbumProxy.get().unSelectAll();
        initBottomPager();
        // The top speaker icon is visible only while the speaker is off. showSpeakerTips keeps it
        // in sync later.
        if (SoundPlayer.get().isSpeakerOn()) {
            speakerIconTop.setVisibility(View.GONE);
        } else {
            speakerIconTop.setVisibility(View.VISIBLE);
        }
        if (_isAdmin) {
            AdminMessageDataProxy messageData = AdminMessageDataProxy.get();
            // The unread count must be read before readAllMessage marks everything read. Above 10
            // it shows the banner with the full count and stores the count minus 10 for
            // onTapUnReadMessages.
            int unReadMessageCount = messageData.getUnreadMessage();
            if (unReadMessageCount > 10) {
                chat_un_read_message_view.setTag(unReadMessageCount - 10);
                chat_un_read_message_view.setText(
                        String.format(
                                getResources().getString(R.string.chat_activity_un_read_message),
                                unReadMessageCount
                        )
                );
                chat_un_read_message_layout.setVisibility(View.VISIBLE);
            }
            messageData.initialMessage();
            messageData.readAllMessage();
            MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
        } else {
            // The friend branch marks messages read before initialMessage, while the admin branch
            // initializes first. Both then ask the list to show the newest messages.
            MessageDataProxy messageData = MessageDataProxy.get();
            int unReadMessageCount = messageData.getUnreadMessage(_friendUID);
            if (unReadMessageCount > 10) {
                chat_un_read_message_view.setTag(unReadMessageCount - 10);
                chat_un_read_message_view.setText(
                        String.format(
                                getResources().getString(R.string.chat_activity_un_read_message),
                                unReadMessageCount
                        )
                );
                chat_un_read_message_layout.setVisibility(View.VISIBLE);
            }
            messageData.readAllMessage(_friendUID);
            messageData.initialMessage();
            MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_ADD");
        }

        // Opening the chat clears the friend's new-friend mark and saves it.
        PeopleAccessor.get().getSelectFriend().setNewFriend(false);
        PeopleAccessor.get().saveFriendSQL();

        if (PeopleAccessor.get().getSelectFriend().getDraft() != null) {
            chat_edit_input.setText(PeopleAccessor.get().getSelectFriend().getDraft());
            // The line count is only known after layout, so the resize is posted to run once the
            // restored draft has been laid out.
            chat_edit_input.post(new Runnable() {
                @Override
                public void run() {
                    refreshInputHeight();
                }
            });
            changeSendBtn(false);
        }

        // Starts the static animation thread last, once listMessage and emotionViews are ready.
        initEmotionThread();
    }

    /**
     * The three keys must match those read in onCreate and onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
        outState.putString("friendID", _friendUID);
        outState.putBoolean("Yo", _sendingYo);
        outState.putBoolean("admin", _isAdmin);
    }

    /**
     * Restores the same fields as onCreate, but always selects by friend UID, including for the
     * admin conversation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        _friendUID = savedInstanceState.getString("friendID");
        _sendingYo = savedInstanceState.getBoolean("Yo");
        _isAdmin = savedInstanceState.getBoolean("admin");
        PeopleAccessor.get().selectFriend(_friendUID);
    }

    @ViewInject(R.id.chat_ptr_layout)
    private MyPtrClassicFrameLayout chat_ptr_layout;

    /**
     * Pauses emotion animation while the list scrolls, and makes any touch on the list end text
     * input and close panels.
     */
    private void initListView() {
        listMessage.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        // Idle resumes the emotion thread. Touch scrolling and flinging pause it,
                        // so frame updates don't compete with scrolling.
                        emotionPause = false;
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL: {
                        emotionPause = true;
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING: {
                        emotionPause = true;
                        break;
                    }
                    default:
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });
        listMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(baseMessageAdapter!=null){
                    baseMessageAdapter.closeOperationLayout();
                }
                // Moving focus to the root takes it from the edit text, whose focus listener then
                // removes the watcher and hides the keyboard.
                if (_root != null) {
                    _root.requestFocusFromTouch();
                }
                chat_edit_input.clearFocus();
                closeSubFragment();
                // A touch that ends without a scroll-state change would otherwise leave animation
                // paused, so lifting or cancelling resumes it.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    emotionPause = false;
                }
                // Returning false leaves the event to the ListView, so scrolling and item clicks
                // still work.
                return false;
            }
        });
        // Same focus and panel reset as the list, for touches on the pull-to-refresh frame outside
        // the list rows.
        chat_ptr_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(baseMessageAdapter!=null){
                    baseMessageAdapter.closeOperationLayout();
                }
                if (_root != null) {
                    _root.requestFocusFromTouch();
                }
                chat_edit_input.clearFocus();
                closeSubFragment();
                return false;
            }
        });
    }

    /**
     * _sendingYo guards the yo button, _isAdmin picks which proxy to use, and _friendUID is the
     * conversation key. All three are saved across recreation.
     */
    private boolean _sendingYo = false;
    private boolean _isAdmin = false;
    private String _friendUID;

    @ViewInject(R.id.chat_un_read_message_layout)
    private View chat_un_read_message_layout;
    @ViewInject(R.id.chat_un_read_message_view)
    private TextView chat_un_read_message_view;

    /**
     * Pull-to-refresh loads older history instead of refreshing. The list can only be pulled once
     * it is scrolled to its top.
     */
    private void initPtrFrame() {
        AfsSimpleStyleHeader _header = new AfsSimpleStyleHeader(this);
        chat_ptr_layout.setHeaderView(_header);
        chat_ptr_layout.addPtrUIHandler(_header);
        chat_ptr_layout.setLastUpdateTimeRelateObject(this);
        chat_ptr_layout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
                // The check uses listMessage rather than the content view passed in, so pulling
                // depends on the list's own scroll position.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, listMessage, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // Ends the pull right away. Older messages arrive through the proxy and the TOP
                // notification instead of waiting on the header.
                chat_ptr_layout.refreshComplete();
                chat_un_read_message_layout.setVisibility(View.GONE);
                if (_isAdmin) {
                    AdminMessageDataProxy messageData = AdminMessageDataProxy.get();
                    messageData.fetchMessages();
                    MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_TOP");
                } else {
                    MessageDataProxy messageData = MessageDataProxy.get();
                    messageData.fetchMessages();
                    MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY_TOP");
                }
            }
        });
    }

    @ViewInject(R.id.chat_button_action_video)
    private MultiFunctionImageView _videoBtn;

    @ViewInject(R.id.chat_button_action_audio)
    private MultiFunctionImageView _audioBtn;

    /**
     * Injected from the same view id as chat_btn_yo, and used only by beRemoved to dim the button.
     */
    @ViewInject(R.id.chat_btn_yo)
    private View _yoBtn;

    /**
     * The admin-only tip bubble. showCanNotSendTips replaces it and onDestroy hides it.
     */
    private HelpBubble _bubble;

    /**
     * Set by beRemoved, so onResume keeps the screen open with the removed layer instead of
     * finishing when the friend is missing from the list.
     */
    private boolean _beRemoved = false;

    /**
     * Slides the bottom area down by 220 dp over 300 ms, then snaps it back and hides the pager.
     * BOTTOM_PAGER stays blocked until the animation ends.
     */
    private void bottomCheckOff() {
        hideCanNotSendTips();
        BlockHelper.block("BOTTOM_PAGER");
        closeEmoPreview();
        // 220 dp in pixels. Example: at density 3.0 this is 660 px, the same distance
        // bottomCheckOn slides up from.
        float dp = 220 * DeviceHelper.SCREEN_DENSITY;
        ObjectAnimator animator = ObjectAnimator.ofFloat(chat_layout_bottom, "translationY", 0, dp).setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                BlockHelper.unBlock("BOTTOM_PAGER");
                // Resetting translation after hiding the pager puts the input row back in place
                // instantly, without a reverse slide.
                chat_layout_bottom.setTranslationY(0);
                chat_bottom_pager.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
        // Runs right after start, not at animation end, so the text input reappears while the
        // panel is still sliding away.
        fixTextViewShowState();
        changeSendBtn(false);
    }

    /**
     * Page order is fixed by initBottomPager: 0 record, 1 album, 2 emotion. The check listeners
     * pass these indexes to bottomCheckOn.
     */
    private List<Fragment> bottomFragments = new ArrayList<>();
    @ViewInject(R.id.chat_bottom_pager)
    private MyViewPager chat_bottom_pager;
    @ViewInject(R.id.chat_btn_record)
    private MultiFunctionImageView chat_btn_record;
    @ViewInject(R.id.chat_btn_album)
    private MultiFunctionImageView chat_btn_album;
    @ViewInject(R.id.chat_btn_emo)
    private MultiFunctionImageView chat_btn_emo;

    /**
     * Opens the panel page at index. If another panel was already open, only the page changes.
     * Otherwise the keyboard is hidden and the bottom area slides up from 220 dp below.
     */
    private void bottomCheckOn(final int index, boolean alreadyVisible) {
        hideCanNotSendTips();
        closeEmoPreview();
        if (alreadyVisible) {
            chat_bottom_pager.setCurrentItem(index, false);
            if (index == 2 && ChatVM.get().shouldShowEmoBubble()) {
                // Index 2 is the emotion page. This local bubble hides the _bubble field, so
                // hideCanNotSendTips and onDestroy never reach it.
                HelpBubble _bubble = new HelpBubble(ChatActivity.this, getString(R.string.chat_activity_hold_to_preview), false);
                _bubble.showByAnchor(ChatVM.get().getEmoBubbleView(), 3000);
            }
        } else {
            chat_bottom_pager.setCurrentItem(index, false);
            // The 350 ms block outlasts the 300 ms slide, covering the whole animation.
            BlockHelper.block("BOTTOM_PAGER", 350);
            hideKeyboard();
            chat_bottom_pager.setVisibility(View.INVISIBLE);
            float dp = 220 * DeviceHelper.SCREEN_DENSITY;
            chat_bottom_pager.setVisibility(View.VISIBLE);
            new MyAnimatorSetHelper()
                    .refresh()
                    .setDuration(300)
                    .play(ObjectAnimator.ofFloat(chat_layout_bottom, "translationY", dp, 0).setDuration(300)).setTimeInterpolator(new DecelerateInterpolator())
                    .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            // ChatVM is checked for null here because the activity may finish, and
                            // remove ChatVM, before the slide ends.
                            if (index == 2 && ChatVM.get() != null && ChatVM.get().shouldShowEmoBubble()) {
                                HelpBubble _bubble = new HelpBubble(ChatActivity.this, getString(R.string.chat_activity_hold_to_preview), false);
                                _bubble.showByAnchor(ChatVM.get().getEmoBubbleView(), 3000);
                            }
                        }
                    })
                    .start();
        }
        changeSendBtn(false);
    }

    /**
     * Builds the three fixed panel pages and links each check button to one page. Checking a
     * button while another is checked gives alreadyVisible true; for example, album then emotion
     * only switches the page with no slide.
     */
    private void initBottomPager() {
        bottomFragments.clear();
        bottomFragments.add(new ChatBottomRecordFragment());
        bottomFragments.add(new ChatBottomAlbumFragment());
        bottomFragments.add(new ChatBottomEmotionFragment());
        chat_bottom_pager.setAdapter(new PagerAdapter(getSupportFragmentManager(), bottomFragments));
        chat_bottom_pager.setCanFlipping(false);
        // A limit of 3 keeps all three panel fragments alive, so switching panels does not rebuild
        // them.
        chat_bottom_pager.setOffscreenPageLimit(3);
        chat_btn_record.setOnCheckListener(new MultiFunctionImageView.OnMCheckListener() {
            @Override
            public void OnCheck(View v) {
                bottomCheckOn(0, chat_btn_album.isChecked() || chat_btn_emo.isChecked());
                chat_btn_album.setCheckIgnoreAction(false);
                chat_btn_emo.setCheckIgnoreAction(false);
            }

            @Override
            public void OffCheck(View v) {
                bottomCheckOff();
            }
        });
        chat_btn_album.setOnCheckListener(new MultiFunctionImageView.OnMCheckListener() {
            @Override
            public void OnCheck(View v) {
                bottomCheckOn(1, chat_btn_record.isChecked() || chat_btn_emo.isChecked());
                chat_btn_record.setCheckIgnoreAction(false);
                chat_btn_emo.setCheckIgnoreAction(false);
            }

            @Override
            public void OffCheck(View v) {
                bottomCheckOff();
            }
        });
        chat_btn_emo.setOnCheckListener(new MultiFunctionImageView.OnMCheckListener() {
            @Override
            public void OnCheck(View v) {
                bottomCheckOn(2, chat_btn_record.isChecked() || chat_btn_album.isChecked());
                chat_btn_record.setCheckIgnoreAction(false);
                chat_btn_album.setCheckIgnoreAction(false);
            }

            @Override
            public void OffCheck(View v) {
                bottomCheckOff();
            }
        });
    }

    /**
     * Stops voice playback and pauses emotion animation while the screen is hidden, and closes any
     * open panel so the screen returns clean.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        MobclickAgent.onPause(ChatActivity.this);
        closeSubFragment();
        VoiceMessageView.forceEnd();
        emotionPause = true;
        CommonHelper.paused();
    }

    /**
     * Returns the current panel page index, or −1 when called before injection has set the pager.
     */
    public int getBottomCheckIndex() {
        return chat_bottom_pager != null ? chat_bottom_pager.getCurrentItem() : -1;
    }

    /**
     * On each return, checks that the friend still exists and reloads messages into the adapter.
     * It also offers any pending phone-number actions.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        MobclickAgent.onResume(ChatActivity.this);
        MyFacade.setContext(ChatActivity.this);
        // Paired with continueInitApngs in onDestroy: APNG setup elsewhere is paused while this
        // screen is in front.
        MyApngHelper.getInstance().pauseInitApngs();
        CommonHelper.resumed();
        MyFacade.get().sendNotification("PlayerCheckAccount");
        // A UID missing from the friend list means the conversation is gone. The screen closes
        // unless beRemoved already switched it to the removed state.
        boolean hasThisFriend = false;
        for (HumanEntity entity : PeopleAccessor.get().getFriends()) {
            if (entity.getUid().equals(_friendUID)) {
                hasThisFriend = true;
                break;
            }
        }
        if (!hasThisFriend) {
            if(!_beRemoved){
                finish();
            }
        } else {
            emotionPause = false;
            if (baseMessageAdapter != null) {
                baseMessageAdapter.notifyDataSetChanged();
            }
            // Marks everything read and pulls newer messages, then pushes the proxy's current list
            // into the adapter, since messages may have arrived while paused.
            if (_isAdmin) {
                AdminMessageDataProxy messageData = AdminMessageDataProxy.get();
                messageData.readAllMessage();
                messageData.fetchNewerMessages();
                if (baseMessageAdapter != null) {
                    List<AdminMessageHistoryEntity> entities =
                            AdminMessageDataProxy.get().getMessage();
                    baseMessageAdapter.setAdminEntities(entities);
                    baseMessageAdapter.notifyDataSetChanged();
                }
            } else {
                MessageDataProxy messageData = MessageDataProxy.get();
                messageData.readAllMessage(_friendUID);
                messageData.fetchNewerMessages();
                if (baseMessageAdapter != null) {
                    List<MessageHistoryEntity> entities =
                            MessageDataProxy.get().getMessage();
                    baseMessageAdapter.setEntities(entities);
                    baseMessageAdapter.notifyDataSetChanged();
                }
            }
        }
        // Re-initializes the album proxy on every resume so the album panel can show photos taken
        // while away.
        AlbumProxy.get().initial();
        checkPhoneNumberOperation();
        ServerMonitor.get().sendPing();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Branches on the result code, not the request code. Only 1001 is handled: it wraps the
        // returned photoPath as both image and thumbnail and queues it like a text message.
        switch (resultCode) {
            case 1001:
                String photoPath = data.getStringExtra("photoPath");
                AlbumItem item = new AlbumItem();
                item.imagePath = photoPath;
                item.thumbPath = photoPath;
                item.nondestructive = false;
                if (_isAdmin) {
                    AdminMessageDataProxy.get().addPendingMessage(MessageDataProxy.MsgContentType.kPICTURE, item);
                    AdminMessageDataProxy.simpleSendMessages();
                } else {
                    MessageDataProxy proxyMessage = MessageDataProxy.get();
                    proxyMessage.addPendingMessage(MessageDataProxy.MsgContentType.kPICTURE, item);
                    MyFacade.get().sendAsyncNotification("MESSAGE_PENDING");
                }
                break;
        }
    }

    /**
     * Hiding the keyboard also re-evaluates whether the text input or a panel is showing.
     */
    private void hideKeyboard() {
        KeyboardHelper.get(ChatActivity.this).hide(chat_edit_input);
        fixTextViewShowState();
    }

    /**
     * Unchecks all three panel buttons, closes the preview and hides the keyboard, leaving the
     * screen with no panel or keyboard open.
     */
    public void closeSubFragment() {
        chat_btn_emo.setChecked(false);
        chat_btn_album.setChecked(false);
        chat_btn_record.setChecked(false);
        closeEmoPreview();
        hideKeyboard();
    }

    /**
     * Refreshes the list from the proxy chosen by _isAdmin. TOP also clears the adapter's sort map
     * first. Any exception, including a null mode failing at equals, is only logged.
     */
    public void notifyDataChanged(String mode) {
        int scrollAction = 0;
        LogUtil.d("聊天：刷新");
        try {
            if (_isAdmin) {
                if (mode.equals("TOP") && baseMessageAdapter != null) {
                    baseMessageAdapter.clearSortMap();
                }
                AdminMessageDataProxy proxyMessage = AdminMessageDataProxy.get();
                chat_ptr_layout.refreshComplete();
                List<AdminMessageHistoryEntity> entities = proxyMessage.getMessage();
                // The first call builds the adapter with the entity list in the slot that matches
                // the account type. Later calls only swap the list and notify.
                if (baseMessageAdapter == null) {
                    baseMessageAdapter = new MessageListAdapter(null, entities, _root, true);
                    listMessage.setAdapter(baseMessageAdapter);
                } else {
                    baseMessageAdapter.setAdminEntities(entities);
                    baseMessageAdapter.notifyDataSetChanged();
                }
            } else {
                if (mode.equals("TOP") && baseMessageAdapter != null) {
                    baseMessageAdapter.clearSortMap();
                }
                MessageDataProxy proxyMessage = MessageDataProxy.get();
                chat_ptr_layout.refreshComplete();
                List<MessageHistoryEntity> entities = proxyMessage.getMessage();
                if (baseMessageAdapter == null) {
                    baseMessageAdapter = new MessageListAdapter(entities, null, _root, false);
                    listMessage.setAdapter(baseMessageAdapter);
                } else {
                    baseMessageAdapter.setEntities(entities);
                    baseMessageAdapter.notifyDataSetChanged();
                }
            }
            // Maps the mode to a scroll action: TOP → 0 scrolls to the first row, ADD → 1 jumps to
            // the end, REFRESH → 2 and unknown modes → −1 keep the current position.
            switch (mode) {
                case "TOP": {
                    scrollAction = 0;
                    break;
                }
                case "ADD": {
                    scrollAction = 1;
                    break;
                }
                case "REFRESH": {
                    scrollAction = 2;
                    break;
                }
                default: {
                    scrollAction = -1;
                    break;
                }
            }
            switch (scrollAction) {
                case 0: {
                    listMessage.smoothScrollToPosition(0);
                    break;
                }
                case 1: {
                    // Uses the list's getBottom() value as the row position for setSelection.
                    listMessage.setSelection(listMessage.getBottom());
                    break;
                }
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            LogUtil.i("ChatFragment notifyCountryCode Exception" + e);
        }
    }

    public void showCanNotSendToAdmin(View view) {
        showCanNotSendTips(view);
    }

    @ViewInject(R.id.chat_speaker_icon)
    private ImageView speakerIcon;
    @ViewInject(R.id.chat_speaker_tip)
    private TextView speakerTip;
    @ViewInject(R.id.chat_speaker_layout)
    private View speakerLayout;
    @ViewInject(R.id.chat_speaker_icon_top)
    private ImageView speakerIconTop;

    /**
     * Updates the speaker icons and tip text for the current mode and slides the tip in if it is
     * hidden. It hides again 3 s after the latest call.
     */
    public void showSpeakerTips() {
        if (SoundPlayer.get().isSpeakerOn()) {
            speakerIconTop.setVisibility(View.GONE);
            speakerIcon.setImageResource(R.drawable.ic_chat_speaker_on);
            speakerTip.setText(R.string.chat_activity_speaker_mode_tips_on);
        } else {
            speakerIconTop.setVisibility(View.VISIBLE);
            speakerIcon.setImageResource(R.drawable.ic_chat_speaker_off);
            speakerTip.setText(R.string.chat_activity_speaker_mode_tips_off);
        }
        if (speakerLayout.getVisibility() != View.VISIBLE) {
            speakerLayout.setVisibility(View.VISIBLE);
            new MyAnimatorSetHelper()
                    .refresh().setDuration(300)
                    .play(ObjectAnimator.ofFloat(speakerLayout, "translationY",
                            -speakerLayout.getHeight(),
                            0))
                    .start();
        }
        // The timestamp tag is a token: only the runnable from the latest call hides the tip.
        // Example: calls at 0 ms and 1000 ms; at 3000 ms the tag is 1000, so the first runnable
        // does nothing and the tip hides at 4000 ms.
        final long time = System.currentTimeMillis();
        speakerLayout.setTag(time);
        ThreadHelper.runDelay(3000, new Runnable() {
            @Override
            public void run() {
                // speakerTip's tag marks that a hide is in progress, so a second hide cannot start
                // while one is still animating.
                if (time == (long) speakerLayout.getTag() &&
                        (speakerTip.getTag() == null || !(boolean) speakerTip.getTag())) {
                    speakerTip.setTag(true);
                    new MyAnimatorSetHelper()
                            .refresh().setDuration(300)
                            .play(ObjectAnimator.ofFloat(speakerLayout, "translationY",
                                    -speakerLayout.getHeight()))
                            .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                                @Override
                                public void onAnimationEnd() {
                                    speakerLayout.setVisibility(View.INVISIBLE);
                                    speakerTip.setTag(false);
                                }
                            })
                            .start();
                }
            }
        });
    }

    @Event(R.id.chat_speaker_exit)
    private void onTapSpeakerExit(View v) {
        StatAccessor.get().incrementSendCount("stat_send_voice");
        StatUtils.friendMessage();
        // Writing a new timestamp cancels any pending delayed hide from showSpeakerTips, because
        // its token no longer matches.
        if (speakerTip.getTag() == null || !(boolean) speakerTip.getTag()) {
            speakerTip.setTag(true);
            speakerLayout.setTag(System.currentTimeMillis());
            new MyAnimatorSetHelper()
                    .refresh().setDuration(300)
                    .play(ObjectAnimator.ofFloat(speakerLayout, "translationY",
                            -speakerLayout.getHeight()))
                    .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            speakerLayout.setVisibility(View.INVISIBLE);
                            speakerTip.setTag(false);
                        }
                    })
                    .start();
        }
    }

    /**
     * Static and shared across instances: the latest created screen's list and views drive the
     * single animation thread.
     */
    private static ListView emotionListView;
    /**
     * Maps list positions to views holding APNG drawables, with −1 for the preview. The thread
     * only animates positions in the visible range.
     */
    public static HashMap<Integer, View> emotionViews = new HashMap<>();
    /**
     * Set by scroll state, touch, onPause and onResume. While true, the thread sleeps without
     * stepping any frames.
     */
    public static boolean emotionPause = false;

    private static Thread emotionThread;
    private static boolean emotionThreadRunning = false;

    /**
     * Points the shared state at this screen and starts the thread unless one is already running,
     * which reuses an existing thread.
     */
    private void initEmotionThread() {
        emotionListView = listMessage;
        emotionViews.clear();
        if (emotionThread == null || !emotionThreadRunning) {
            emotionThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    emotionThreadRunning = true;
                    while (emotionThreadRunning) {
                        try {
                            // The preview has priority: while it exists and no voice message is
                            // actively playing, only the preview is stepped, every 40 ms.
                            if (emotionViews.get(-1) != null && !emotionPause && (!VoiceMessageView.voicePlaying || VoiceMessageView.voicePausing)) {
                                ThreadHelper.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        ApngDrawable apngDrawable = ApngDrawable.getFromView(emotionViews.get(-1));
                                        if (apngDrawable != null && apngDrawable.isPrepared) {
                                            apngDrawable.run();
                                        }
                                    }
                                });
                                Thread.sleep(40);
                                continue;
                            }
                            // Paused, or a voice message playing unpaused, polls again every 25 ms
                            // without touching any drawable.
                            if (emotionPause || (VoiceMessageView.voicePlaying && !VoiceMessageView.voicePausing)) {
                                Thread.sleep(25);
                                continue;
                            }
                            int count = 0;
                            // Steps each prepared drawable in the visible rows on the runner given
                            // to ThreadHelper.run, counting how many were stepped.
                            for (int i = emotionListView.getFirstVisiblePosition(); i <= emotionListView.getLastVisiblePosition(); i++) {
                                if (emotionViews.containsKey(i)) {
                                    final ApngDrawable apngDrawable = ApngDrawable.getFromView(emotionViews.get(i));
                                    if (apngDrawable != null && apngDrawable.isPrepared) {
                                        count++;
                                        ThreadHelper.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                apngDrawable.run();
                                            }
                                        });
                                    }
                                }
                            }
                            // The wait grows with the workload: no drawables gives 37 ms, and 4
                            // gives 4 × 3 + 37 = 49 ms.
                            Thread.sleep(count * 3 + 37);
                        } catch (InterruptedException e) {
                            // An interrupt is the only way the loop ends. It clears the flag so a
                            // later initEmotionThread starts a new thread.
                            emotionThreadRunning = false;
                            LogUtil.e("VoiceMessageView Thread ERROR");
                        }
                    }
                }
            });
            emotionThread.start();
        }
    }

    /**
     * Releases the map and snapshot helper, restores APNG setup, hides the tip bubble and drops
     * the emotion views so the thread stops stepping this screen's drawables.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        MapSnapshotHelper.remove();
        MyApngHelper.getInstance().continueInitApngs();

        if (_bubble != null) {
            _bubble.hideImmediately();
        }
        emotionViews.clear();
        if (baseMessageAdapter != null) {
            baseMessageAdapter.clearPhotoCache();
        }
    }

    /**
     * Removes the ChatVM registered in onCreate whenever the screen closes, whether by back, by
     * onResume or by the system.
     */
    @Override
    public void finish() {
        super.finish();
        ChatVM.remove();
    }

    /**
     * Hides any existing tip before showing a new one, so rapid taps on different buttons never
     * stack bubbles.
     */
    private void showCanNotSendTips(View view) {
        if (_bubble != null) {
            _bubble.hideImmediately();
        }
        _bubble = new HelpBubble(ChatActivity.this, getString(R.string.chat_activity_admin_can_only_receive_tips), false);
        _bubble.showByAnchor(view, 3000);
    }

    /**
     * Hides the tip bubble if it exists. bottomCheckOn and bottomCheckOff call this before
     * changing the panel.
     */
    public void hideCanNotSendTips() {
        if (_bubble != null) {
            _bubble.setVisibility(View.GONE);
            _bubble.hide();
        }
    }

    /**
     * Applies only when the UID matches this conversation. It then shows the removed layer, tells
     * the adapter, dims yo and disables the call buttons.
     */
    public void beRemoved(String uid) {
        if(uid==null||!uid.equals(_friendUID)){
            return;
        }
        // Setting this first keeps onResume from closing the screen once the friend disappears
        // from the friend list.
        _beRemoved=true;
        _beRemovedLayout.setVisibility(View.VISIBLE);
        if(baseMessageAdapter!=null){
            baseMessageAdapter.beRemoved();
        }

        //disable function buttons
        _yoBtn.setAlpha(0.3f);
        _videoBtn.setEnabled(false);
        _audioBtn.setEnabled(false);
    }

    /**
     * Shows a call / message / add-contact sheet for a number left in ChatVM, then clears it so
     * the sheet appears once per number.
     */
    private void checkPhoneNumberOperation() {
        if (ChatVM.get() == null || ChatVM.get().getOperationPhoneNumber() == null) {
            return;
        }
        final String number = ChatVM.get().getOperationPhoneNumber();
        final SheetAction action = new SheetAction(ChatActivity.this);
        action.setTitle(String.format(getString(R.string.phone_title), number));
        action.addButton(getString(R.string.phone_call), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("tel:" + number);
                Intent it = new Intent(Intent.ACTION_CALL, uri);
                // Without CALL_PHONE the sheet falls back to ACTION_DIAL, which only opens the
                // dialer with the number filled in and needs no permission.
                if (ActivityCompat.checkSelfPermission(ChatActivity.this,
                        Manifest.permission.CALL_PHONE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                    startActivity(dialIntent);
                    action.dismiss();
                    return;
                }
                startActivity(it);
                action.dismiss();
            }
        });
        action.addButton(getString(R.string.phone_message), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
                // Checks that some app handles smsto: before starting it. Otherwise a dialog is
                // shown instead.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(smsIntent, 0);
                if (resInfoList != null && resInfoList.size() > 0) {
                    startActivity(smsIntent);
                } else {
                    ShareUtil.showNoAppDialog(ChatActivity.this, getString(R.string.app_name_message));
                }
                action.dismiss();
            }
        });
        action.addButton(getString(R.string.phone_add_contact), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddContactSheet(number);
                action.dismiss();
            }
        });
        action.show();
        // Cleared right after showing, so later resumes do not reopen the sheet.
        ChatVM.get().setOperationPhoneNumber(null);
    }

    /**
     * Second-level sheet: either insert a new contact with the number, or open the add-or-edit
     * picker to attach it as a work phone to an existing contact.
     */
    private void showAddContactSheet(final String number) {
        final SheetAction action = new SheetAction(ChatActivity.this);
        action.setTitle(String.format(getString(R.string.phone_title), number));
        action.addButton(getString(R.string.phone_add_contact_new), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                startActivity(intent);
                action.dismiss();
            }
        });
        action.addButton(getString(R.string.phone_add_contact_old), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType("vnd.android.cursor.item/person");
                intent.setType("vnd.android.cursor.item/contact");
                intent.setType("vnd.android.cursor.item/raw_contact");
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                startActivity(intent);
                action.dismiss();
            }
        });
        action.show();
    }
}
