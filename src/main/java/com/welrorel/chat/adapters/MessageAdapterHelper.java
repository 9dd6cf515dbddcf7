/*
 * Binds chat history rows, ordinary or admin, to reusable list item views. getView reuses a
 * recycled row or builds one through initViewHolder. initViewHolder picks a layout by special
 * type, owner type and content type, and stores that layout's child views in a ViewHolder.
 * initView then fills them: text, images, listeners, send status and avatar. The isAdmin flag
 * fixed at construction decides which entity class initView casts each row to, so it must match
 * the entities passed in. Two caches persist between binds: a static map of decoded bubble
 * thumbnails keyed by file path, shared by all instances, and one friend avatar bitmap held per
 * instance.
 */
package com.welrorel.chat.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.welrorel.chat.ChatActivity;
import com.welrorel.chat.VoiceMessageView;
import com.welrorel.chat.locationSend.MapReceivedActivity;
import com.welrorel.chat.locationSend.MapSnapshotHelper;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.chat.model.HtmlTagHandler;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.chat.model.MessageDataProxy.MsgContentType;
import com.welrorel.chat.model.MessageDataProxy.MsgOwnType;
import com.welrorel.chat.model.MessageDataProxy.MsgSpecialType;
import com.welrorel.chat.model.MessageDataProxy.RTCType;
import com.welrorel.chat.model.MessageDataProxy.SendFlags;
import com.welrorel.chat.model.YoFontProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.home.activities.FriendDetailActivity;
import com.welrorel.home.activities.PlayTutorialActivity;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.MyBubblePhotoView;
import com.welrorel.ui.MyMapView;
import com.welrorel.ui.MyTypingView;
import com.welrorel.ui.SheetAction;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

//样式控制  对 ViewHolder支持   包括时间显示与隐藏,yo样式等

public class MessageAdapterHelper {
    /**
     * Phone number shapes for Linkify in text messages; the alternatives are tried left to right.
     * "+86 13800000000" matches the first (optional plus with 1–6 digits, up to two spaces, then
     * 7–18 digits). "010-1234-5678" fails the second and third, which need 4–7 leading digits, but
     * matches the sixth (3–7 digits, dash, 3–7, dash, 3–7). Space-separated groups such as "0755
     * 1234 5678" match the fourth.
     */
    private static final String PHONE_NUMBER_PATTERN = "(\\+\\d{1,6}\\s{0,2}){0,1}\\d{7,18}|" +
            "\\d{4,7}\\-\\d{3,8}\\-\\d{3,8}|" +
            "\\d{4,7}\\-\\d{3,16}|" +
            "\\d{4,7}\\s{1,2}\\d{3,8}\\s{1,2}\\d{3,8}|" +
            "\\d{4,7}\\s{1,2}\\d{3,16}|" +
            "(\\+\\d{1,6}\\s{0,2}){0,1}\\d{3,7}\\-\\d{3,7}\\-\\d{3,7}|" +
            "(\\+\\d{1,6}\\s{0,2}){0,1}\\d{3,7}\\-\\d{6,18}";
    /**
     * Friend display name inserted into the "removed" notice and the intimacy warning text; it is
     * never changed after construction.
     */
    private String friendName;
    /**
     * Chooses the admin branch everywhere in initView: entities are cast to
     * AdminMessageHistoryEntity, text is parsed as HTML, reply tips are shown, and admin avatars
     * and preview setters are used. A mismatch between this flag and the entity type passed in
     * fails with a ClassCastException.
     */
    private boolean isAdmin = false;

    /**
     * One helper serves one conversation, so both values stay fixed for every row it binds.
     */
    public MessageAdapterHelper(boolean isAdmin, String friendName) {
        this.isAdmin = isAdmin;
        this.friendName = friendName;
    }

    /**
     * Cache of the child views of one inflated row, stored as the row's tag so recycled rows skip
     * findViewById. Each layout fills only its own fields and leaves the rest null. initView
     * null-checks only time, replyTips, failure/progressBar and photo; the content fields are used
     * directly, so a holder must have been built for the same content type it is bound with.
     */
    public static class ViewHolder {
        public View view;
        public MyBubblePhotoView contentLayout;  // 泡泡图
        public ImageView contentApng;
        public TextView contentText;
        /**
         * Shown while an own message is in the kSENDING state; exists only in the layouts for own
         * messages.
         */
        public View progressBar;
        /**
         * Retry icon for own messages; initView re-tags it with the current entity on every bind,
         * and its click handler reads that tag.
         */
        public ImageView failure;
        /**
         * Timestamp label; visible only when the entity asks for it and the message is either
         * remote or sent successfully.
         */
        public TextView time;
        public TextView beRemoved;
        /**
         * Voice playback widget; initView hands it the bubble, play, stop and duration views
         * before giving it the entity.
         */
        public VoiceMessageView vmv_line;
        public ImageView vmv_play;
        public ImageView vmv_stop;
        public TextView vmv_time;
        /**
         * The two call icons mark video or audio call records: exactly one is visible for kVIDEO
         * and kAUDIO, and both are hidden for kTEXT, because those three types share one layout.
         */
        public ImageView call_video;
        public ImageView call_audio;
        /**
         * Only consulted for own messages in admin chats, where the entity's display flag toggles
         * it.
         */
        public TextView replyTips;

        /**
         * Sender avatar on remote rows; tapping it leads to the friend detail screen.
         */
        public ImageView photo;
        /**
         * Preview large
         */
        public MyBubblePhotoView contentImage;
        /**
         * 输入中界面动画图
         */
        public MyTypingView typingView;

        /**
         * Shows a stored snapshot image of the shared location, or nothing while the snapshot file
         * is missing.
         */
        public MyMapView mapView;

        public TextView locationTitle;
        public TextView locationAddress;
        /**
         * Marker overlay shown once the snapshot is available; swapped with locationProgress.
         */
        public View locationTarget;
        /**
         * Spinner shown while the map snapshot file does not yet exist.
         */
        public View locationProgress;
    }

