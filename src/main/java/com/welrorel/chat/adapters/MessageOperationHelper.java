/*
 * Builds and manages the pop-up menu for long-pressed chat messages. The listener from
 * getMessageLongClickListener finds the pressed entity and inflates the menu layout. It places one
 * sub-menu by content type, wires that sub-menu's buttons and adds the layout to the root.
 * closeOperationLayout removes the layout and clears _messageOperationLayout, which lets the next
 * menu open. Deletion goes through the admin or regular message proxy, chosen by isAdmin at
 * construction, and reloads the adapter's list from that proxy.
 */
package com.welrorel.chat.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.chat.model.MessageDataProxy.MsgContentType;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.host.R;
import com.welrorel.session.sound.SoundPlayer;
import com.melnedor.DeviceHelper;

import in.srain.cube.util.LocalDisplay;

/**
 * The long-press menu of the chat list (delete, copy for text, speaker mode for voice), laid over
 * the chat root next to the pressed message, as AdminMessageListAdapter does for the admin list.
 * Only one menu is open at a time.
 */
public class MessageOperationHelper {

    private final MessageListAdapter _adapter;
    private final boolean _isAdmin;
    private final RelativeLayout _root;
    private final RelativeLayout _chatTop;
    /**
     * Non-null exactly while a menu is shown; long presses are ignored while it is set.
     */
    private View _messageOperationLayout;

    public MessageOperationHelper(MessageListAdapter adapter, boolean isAdmin, RelativeLayout root, RelativeLayout chatTop) {
        _adapter = adapter;
        _isAdmin = isAdmin;
        _root = root;
        _chatTop = chatTop;
    }

    public void closeOperationLayout() {
        if (_messageOperationLayout != null) {
            // Calling this with no menu open does nothing.
            _root.removeView(_messageOperationLayout);
            _messageOperationLayout = null;
        }
    }

    /** The entity is the tag of the pressed view or of its nearest tagged ancestor. */
    private static Object findEntity(View view) {
        Object tag = view.getTag();
        ViewParent parent = view.getParent();
        // Climbs while the tag is not a message entity and the parent is still a View. It stops at
        // the first entity tag, or when the chain leaves the view tree, and returns the last tag
        // seen, possibly null.
        while (!(tag instanceof MessageHistoryEntity || tag instanceof AdminMessageHistoryEntity) && parent instanceof View) {
            tag = ((View) parent).getTag();
            parent = parent.getParent();
        }
        return tag;
    }

    private void delete(Object entity) {
        // isAdmin chooses both the proxy and the cast, so the entity must be of the matching type.
        if (_isAdmin) {
            AdminMessageDataProxy proxy = AdminMessageDataProxy.get();
            proxy.delMsg((AdminMessageHistoryEntity) entity);
            // The adapter's list is reloaded from the proxy rather than edited in place.
            _adapter.setAdminEntities(proxy.getMessage());
        } else {
            MessageDataProxy proxy = MessageDataProxy.get();
            proxy.delMsg((MessageHistoryEntity) entity);
            _adapter.setEntities(proxy.getMessage());
        }
        _adapter.notifyDataSetChanged();
        closeOperationLayout();
    }

    private static String textOf(Object entity) {
        // Any entity that is not admin is cast to MessageHistoryEntity.
        return entity instanceof AdminMessageHistoryEntity ? ((AdminMessageHistoryEntity) entity).getMessage()
                : ((MessageHistoryEntity) entity).getMessage();
    }