    //初始化某一条消息类型的界面
    private void initViewHolder(ViewHolder holder, View view, ViewGroup viewGroup,
                                MsgSpecialType msgSpecialType, MsgOwnType msgOwnType, MsgContentType msgContentType) {
        // The inflater comes from the application-wide context held by MyFacade, not from the
        // list's own context.
        LayoutInflater li = (LayoutInflater) MyFacade.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Layouts are chosen by special type first, then owner, then content. Combinations without
        // a case, such as an own kTYPING or kTUTORIAL, leave the view variable as passed in;
        // getView passes null, so holder.view stays null for them.
        switch (msgSpecialType) {
            case NORMAL: {
                switch (msgOwnType) {
                    case kME: {
                        switch (msgContentType) {
                            case kYO: {
                                // attachToRoot is false, so the parent only supplies layout
                                // params; the list itself attaches the returned row.
                                view = li.inflate(R.layout.chat_msg_local_yo, viewGroup, false);

                                holder.contentText = (TextView) view.findViewById(R.id.chat_msg_local_yo_content);
                                holder.progressBar = view.findViewById(R.id.chat_msg_local_yo_progress);
                                holder.failure = (ImageView) view.findViewById(R.id.chat_msg_local_yo_failure);
                                holder.time = (TextView) view.findViewById(R.id.chat_msg_local_yo_time);
                            }
                            break;
                            // Video and audio call records reuse the plain text bubble; initView
                            // tells them apart by toggling call_video and call_audio.
                            case kVIDEO:
                            case kAUDIO:
                            case kTEXT: {
                                view = li.inflate(R.layout.chat_msg_local_text, viewGroup, false);

                                holder.contentLayout = (MyBubblePhotoView) view.findViewById(R.id.chat_msg_local_text_content_layout);
                                holder.contentText = (TextView) view.findViewById(R.id.chat_msg_local_text_content);
                                holder.progressBar = view.findViewById(R.id.chat_msg_local_text_progress);
                                holder.failure = (ImageView) view.findViewById(R.id.chat_msg_local_text_failure);
                                holder.time = (TextView) view.findViewById(R.id.chat_msg_local_text_time);
                                // Own rows look up progressBar and failure, which the send-status
                                // block in initView needs; remote layouts look up photo instead.
                                holder.call_video = (ImageView) view.findViewById(R.id.chat_msg_local_icon_video);
                                holder.call_audio = (ImageView) view.findViewById(R.id.chat_msg_local_icon_audio);
                                holder.replyTips = (TextView) view.findViewById(R.id.admin_reply_tips);
                            }
                            break;
                            case kPICTURE: {
                                view = li.inflate(R.layout.chat_msg_local_picture, viewGroup, false);

                                holder.contentImage = (MyBubblePhotoView) view.findViewById(R.id.chat_msg_local_picture_content);
                                holder.progressBar = view.findViewById(R.id.chat_msg_local_picture_progress);
                                holder.failure = (ImageView) view.findViewById(R.id.chat_msg_local_picture_failure);
                                holder.time = (TextView) view.findViewById(R.id.chat_msg_local_picture_time);
                                holder.replyTips = (TextView) view.findViewById(R.id.admin_reply_tips);
                            }
                            break;
                            case kEMOTION: {
                                view = li.inflate(R.layout.chat_msg_local_emo, viewGroup, false);

                                holder.contentApng = (ImageView) view.findViewById(R.id.chat_msg_local_emo_content);
                                holder.progressBar = view.findViewById(R.id.chat_msg_local_emo_progress);
                                holder.failure = (ImageView) view.findViewById(R.id.chat_msg_local_emo_failure);
                                holder.time = (TextView) view.findViewById(R.id.chat_msg_local_emo_time);
                            }
                            break;
                            case kVOICE:  // 语音
                            {
                                view = li.inflate(R.layout.chat_msg_local_voice, viewGroup, false);

                                holder.contentLayout = (MyBubblePhotoView) view.findViewById(R.id.chat_msg_local_voice_content_layout);
                                holder.vmv_line = (VoiceMessageView) view.findViewById(R.id.chat_msg_local_voice_msg_line);
                                holder.progressBar = view.findViewById(R.id.chat_msg_local_voice_msg_progress);
                                holder.vmv_play = (ImageView) view.findViewById(R.id.chat_msg_local_voice_msg_play);
                                holder.vmv_stop = (ImageView) view.findViewById(R.id.chat_msg_local_voice_msg_stop);
                                holder.vmv_time = (TextView) view.findViewById(R.id.chat_msg_local_voice_msg_time);
                                holder.time = (TextView) view.findViewById(R.id.chat_msg_local_voice_time);
                                holder.failure = (ImageView) view.findViewById(R.id.chat_msg_local_voice_failure);
                                holder.replyTips = (TextView) view.findViewById(R.id.admin_reply_tips);
                            }
                            break;
                            case kLOCATION: {
                                view = li.inflate(R.layout.chat_msg_local_location, viewGroup, false);

                                // Besides the map and address views, the location row fills the
                                // same time, progress and failure slots as the other own layouts,
                                // so the shared status logic in initView works for it too.
                                holder.mapView = (MyMapView) view.findViewById(R.id.chat_msg_local_location_content);
                                holder.locationTitle = (TextView) view.findViewById(R.id.chat_local_location_title);
                                holder.locationAddress = (TextView) view.findViewById(R.id.chat_local_location_address);
                                holder.locationTarget = view.findViewById(R.id.chat_local_location_target);
                                holder.locationProgress = view.findViewById(R.id.chat_local_location_progress);
                                holder.time = (TextView) view.findViewById(R.id.chat_msg_local_location_time);
                                holder.progressBar = view.findViewById(R.id.chat_msg_local_location_progress);
                                holder.failure = (ImageView) view.findViewById(R.id.chat_msg_local_location_failure);
                                holder.time = (TextView) view.findViewById(R.id.chat_msg_local_location_time);
                                holder.replyTips = (TextView) view.findViewById(R.id.admin_reply_tips);
                            }
                            break;
                        }
                    }
                    break;
                    // Remote layouts never set failure or progressBar, so the send-status block in
                    // initView skips them through its null check.
                    case kTARGET: {
                        switch (msgContentType) {
                            case kYO: {
                                view = li.inflate(R.layout.chat_msg_remote_yo, viewGroup, false);

                                holder.contentText = (TextView) view.findViewById(R.id.chat_remote_yo_content);
                                holder.photo = (ImageView) view.findViewById(R.id.chat_remote_yo_photo);
                                holder.time = (TextView) view.findViewById(R.id.chat_remote_yo_time);
                            }
                            break;
                            case kVIDEO:
                            case kAUDIO:
                            case kTEXT: {
                                view = li.inflate(R.layout.chat_msg_remote_text, viewGroup, false);

                                // This id and the typing layout below come from the separate
                                // com.welrorel.ui resource package, not the host R.
                                holder.contentLayout = (MyBubblePhotoView) view.findViewById(com.welrorel.ui.R.id.chat_remote_text_content_layout);
                                holder.contentText = (TextView) view.findViewById(R.id.chat_remote_text_content);
                                holder.photo = (ImageView) view.findViewById(R.id.chat_remote_text_photo);
                                holder.time = (TextView) view.findViewById(R.id.chat_remote_text_time);
                                holder.call_video = (ImageView) view.findViewById(R.id.chat_msg_remote_icon_video);
                                holder.call_audio = (ImageView) view.findViewById(R.id.chat_msg_remote_icon_audio);
                            }
                            break;
                            case kPICTURE: {
                                view = li.inflate(R.layout.chat_msg_remote_picture, viewGroup, false);

                                holder.contentImage = (MyBubblePhotoView) view.findViewById(R.id.chat_remote_picture_content);
                                holder.photo = (ImageView) view.findViewById(R.id.chat_remote_picture_photo);
                                holder.time = (TextView) view.findViewById(R.id.chat_remote_location_time);
                            }
                            break;
                            case kEMOTION: {
                                view = li.inflate(R.layout.chat_msg_remote_emo, viewGroup, false);

                                holder.contentApng = (ImageView) view.findViewById(R.id.chat_remote_emo_content);
                                holder.photo = (ImageView) view.findViewById(R.id.chat_remote_emo_photo);
                                holder.time = (TextView) view.findViewById(R.id.chat_remote_emo_time);
                            }
                            break;
                            case kVOICE:  // 语音
                            {
                                view = li.inflate(R.layout.chat_msg_remote_voice, viewGroup, false);

                                holder.contentLayout = (MyBubblePhotoView) view.findViewById(R.id.chat_remote_voice_content_layout);
                                holder.vmv_line = (VoiceMessageView) view.findViewById(R.id.chat_msg_remote_voice_msg_line);
                                holder.vmv_play = (ImageView) view.findViewById(R.id.chat_msg_remote_voice_msg_play);
                                holder.vmv_stop = (ImageView) view.findViewById(R.id.chat_msg_remote_voice_msg_stop);
                                holder.vmv_time = (TextView) view.findViewById(R.id.chat_msg_remote_voice_msg_time);
                                holder.time = (TextView) view.findViewById(R.id.chat_msg_remote_voice_time);
                                holder.photo = (CircleImageView) view.findViewById(R.id.chat_remote_voice_photo);
                            }
                            break;
                            case kLOCATION: {
                                view = li.inflate(R.layout.chat_msg_remote_location, viewGroup, false);

                                holder.mapView = (MyMapView) view.findViewById(R.id.chat_remote_location_content);
                                holder.photo = (ImageView) view.findViewById(R.id.chat_remote_location_photo);
                                holder.time = (TextView) view.findViewById(R.id.chat_remote_location_time);
                                holder.locationTitle = (TextView) view.findViewById(R.id.chat_remote_location_title);
                                holder.locationAddress = (TextView) view.findViewById(R.id.chat_remote_location_address);
                                holder.locationTarget = view.findViewById(R.id.chat_remote_location_target);
                                holder.locationProgress = view.findViewById(R.id.chat_remote_location_progress);
                            }
                            break;
                            // The typing indicator exists only on the remote side; initView starts
                            // its animation for remote kTYPING rows.
                            case kTYPING: {
                                view = li.inflate(com.welrorel.ui.R.layout.chat_msg_remote_typing, viewGroup, false);

                                holder.photo = (ImageView) view.findViewById(com.welrorel.ui.R.id.chat_remote_typing_photo);
                                holder.typingView = (MyTypingView) view.findViewById(com.welrorel.ui.R.id.typing_layout);
                            }
                            break;
                            // Tutorial prompts are remote-side only; tapping the bubble opens the
                            // tutorial screen.
                            case kTUTORIAL: {
                                view = li.inflate(R.layout.chat_msg_admin_how_to_play, viewGroup, false);

                                holder.contentLayout = (MyBubblePhotoView) view.findViewById(R.id.chat_admin_how_to_play_content_layout);
                                holder.time = (TextView) view.findViewById(R.id.chat_admin_how_to_play_time);
                                holder.photo = (ImageView) view.findViewById(R.id.chat_admin_how_to_play_photo_admin);
                            }
                            break;
                        }
                    }
                    break;
                    // A removed-from-friends notice uses one layout whatever the content type;
                    // only its text view is cached.
                    case sBE_REMOVED: {
                        view = li.inflate(R.layout.chat_msg_be_removed, viewGroup, false);

                        holder.beRemoved = (TextView) view.findViewById(R.id.be_removed_tv);
                    }
                    break;
                }
            }
            break;
            // The intimacy warning ignores owner and content type entirely and uses a single text
            // layout.
            case INTIMACY_DANGER: {
                view = li.inflate(R.layout.chat_msg_intimacy_danger, viewGroup, false);

                holder.contentText = (TextView) view.findViewById(R.id.msg_intimacy_danger_content);
            }
            break;
        }
        // Assigned after the switch so every branch, including the unmatched ones, hands its
        // result back to the caller through the holder.
        holder.view = view;
    }

    /**
     * Converts the stored integers to enums: special and owner types by ordinal, content type
     * through getType. For example, an own value of 1 selects the second declared MsgOwnType
     * constant. An out-of-range ordinal throws ArrayIndexOutOfBoundsException.
     */
    public ViewHolder initViewHolder(View view, ViewGroup viewGroup, MessageHistoryEntity item) {
        ViewHolder holder = new ViewHolder();

        MsgSpecialType msgSpecialType = MsgSpecialType.values()[item.getSpecialType()];
        MsgOwnType msgOwnType = MsgOwnType.values()[item.getOwn()];
        MsgContentType msgContentType = MsgContentType.getType(item.getType());

        initViewHolder(holder, view, viewGroup, msgSpecialType, msgOwnType, msgContentType);
        return holder;
    }

    /**
     * Admin entities have no special type, so they always take the NORMAL branch; owner and
     * content type are derived the same way as for ordinary entities.
     */
    public ViewHolder initViewHolder(View view, ViewGroup viewGroup, AdminMessageHistoryEntity item) {
        ViewHolder holder = new ViewHolder();

        MsgSpecialType msgSpecialType = MsgSpecialType.NORMAL;
        MsgOwnType msgOwnType = MsgOwnType.values()[item.getOwn()];
        MsgContentType msgContentType = MsgContentType.getType(item.getType());

        initViewHolder(holder, view, viewGroup, msgSpecialType, msgOwnType, msgContentType);
        return holder;
    }