    /** Shows the menu above the view, or below it when the view is in the top quarter. */
    private void place(final View menu, final View view, final boolean below, final boolean clampRight) {
        // The menu's size is known only after layout, so positioning is posted and the menu stays
        // invisible until then.
        menu.setVisibility(View.INVISIBLE);
        menu.post(new Runnable() {
            @Override
            public void run() {
                // Y is relative to _chatTop. Example: view at 600, chatTop at 100, menu height 80
                // gives 420 above; with view height 120 it gives 620 below.
                float top = CommonUtils.getRealY(view) - CommonUtils.getRealY(_chatTop);
                menu.setY(below ? top + view.getHeight() : top - menu.getHeight());
                // Centres the menu on the view. Example: a 1080 screen, menu width 300 and 5dp of
                // 15 px clamp x to at most 765.
                float x = CommonUtils.getRealX(view) - menu.getWidth() / 2.0f + view.getWidth() / 2.0f;
                if (clampRight && x + menu.getWidth() + LocalDisplay.dp2px(5) > DeviceHelper.SCREEN_WIDTH_PIXELS) {
                    x = DeviceHelper.SCREEN_WIDTH_PIXELS - menu.getWidth() - LocalDisplay.dp2px(5);
                }
                menu.setX(x);
                menu.setVisibility(View.VISIBLE);
            }
        });
    }

    public OnLongClickListener getMessageLongClickListener(final ViewGroup parent, final MsgContentType type) {
        return new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                if (_messageOperationLayout != null) {
                    // Returning true consumes the long press even when it is ignored.
                    return true;
                }
                final Object entity = findEntity(view);
                if (entity == null) {
                    return true;
                }
                Context context = view.getContext();
                // Inflated with the parent only for layout parameters and not attached; it is
                // added to _root at the end.
                _messageOperationLayout = LayoutInflater.from(context).inflate(R.layout.message_operation, parent, false);
                // Example: screen height 1920 puts the threshold at 480 px.
                boolean below = CommonUtils.getRealY(view) < DeviceHelper.SCREEN_HEIGHT_PIXELS / 4.0f;

                if (type == MsgContentType.kVOICE) {
                    // The voice menu always sits above the view, clamped on the right; below is
                    // not used.
                    place(_messageOperationLayout.findViewById(R.id.voice_message_operation_layout), view, false, true);
                    _messageOperationLayout.findViewById(R.id.voice_message_operation_delete).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delete(entity);
                        }
                    });
                    TextView mode = (TextView) _messageOperationLayout.findViewById(R.id.voice_message_operation_mode);
                    // The label offers the opposite of the current speaker state.
                    mode.setText(SoundPlayer.get().isSpeakerOn() ? R.string.chat_activity_speaker_off : R.string.chat_activity_speaker_on);
                    mode.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (SoundPlayer.get().isSpeakerOn()) {
                                SoundPlayer.get().closeSpeaker();
                            } else {
                                SoundPlayer.get().openSpeaker();
                            }
                            MyFacade.get().sendUINotification("UiSHOW_SPEAKER_TIPS");
                            closeOperationLayout();
                        }
                    });
                } else if (type == MsgContentType.kTEXT) {
                    // Text has separate up and down layouts, each with its own copy and delete
                    // ids.
                    place(_messageOperationLayout.findViewById(below ? R.id.message_operation_layout_dc_down : R.id.message_operation_layout_dc), view, below, false);
                    _messageOperationLayout.findViewById(below ? R.id.message_operation_delete_down : R.id.message_operation_delete).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delete(entity);
                        }
                    });
                    _messageOperationLayout.findViewById(below ? R.id.message_operation_copy_down : R.id.message_operation_copy).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ClipboardManager cm = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies only the message text of the entity.
                            cm.setPrimaryClip(ClipData.newPlainText("COPY", textOf(entity)));
                            closeOperationLayout();
                        }
                    });
                } else {
                    // For other types, the whole delete sub-menu acts as the button.
                    View menu = _messageOperationLayout.findViewById(below ? R.id.message_operation_layout_delete_down : R.id.message_operation_layout_delete);
                    place(menu, view, below, false);
                    menu.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            delete(entity);
                        }
                    });
                }
                // Taps on the layout itself, outside the wired buttons, dismiss the menu.
                _messageOperationLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeOperationLayout();
                    }
                });
                _root.addView(_messageOperationLayout);
                return true;
            }
        };
    }
}