    // 刷新界面
    private void initView(ViewHolder holder, final int i,
                          MsgSpecialType msgSpecialType, MsgOwnType msgOwnType, MsgContentType msgContentType,
                          RTCType rtcType, SendFlags sendFlags, View.OnLongClickListener onLongClickListener,
                          String message,
                          final Object o) {
        // These values are read from the entity object itself, after a cast chosen by isAdmin. The
        // message parameter comes from the same getMessage call in both getView methods; msg is
        // used by the call and location cases, message by the rest.
        long time;
        boolean isDisplayTime;
        boolean isDisplayReplyTips = false;
        String msg;
        if (isAdmin) {
            AdminMessageHistoryEntity adminItem = (AdminMessageHistoryEntity) o;
            time = adminItem.getCreateTime();
            isDisplayTime = adminItem.isDisplayTime();
            isDisplayReplyTips = adminItem.isDisplayReplyTips();
            msg = adminItem.getMessage();
        } else {
            MessageHistoryEntity item = (MessageHistoryEntity) o;
            time = item.getCreateTime();
            isDisplayTime = item.isDisplayTime();
            msg = item.getMessage();
        }

        // sBE_REMOVED is an owner type, not a special type, so removal rows arrive under NORMAL
        // and are detected here and again in the switch.
        boolean isMe = (msgOwnType == MsgOwnType.kME);
        boolean isRemove = (msgOwnType == MsgOwnType.sBE_REMOVED);
        boolean isDanger = (msgSpecialType == MsgSpecialType.INTIMACY_DANGER);

        // Own messages still sending or failed hide their time even when isDisplayTime is set. For
        // example, isDisplayTime true with kME and kSENDING gives GONE; the same row after
        // kSUCCESS gives VISIBLE.
        if (holder.time != null) {
            holder.time.setVisibility((isDisplayTime && (msgOwnType == MsgOwnType.kTARGET
                    || sendFlags == SendFlags.kSUCCESS)) ? View.VISIBLE : View.GONE);
            // When the time is hidden the old text is left as is; it cannot be seen, and it is
            // overwritten the next time it is shown.
            if (isDisplayTime) {
                Date date = new Date(time);
                holder.time.setText(CommonUtils.getDayString(date));
            }
        }
        // Only own rows in admin chats have a reply tip to toggle; other rows leave the view in
        // its layout state.
        if (isAdmin && msgOwnType == MsgOwnType.kME) {
            if (holder.replyTips != null) {
                holder.replyTips.setVisibility(isDisplayReplyTips ? View.VISIBLE : View.GONE);
            }
        }

        // This switch fills the content; the send status and avatar are handled after it, for
        // every type except danger and removal rows.
        switch (msgSpecialType) {
            case NORMAL:
                // The break leaves the NORMAL case before the content-type switch, because the
                // removal layout has none of the content views.
                if (msgOwnType == MsgOwnType.sBE_REMOVED) {
                    holder.beRemoved.setText(String.format(MyFacade.getContext().getString(R.string.chat_activity_be_removed), friendName));
                    break;
                }

                switch (msgContentType) {
                    // A YO row always reads "YO" at size 34. The message is JSON with an int
                    // "color" and a "font" name. If parsing fails, text and size are still set,
                    // but color and typeface keep whatever the recycled view last had. A missing
                    // "font" after a valid "color" still applies the color, because the color is
                    // set first.
                    case kYO: {
                        holder.contentText.setText("YO");
                        Typeface typeface;
                        holder.contentText.setTextSize(34);

                        try {
                            JSONObject json = new JSONObject(message);
                            int clr = json.getInt("color");
                            holder.contentText.setTextColor(clr);
                            // A font name that YoFontProxy cannot resolve returns null, which
                            // leaves the current typeface in place.
                            typeface = YoFontProxy.get().getTypeface(json.getString("font"));
                            if (typeface != null) {
                                holder.contentText.setTypeface(typeface);
                            }
                        } catch (JSONException e) {
                            LogUtil.e(e.getMessage(), e);
                        }

                        // The long-click listener finds the message through this tag, so the tag
                        // must be set on every bind, not only when the row is created.
                        holder.contentText.setTag(o);
                        holder.contentText.setOnLongClickListener(onLongClickListener);
                    }
                    break;
                    case kVIDEO: {
                        // Video record: only the video icon shows; the text comes from
                        // MessageDataProxy, based on the call outcome and the side.
                        holder.call_audio.setVisibility(View.GONE);
                        holder.call_video.setVisibility(View.VISIBLE);

                        // Any owner type other than kME is passed as kTARGET, so getText only ever
                        // sees the two sides.
                        holder.contentText.setText(MessageDataProxy.get().getText(msg,
                                rtcType, isMe ? MsgOwnType.kME : MsgOwnType.kTARGET));

                        holder.contentLayout.setTag(o);
                        holder.contentLayout.setOnLongClickListener(onLongClickListener);
                        // Tapping a call record opens a one-button sheet; choosing it posts
                        // UI_VIDEO_CALL_BACK and closes the sheet. Whatever listens for that
                        // notification places the call.
                        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The sheet is created on each tap and captured by the button
                                // handler so the handler can dismiss it.
                                final SheetAction action = new SheetAction(MyFacade.getContext());
                                action.addButton(StringTool.get().getString(R.string.chat_call_back), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        MyFacade.get().sendUINotification("UI_VIDEO_CALL_BACK");
                                        action.dismiss();
                                    }
                                });
                                action.show();
                            }
                        });
                    }
                    break;
                    case kAUDIO: {
                        // Audio record: the mirror of kVIDEO, but its call-back button posts
                        // UI_AUDIO_CALL_BACK.
                        holder.call_audio.setVisibility(View.VISIBLE);
                        holder.call_video.setVisibility(View.GONE);

                        holder.contentText.setText(MessageDataProxy.get().getText(msg,
                                rtcType, isMe ? MsgOwnType.kME : MsgOwnType.kTARGET));

                        holder.contentLayout.setTag(o);
                        holder.contentLayout.setOnLongClickListener(onLongClickListener);
                        // A new click listener is attached on every bind and replaces the previous
                        // one, so a recycled bubble never keeps a stale handler.
                        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final SheetAction action = new SheetAction(MyFacade.getContext());
                                action.addButton(StringTool.get().getString(R.string.chat_call_back), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        MyFacade.get().sendUINotification("UI_AUDIO_CALL_BACK");
                                        action.dismiss();
                                    }
                                });
                                action.show();
                            }
                        });
                    }
                    break;
                    // Plain text hides both call icons, which may still show from a recycled
                    // call-record row that used the same layout.
                    case kTEXT: {
                        holder.call_audio.setVisibility(View.GONE);
                        holder.call_video.setVisibility(View.GONE);
                        holder.contentLayout.setOnLongClickListener(onLongClickListener);
                        // Admin text is HTML. Html.fromHtml turns <p> into paragraph breaks, so
                        // the literal tags are stripped first. replaceAll uses regex matching, but
                        // these patterns have no special characters, so only exact "<p>" and
                        // "</p>" are removed; a <p> tag with attributes stays.
                        if(isAdmin) {
                            message = message.replaceAll("<p>", "");
                            message = message.replaceAll("</p>", "");
                            // No image getter is passed, so <img> tags produce no picture;
                            // HtmlTagHandler receives the tags that Html does not handle itself.
                            Spanned html = Html.fromHtml(message, null, new HtmlTagHandler());
                            holder.contentText.setText(html);
                        } else {
                            holder.contentText.setText(message);
                        }
                        // The pattern is compiled again on every bind of a text row.
                        Pattern p = Pattern.compile(PHONE_NUMBER_PATTERN);
                        // This mask call runs first because addLinks with a nonzero mask removes
                        // existing URLSpans before adding its own; run after the phone pattern, it
                        // would wipe out the phone links.
                        Linkify.addLinks(holder.contentText, Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS);
                        Linkify.addLinks(holder.contentText, p, "afscnpn:");

                        // The tag goes on the bubble, which carries the long-click listener, not
                        // on the text view.
                        holder.contentLayout.setTag(o);
                    }
                    break;
                    case kPICTURE: {
                        // The picture bubble's tag is set before the click listener, which reads
                        // it back at click time.
                        holder.contentImage.setTag(o);
                        holder.contentImage.setOnLongClickListener(onLongClickListener);
                        // The handler reads the tag when clicked instead of capturing o, so a
                        // recycled bubble always opens the message it currently shows. It loads
                        // the preview list, asks the UI to show it, and closes any open
                        // sub-fragment such as the emoji panel.
                        holder.contentImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Object item = view.getTag();
                                if (isAdmin) {
                                    MessageDataProxy.get().setAdminPreviewImages((AdminMessageHistoryEntity) item);
                                } else {
                                    MessageDataProxy.get().setPreviewImages((MessageHistoryEntity) item);
                                }
                                MyFacade.get().sendUINotification("ShowPhotoPreview");
                                //关闭表情等其他fragment
                                MyFacade.get().sendNotification("CHAT_UI_CLOSE_SUB_FRAGMENT");
                            }
                        });

                        // An own picture stores JSON whose "thumb" is a local file path. A missing
                        // file shows the downloading placeholder; otherwise the decoded bubble
                        // bitmap is taken from, or added to, the static path-keyed cache.
                        if (isMe) {
                            try {
                                JSONObject js = new JSONObject(message);
                                String filename = js.getString("thumb");

                                // isLocal is set only after "thumb" parses; on a JSON error the
                                // bubble keeps the previous value and image.
                                holder.contentImage.isLocal = true;

                                File file = new File(filename);
                                // The placeholder is decoded from resources on every bind and is
                                // not cached.
                                if (!file.exists()) {
                                    holder.contentImage.setBitmap(BitmapFactory.decodeResource(MyFacade.getContext().getResources(), R.drawable.ic_downloading_preview));
                                } else {
                                    // The first bind of a path decodes it and stores the bitmap;
                                    // later binds, in any helper instance, reuse it without
                                    // touching the disk. The static map belongs to the class, and
                                    // clearPhotoCache does not clear it.
                                    if (!bitmaps.containsKey(filename)) {
                                        Bitmap bitmap = CommonUtils.getBubbleBitmap(filename);
                                        bitmaps.put(filename, bitmap);
                                        holder.contentImage.setBitmap(bitmap);
                                    } else {
                                        holder.contentImage.setBitmap(bitmaps.get(filename));
                                    }
                                }
                            } catch (JSONException e) {
                                // A malformed picture message is only logged; the bubble keeps
                                // whatever bitmap the recycled view had.
                                LogUtil.e(e.getMessage());
                            }
                        } else {
                            // For a remote picture the message is the image key. A local LARGE
                            // file is preferred; otherwise a SMALL file is requested with
                            // automatic download. filename stays empty when neither exists yet.
                            File file = ImageStorageProxy.get().getFile(message, ImageStorageProxy.ImageSize.LARGE);
                            String filename = "";
                            // Example: on the first display with nothing on disk, both lookups
                            // miss, filename stays "", and the placeholder shows; a later bind
                            // that finds the downloaded file decodes and caches it.
                            if (file == null || !file.exists()) {
                                file = ImageStorageProxy.get().getUrlFileAndAutoDownload(message, "MESSAGE_UI_DISPLAY",
                                        ImageStorageProxy.ImageSize.SMALL, "GROUP_MESSAGE_PHOTO");
                                if (file != null && file.exists()) {
                                    filename = file.getAbsolutePath();
                                }
                            } else {
                                filename = file.getAbsolutePath();
                            }
                            // Remote bubbles are always marked non-local, so a view recycled from
                            // an own picture is reset.
                            holder.contentImage.isLocal = false;

                            // An empty filename is the only signal that no file is available.
                            if (filename.isEmpty()) {
                                holder.contentImage.setBitmap(BitmapFactory.decodeResource(MyFacade.getContext().getResources(), R.drawable.ic_downloading_preview));
                            } else {
                                // The cache key is the absolute path, so the LARGE and SMALL files
                                // of one image get separate entries.
                                if (!bitmaps.containsKey(filename)) {
                                    Bitmap bitmap = CommonUtils.getBubbleBitmap(filename);
                                    bitmaps.put(filename, bitmap);
                                    holder.contentImage.setBitmap(bitmap);
                                } else {
                                    holder.contentImage.setBitmap(bitmaps.get(filename));
                                }
                            }
                        }
                    }
                    break;
                    case kEMOTION: {
                        // Clearing first prevents a recycled row from showing the previous emotion
                        // while the new one loads, or when the type is not apng.
                        holder.contentApng.setImageDrawable(null);

                        // 1 对象
                        try {
                            // The JSON needs "key" and "package"; "type" is optional and defaults
                            // to "apng". Other types leave the view empty.
                            JSONObject jso = new JSONObject(message);
                            String key = jso.getString("key");
                            String pack = jso.getString("package");
                            String type = "apng";
                            if (jso.has("type")) {
                                type = jso.getString("type");
                            }

                            // Only animated PNG emotions are displayed; EmotionDataProxy loads
                            // them into the view.
                            if (type.equals("apng")) {
                                EmotionDataProxy.get().displayApng(holder.contentApng, key, pack);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // After tagging and the long-click hookup, the view is registered in
                        // ChatActivity.emotionViews under the list position i, replacing any view
                        // stored earlier for that position.
                        holder.contentApng.setTag(o);
                        holder.contentApng.setOnLongClickListener(onLongClickListener);

                        // 3 加入
                        ChatActivity.emotionViews.put(i, holder.contentApng);
                    }
                    break;
                    case kVOICE: {
                        // The voice view receives its bubble, play, stop and duration views before
                        // the entity and before initActions, which runs last on the fully wired
                        // view.
                        holder.vmv_line.setProgressView(holder.contentLayout);
                        holder.vmv_line.setPlayView(holder.vmv_play);
                        holder.vmv_line.setStopView(holder.vmv_stop);
                        holder.vmv_line.setTimeView(holder.vmv_time);
                        // The entity's class follows isAdmin; setVoiceEntity has one overload for
                        // each entity type.
                        if (isAdmin) {
                            holder.vmv_line.setVoiceEntity((AdminMessageHistoryEntity) o);
                        } else {
                            holder.vmv_line.setVoiceEntity((MessageHistoryEntity) o);
                        }
                        holder.vmv_line.initActions();

                        holder.contentLayout.setTag(o);
                        holder.contentLayout.setOnLongClickListener(onLongClickListener);
                        // Every part of the voice bubble gets the same long-click listener, so a
                        // long press on any child view still opens the message menu.
                        holder.vmv_line.setOnLongClickListener(onLongClickListener);
                        holder.vmv_stop.setOnLongClickListener(onLongClickListener);
                        holder.vmv_play.setOnLongClickListener(onLongClickListener);
                        holder.vmv_time.setOnLongClickListener(onLongClickListener);
                    }
                    break;
                    case kLOCATION: {
                        // The location message's tag is placed on the map view, which carries the
                        // long click.
                        holder.mapView.setTag(o);
                        holder.mapView.setOnLongClickListener(onLongClickListener);
                        // isLocal is only set true here; remote binds do not touch it.
                        if (isMe) {
                            holder.mapView.isLocal = true;
                        }

                        try {
                            // msg holds JSON with "lat", "lng", "title" and "desc"; a missing key
                            // throws, and then only the log runs, so the titles, snapshot and
                            // click handler keep their recycled state.
                            JSONObject newJs = new JSONObject(msg);
                            LatLng latLng = new LatLng(newJs.getDouble("lat"), newJs.getDouble("lng"), false);
                            final String title = newJs.getString("title");
                            final String address = newJs.getString("desc");
                            holder.locationTitle.setText(title);
                            holder.locationAddress.setText(address);

                            // MapSnapshotHelper maps the coordinate to a snapshot file. When the
                            // file exists, the marker shows and the image is decoded from disk on
                            // every bind, without the bubble cache. Otherwise the spinner shows
                            // and the image is cleared.
                            File file = MapSnapshotHelper.get().getMapFile(latLng);
                            if (file != null && file.exists()) {
                                holder.locationTarget.setVisibility(View.VISIBLE);
                                holder.locationProgress.setVisibility(View.GONE);

                                String filename = file.getAbsolutePath();
                                // BitmapFactory.decodeFile returns null for an unreadable file,
                                // which leaves the map view blank.
                                holder.mapView.setBitmap(BitmapFactory.decodeFile(filename));
                            } else {
                                // No snapshot yet: the marker is hidden, the spinner is shown, and
                                // the old image is cleared so a recycled row does not show another
                                // place's map.
                                holder.locationTarget.setVisibility(View.GONE);
                                holder.locationProgress.setVisibility(View.VISIBLE);

                                holder.mapView.setBitmap(null);
                            }
                            // The handler captures the parsed title, address and coordinates, so
                            // it opens the location bound at this time.
                            holder.mapView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The activity is started from the MyFacade context, with the
                                    // name, address, latitude and longitude as extras.
                                    Intent intent = new Intent(MyFacade.getContext(), MapReceivedActivity.class);
                                    intent.putExtra("NAME", title);
                                    intent.putExtra("ADDRESS", address);
                                    intent.putExtra("LATITUDE", latLng.latitude);
                                    intent.putExtra("LONGITUDE", latLng.longitude);
                                    MyFacade.getContext().startActivity(intent);
                                }
                            });
                        } catch (JSONException e) {
                            LogUtil.e(e.getMessage(), e);
                        }
                    }
                    break;
                    case kTUTORIAL: {
                        // A tutorial row only needs its tag and a click that opens
                        // PlayTutorialActivity; it gets no long-click listener.
                        holder.contentLayout.setTag(o);
                        // The intent is built from the MyFacade context on each tap.
                        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent=new Intent(MyFacade.getContext(), PlayTutorialActivity.class);
                                MyFacade.getContext().startActivity(intent);
                            }
                        });
                    }
                    break;
                }
                break;
            case INTIMACY_DANGER: {
                // The pronoun comes from the gender of the friend currently selected in
                // PeopleAccessor, not from the row's entity.
                String pronoun = StringTool.get().getHimOrHer(PeopleAccessor.get().getSelectFriend().gender);
                holder.contentText.setText(String.format(MyFacade.getContext().getString(R.string.chat_intimacy_danger), friendName, pronoun));
            }
            break;
        }

        // Danger and removal rows have no status or avatar views, so this whole block is skipped
        // for them.
        if (!isDanger && !isRemove) {
            if (isMe) {
                // Only own layouts have both views; the null check lets a layout without them pass
                // through.
                if (holder.failure != null && holder.progressBar != null) {
                    holder.failure.setTag(o); // 每次都要赋值，此处区别，因此放在前面
                    // Each state sets both views explicitly, so a recycled row never keeps a
                    // spinner or retry icon from an earlier state.
                    switch (sendFlags) {
                        // While a message is being sent, the spinner shows and the retry icon is
                        // hidden.
                        case kSENDING: {
                            holder.failure.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.VISIBLE);
                        }
                        break;
                        case kSUCCESS: {
                            holder.failure.setVisibility(View.GONE);
                            holder.progressBar.setVisibility(View.GONE);
                        }
                        break;
                        // On failure the retry icon shows and opens a resend sheet; success and
                        // sending leave any earlier listener attached but the icon hidden.
                        case kFAILURE: {
                            holder.failure.setVisibility(View.VISIBLE);
                            holder.progressBar.setVisibility(View.GONE);
                            // The listener takes the entity from the tag at click time and picks
                            // the resend path by its runtime class, not by isAdmin.
                            holder.failure.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // This local o shadows the bound entity on purpose: the value
                                    // comes from the tag, which was refreshed on this bind.
                                    Object o = view.getTag();

                                    final SheetAction sheetAction = new SheetAction(MyFacade.getContext());
                                    sheetAction.setTitle(CommonUtils.getString(R.string.chat_msg_resend_title));
                                    sheetAction.addButton(CommonUtils.getString(R.string.chat_msg_resend), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            sheetAction.dismiss();
                                            // The sheet is dismissed before resending; each entity
                                            // class has its own static resend method.
                                            if (o instanceof AdminMessageHistoryEntity) {
                                                AdminMessageDataProxy.simpleReSendMessages((AdminMessageHistoryEntity) o);
                                            } else {
                                                MessageDataProxy.simpleReSendMessages((MessageHistoryEntity) o);
                                            }
                                        }
                                    });
                                    sheetAction.show();
                                }
                            });
                        }
                        break;
                    }
                }
            } else {
                // Remote rows: the avatar is made visible and filled, then set to open the friend
                // detail screen.
                if (holder.photo != null) {
                    holder.photo.setVisibility(View.VISIBLE);
                    if (isAdmin) {
                        // Admin chat avatars depend on the player's gender: FEMALE shows
                        // ic_admin_male, any other value ic_admin_female.
                        if (PlayerProxy.get().getGender() == Gender.FEMALE.getValue()) {
                            holder.photo.setImageResource(R.drawable.ic_admin_male);
                        } else {
                            holder.photo.setImageResource(R.drawable.ic_admin_female);
                        }
                    } else {
                        // The friend is looked up by UID on every bind; its avatar goes through
                        // the single cached PHOTO_TARGET bitmap.
                        HumanEntity entityFriend = PeopleAccessor.get().find(((MessageHistoryEntity) o).getFriendUID());
                        // When no bitmap is available yet, the image view keeps whatever it showed
                        // before.
                        if (initPhotoTarget(entityFriend) != null) {
                            holder.photo.setImageBitmap(PHOTO_TARGET);
                        }
                    }
                    // If a FriendDetailVM mediator is registered, the MyFacade context is cast to
                    // Activity and finished; otherwise FriendDetailActivity is started.
                    holder.photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The cast to Activity holds only while MyFacade's context is an
                            // Activity.
                            if (MyFacade.get().hasMediator("FriendDetailVM")) {
                                ((Activity) MyFacade.getContext()).finish();
                            } else {
                                Intent intent = new Intent(MyFacade.getContext(), FriendDetailActivity.class);
                                MyFacade.getContext().startActivity(intent);
                            }
                        }
                    });
                }

                switch (msgContentType) {
                    case kTYPING: {
                        // The typing view must be initialised before its progress animation
                        // starts; this runs on every bind.
                        holder.typingView.initViews();
                        holder.typingView.startProgress();
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    public View getView(AdminMessageHistoryEntity item, final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;

        if (view == null) { // 数据有共用，因此可以
            // New rows are built through the adapter-wide helper from
            // MessageListAdapter.getHolder(), with null as the view, so initViewHolder inflates a
            // fresh layout.
            holder = MessageListAdapter.getHolder().adapterHelper.initViewHolder(null, viewGroup, item);
            view = holder.view;
            view.setTag(holder);
        } else {
            // A recycled view is assumed to carry a holder built for the same layout; the list's
            // view-type handling must guarantee that.
            holder = (ViewHolder) view.getTag();
        }

        // long click
        View.OnLongClickListener onLongClickListener = MessageListAdapter.getHolder().operationHelper.getMessageLongClickListener(viewGroup, MsgContentType.getType(item.getType()));
        // 点击清除其他类界面
        View.OnClickListener onClickListener = new View.OnClickListener() {
            // Tapping any part of the row outside the bubbles closes open sub-panels through the
            // CHAT_UI_CLOSE_SUB_FRAGMENT notification.
            @Override
            public void onClick(View view) {
                MyFacade.get().sendNotification("CHAT_UI_CLOSE_SUB_FRAGMENT");
            }
        };
        // A new listener is created and attached on every bind.
        view.setOnClickListener(onClickListener);

        // definition
        MsgSpecialType msgSpecialType = MsgSpecialType.NORMAL;
        // Admin rows are always NORMAL; owner and send state come from ordinals, so out-of-range
        // values throw.
        MsgOwnType msgOwnType = MsgOwnType.values()[item.getOwn()];
        MsgContentType msgContentType = MsgContentType.getType(item.getType());
        // Admin entities have no call outcome, so kCANCEL is a fixed value; it is only used by the
        // kVIDEO and kAUDIO text.
        RTCType rtcType = RTCType.kCANCEL;
        // The send flag ordinal chooses between sending, success and failure in the status block.
        SendFlags sendFlags = SendFlags.values()[item.getSendFlags()];

        // The entity is passed both as the message source and as the tag object, which initView
        // casts according to isAdmin.
        initView(holder, i, msgSpecialType, msgOwnType, msgContentType, rtcType, sendFlags, onLongClickListener,
                item.getMessage(), item);

        return view;
    }

    public View getView(MessageHistoryEntity item, final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;

        if (view == null) { // 数据有共用，因此可以
            // Same construction path as the admin overload; the entity type selects which
            // initViewHolder is called.
            holder = MessageListAdapter.getHolder().adapterHelper.initViewHolder(null, viewGroup, item);
            view = holder.view;
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // long click
        View.OnLongClickListener onLongClickListener = MessageListAdapter.getHolder().operationHelper.getMessageLongClickListener(viewGroup, MsgContentType.getType(item.getType()));
        // 点击清除其他类界面
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyFacade.get().sendNotification("CHAT_UI_CLOSE_SUB_FRAGMENT");
            }
        };
        // The close-sub-panel click is attached to the whole row here as well.
        view.setOnClickListener(onClickListener);

        // definition
        MsgSpecialType msgSpecialType = MsgSpecialType.values()[item.getSpecialType()];
        // All four enums come from the entity; the special type and call outcome are read as
        // ordinals too.
        MsgOwnType msgOwnType = MsgOwnType.values()[item.getOwn()];
        MsgContentType msgContentType = MsgContentType.getType(item.getType());
        // The call outcome is read from the entity, unlike admin rows; it selects the call-record
        // wording in getText.
        RTCType rtcType = RTCType.values()[item.getRtcType()];
        // An invalid ordinal throws ArrayIndexOutOfBoundsException before anything is bound.
        SendFlags sendFlags = SendFlags.values()[item.getSendFlags()];

        initView(holder, i, msgSpecialType, msgOwnType, msgContentType, rtcType, sendFlags, onLongClickListener,
                item.getMessage(), item);

        return view;
    }

    /**
     * 好友头像
     */
    private Bitmap PHOTO_TARGET;
    /**
     * The avatar key whose file was last requested; it is compared with the friend's current
     * avatar to decide whether to reload.
     */
    private String PHOTO_TARGET_PATH;

    /**
     * The bitmap is reloaded when none is cached, when no key is recorded, or when the friend's
     * avatar key differs from the recorded one. The file is fetched, with automatic download, in
     * SMALL size. One bitmap serves every remote row, since a helper serves one friend.
     */
    public Bitmap initPhotoTarget(HumanEntity entityFriend) {
        // Example: with the cache holding key "a", a call whose avatar is "b" reloads; a second
        // call with "b" while a bitmap exists returns it without any disk access.
        if (PHOTO_TARGET == null || PHOTO_TARGET_PATH == null || !PHOTO_TARGET_PATH.equals(entityFriend.getAvatar())) {
            // getUserPhotoAndAutoDownload is assumed to return a non-null File, because exists()
            // is called on it directly.
            File filepath = ImageStorageProxy.get()
                    .getUserPhotoAndAutoDownload(entityFriend.getAvatar(), "MESSAGE_UI_DISPLAY", ImageStorageProxy.ImageSize.SMALL);
            // The key is recorded before the file check, so it names the requested avatar even
            // when the decode is still pending.
            PHOTO_TARGET_PATH = entityFriend.getAvatar();

            // The old bitmap is replaced, not recycled (rows may still draw it), only once a
            // replacement file exists; if the download has not finished, the previous bitmap stays
            // and is returned, so a row may briefly show the last decoded avatar.
            if (filepath.exists()) {
                PHOTO_TARGET = BitmapFactory.decodeFile(filepath.getAbsolutePath());
            }
        }
        // May return null when nothing has been decoded yet; the caller then leaves the avatar
        // view unchanged.
        return PHOTO_TARGET;
    }

    /**
     * Frees the cached avatar. Any ImageView still showing it must be rebound before drawing,
     * because a recycled bitmap cannot be drawn.
     */
    public void clearPhotoCache() {
        if(PHOTO_TARGET != null) {
            // Setting the bitmap to null makes the next initPhotoTarget reload even though
            // PHOTO_TARGET_PATH is kept.
            PHOTO_TARGET.recycle();
            PHOTO_TARGET = null;
        }
    }

    // 气泡缩略图缓存，按文件路径索引
    private static HashMap<String, Bitmap> bitmaps = new HashMap<>();
}
