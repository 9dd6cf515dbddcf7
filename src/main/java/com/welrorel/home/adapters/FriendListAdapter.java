/*
 * Drives a swipeable friend list whose rows show each friend's avatar, name, intimacy, latest
 * message preview, time and unread badge. refresh() rebuilds _friendList from PeopleAccessor,
 * filters and orders it, and then notifies the list. getCount, getItem and getView all read that
 * list, so it is empty until refresh() has run at least once. getView binds each row on every
 * call: it resets the row's swipe state, wires the back-panel phone, video and YO buttons and the
 * front tap to the current friend, and then fills the front content. Rows of type 3 get their own
 * name, photo, intimacy, message source and button behaviour throughout.
 */
package com.welrorel.home.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.chat.ChatActivity;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.chat.model.YoFontProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.home.activities.FriendDetailActivity;
import com.welrorel.home.fragments.FriendListVM;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.states.SendCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.FSListView.FSListView;
import com.welrorel.ui.FSListView.FSListViewAdapter;
import com.welrorel.ui.FSListView.FSListViewTouchListener;
import com.welrorel.ui.IntimacyProgressView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.LogUtil;

public class FriendListAdapter extends FSListViewAdapter {
    /**
     * Holds the filtered, sorted friends, and position in the list view maps straight to an index
     * here; only refresh() refills it.
     */
    private ArrayList<HumanEntity> _friendList = new ArrayList<>();

    /**
     * The superclass gets the row layout plus the ids of the front and back swipe views;
     * ViewHolder later reads those ids through getFrontViewId and getBackViewId.
     */
    public FriendListAdapter(Activity activity, FSListView myListView) {
        super(activity, myListView, R.layout.item_friend_list, R.id.friend_list_swipe_front, R.id.friend_list_swipe_back);
        _activity = activity;
    }

    /**
     * Used for permission checks, string formatting and colour lookups inside getView and its
     * click handlers.
     */
    private Activity _activity;

    /**
     * Reloads from storage first so getFriends reflects the database. A friend is kept when it is
     * type 3, when the uid lock is empty, or when the lock contains its uid. uidSet.add runs only
     * after that test passes and returns false for a repeated uid, so only the first matching
     * entry per uid is kept. Example: lock {"a"} and friends a, b, a, admin gives a and admin.
     */
    public void refresh() {
        PeopleAccessor.get().readFriendFromSQLAndInitAdmin();
        // Cleared before refilling so repeated refresh calls do not pile up entries.
        _friendList.clear();
        HashSet<String> uidSet = new HashSet<>();
        for (HumanEntity friend : PeopleAccessor.get().getFriends()) {
            // type 3 marks the admin account, which ignores the uid lock
            if ((friend.getType() == 3
                    || FriendListVM.get().getUidLock().size() == 0 || FriendListVM.get().getUidLock().contains(friend.getUid()))
                    && uidSet.add(friend.getUid())) {
                _friendList.add(friend);
            }
        }
        // Admin rows (type 3) always sort first. Others sort newest first by latest message time,
        // or by the time they became friends when no message exists (latest time 0). Equal times
        // return 0, so ties compare as equal.
        Collections.sort(_friendList, new Comparator<HumanEntity>() {
            @Override
            public int compare(HumanEntity lhs, HumanEntity rhs) {
                if (lhs.getType() == 3) {
                    return rhs.getType() == 3 ? 0 : -1;
                }
                if (rhs.getType() == 3) {
                    return 1;
                }
                // Example: lhs has latest time 0 and became a friend at 500, rhs has latest time
                // 300; left 500 > right 300 returns -1, so lhs is placed above rhs.
                long left = lhs.getLatestMessageTime() == 0 ? lhs.getBecomeFriendTime() : lhs.getLatestMessageTime();
                long right = rhs.getLatestMessageTime() == 0 ? rhs.getBecomeFriendTime() : rhs.getLatestMessageTime();
                return left > right ? -1 : (left < right ? 1 : 0);
            }
        });
        // Tells the list view to rebind its rows with the new order.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _friendList.size();
    }

    @Override
    public Object getItem(int position) {
        return _friendList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so ids change whenever refresh reorders the list.
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View rowView;

        // Declared final so the click listeners created below capture this row's friend.
        final HumanEntity friend = _friendList.get(position);
        // A new row builds its container through FSViewHolder, attaches a swipe touch listener to
        // the front view, and keeps that listener as the front view's tag so later binds can get
        // it back. The ViewHolder is stored as the row's tag, which is how a recycled convertView
        // finds its views. The holder is recorded in getViewHoldersMap only when the row is first
        // created.
        if (convertView == null) {
            FSViewHolder viewHolder = new FSViewHolder();
            holder = new ViewHolder(viewHolder.container);
            rowView = viewHolder.container;
            FSListViewTouchListener mTouchListener = new FSListViewTouchListener(viewHolder.frontView, viewHolder.backView, getMyListView());
            viewHolder.frontView.setOnTouchListener(mTouchListener);
            viewHolder.frontView.setTag(mTouchListener);
            rowView.setTag(holder);
            getViewHoldersMap().put(position, viewHolder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        // Each bind resets the swipe listener, closing it at once and replacing its tap handler.
        // Without this, a recycled row could stay open or open the chat of the friend it showed
        // before.
        View[] views = {holder.phone, holder.video, holder.yo};
        ((FSListViewTouchListener) holder.frontView.getTag()).setButtons(views);
        ((FSListViewTouchListener) holder.frontView.getTag()).refresh();
        ((FSListViewTouchListener) holder.frontView.getTag()).closeImmediately();
        ((FSListViewTouchListener)holder.frontView.getTag()).setOnTouchClickListener(new FSListViewTouchListener.OnTouchClickListener() {
            @Override
            public void onClick() {
                // The friend is selected before ChatActivity is launched.
                PeopleAccessor.get().selectFriend(friend);
                getContext().startActivity(new Intent(getContext(), ChatActivity.class));
            }

            @Override
            public void onLongClick() {
                ((FSListViewTouchListener) holder.frontView.getTag()).open();
            }
        });

        // The buttons carry the friend as their tag, and each click handler reads the friend back
        // from the clicked view.
        holder.phone.setTag(friend);
        holder.video.setTag(friend);
        holder.yo.setTag(friend);
        // Acts only while the back panel is open. A type 3 row shows a toast and closes the panel.
        // When FriendListVM exists and reports no connection, a network toast is shown; a null
        // FriendListVM lets the call go ahead. Otherwise a SendCallState with 251 is installed and
        // started only once permission 3003 is granted. On denial or cancel the state stays set
        // but is not started.
        holder.phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((FSListViewTouchListener)holder.frontView.getTag()).isOpened()) {
                    if (friend.getType() == 3) {
                        MyFacade.get().sendUINotification("UiToastCOSTA");
                        ((FSListViewTouchListener) holder.frontView.getTag()).close();
                    } else {
                        if (FriendListVM.get()!=null && !FriendListVM.get().isConnected()) {
                            MyFacade.get().sendUINotification("UiToastNetworkProblem");
                        } else {
                            final HumanEntity friend = (HumanEntity)v.getTag();
                            StateHandler.set(new SendCallState(friend.getUid(), 251));
                            PermissionController.get().startCheck(_activity, false, new int[]{3003}, new IPermission() {
                                @Override
                                public void onGranted() {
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
                    }
                }
            }
        });
        // Same flow as the phone button, but it installs 252 and asks for permissions 3002 and
        // 3003 together before starting the state.
        holder.video.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((FSListViewTouchListener)holder.frontView.getTag()).isOpened()) {
                    if (friend.getType() == 3) {
                        MyFacade.get().sendUINotification("UiToastCOSTA");
                        ((FSListViewTouchListener) holder.frontView.getTag()).close();
                    } else {
                        if (FriendListVM.get()!=null && !FriendListVM.get().isConnected()) {
                            MyFacade.get().sendUINotification("UiToastNetworkProblem");
                        } else {
                            final HumanEntity friend = (HumanEntity)v.getTag();
                            StateHandler.set(new SendCallState(friend.getUid(), 252));
                            PermissionController.get().startCheck(_activity, false, new int[]{3002, 3003}, new IPermission() {
                                @Override
                                public void onGranted() {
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
                    }
                }
            }
        });
        // Unlike the call buttons, this makes no connection check: for a type 3 row it shows a
        // toast, and for others it posts an async notification with the friend's uid.
        holder.yo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (((FSListViewTouchListener)holder.frontView.getTag()).isOpened()) {
                    if (friend.getType() == 3) {
                        MyFacade.get().sendUINotification("UiToastCOSTA");
                        ((FSListViewTouchListener) holder.frontView.getTag()).close();
                    } else {
                        final HumanEntity friend = (HumanEntity)v.getTag();
                        MyFacade.get().sendAsyncNotification("YO_RANDOM_CREATE", friend.getUid());
                    }
                }
            }
        });
        boolean isAdmin = false;
        if (friend.getType() == 3) {
            isAdmin = true;
        }
        holder.frontPhoto.setTag(friend);
        // The YO preview can give a custom typeface, so each bind first resets it for rows that
        // are recycled.
        holder.frontContent.setTypeface(Typeface.DEFAULT);
        // photo
        holder.frontPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PeopleAccessor.get().selectFriend(friend);
                Intent intent = new Intent(getContext(), FriendDetailActivity.class);
                getContext().startActivity(intent);
            }
        });
        // name
        holder.frontName.setText(isAdmin ? CommonUtils.getString(R.string.xiao_a_name) : friend.getNickname());
        // Cleared first so that a branch setting no text, such as a failed YO parse, shows nothing
        // rather than an earlier row's text.
        holder.frontContent.setText("");
        // intimacy
        holder.intimacyView.setProgress(isAdmin ? 100 : friend.getIntimacy(),
                SettingProxy.get().getIntimacyEndangerLimit());
        // admin photo
        holder.adminPhoto.setVisibility(isAdmin ? View.VISIBLE : View.GONE);
        if (isAdmin) {
            if (friend.getGender() == Gender.FEMALE.getValue()) {
                holder.adminPhoto.setImageResource(R.drawable.ic_admin_female);
            } else {
                holder.adminPhoto.setImageResource(R.drawable.ic_admin_male);
            }
        } else {
            // When the file is null or does not exist yet, no bitmap is set here and frontPhoto
            // keeps whatever image it already had.
            File photo = ImageStorageProxy.get().getUserPhotoAndAutoDownload(friend.getAvatar(), "UiUpdateFriend", ImageStorageProxy.ImageSize.SMALL);
            if (photo != null && photo.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
                holder.frontPhoto.setImageBitmap(bitmap);
            }
        }
        // latest stored message
        MessageHistoryEntity entity = MessageDataProxy.get().getLatestMessage(PlayerProxy.get().getUID(), friend.getUid());
        AdminMessageHistoryEntity adminEntity = AdminMessageDataProxy.get().getLatestMessage(PlayerProxy.get().getUID());
        String message = null;
        String preview = null;
        // These defaults stand when no record exists, but the preview switch runs only when a
        // record does exist.
        MessageDataProxy.SendFlags sendFlag = MessageDataProxy.SendFlags.kSUCCESS;
        MessageDataProxy.MsgContentType type = MessageDataProxy.MsgContentType.kTEXT;
        if (isAdmin) {
            if (adminEntity != null) {
                preview = adminEntity.getPreview();
                message = adminEntity.getMessage();
                // The stored send flag is used as an ordinal into SendFlags.values(), so it must
                // lie within the enum's range or the lookup throws.
                sendFlag = MessageDataProxy.SendFlags.values()[adminEntity.getSendFlags()];
                type = MessageDataProxy.MsgContentType.getType(adminEntity.getType());
            }
        } else {
            if (entity != null) {
                message = entity.getMessage();
                sendFlag = MessageDataProxy.SendFlags.values()[entity.getSendFlags()];
                type = MessageDataProxy.MsgContentType.getType(entity.getType());
            }
        }
        // Order of precedence: the red intimacy warning comes first (non-admin at or below the
        // limit; with a limit of 10, intimacy 10 qualifies), then a non-empty draft, then the
        // latest message preview.
        if (!isAdmin && friend.getIntimacy() <= SettingProxy.get().getIntimacyEndangerLimit()) {
            holder.frontContent.setTextColor(Color.RED);
            holder.frontContent.setText(String.format(_activity.getString(R.string.chat_intimacy_danger),
                    friend.getNickname(), StringTool.get().getHimOrHer(friend.getGender())));
        } else if (friend.getDraft() != null && !friend.getDraft().isEmpty() ) {
            // draft
            holder.frontContent.setTextColor(ContextCompat.getColor(_activity, R.color.afs_gray_font));
            // Only the draft prefix is coloured: the span runs from 0 to the prefix length, so a
            // 7-character prefix colours characters 0 to 6, and the draft text after it keeps the
            // grey text colour.
            SpannableStringBuilder spanable = new SpannableStringBuilder(CommonUtils.getString(R.string.friend_list_item_msg_draft) + friend.getDraft());
            spanable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(_activity, R.color.afs_message_preview_type_color)), 0, CommonUtils.getString(R.string.friend_list_item_msg_draft).length()
                    , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.frontContent.setText(spanable);
        } else if ((isAdmin && adminEntity != null) || (!isAdmin && entity != null)) {
            // kFAILURE shows the failure icon and kSENDING shows the sending icon. Every other
            // flag hides both.
            switch (sendFlag) {
                case kFAILURE:
                    holder.failure.setVisibility(View.VISIBLE);
                    holder.sending.setVisibility(View.GONE);
                    break;
                case kSENDING:
                    holder.failure.setVisibility(View.GONE);
                    holder.sending.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.failure.setVisibility(View.GONE);
                    holder.sending.setVisibility(View.GONE);
                    break;
            }
            // latest message
            switch (type) {
                case kPICTURE:
                    holder.frontContent.setTextColor(ContextCompat.getColor(_activity, R.color.afs_gray_font));
                    holder.frontContent.setText(R.string.friend_list_item_msg_photo);
                    break;
                case kVIDEO:
                    holder.frontContent.setTextColor(ContextCompat.getColor(_activity, R.color.afs_gray_font));
                    holder.frontContent.setText(R.string.friend_list_item_msg_video_chat);
                    break;
                case kAUDIO:
                    holder.frontContent.setTextColor(ContextCompat.getColor(_activity, R.color.afs_gray_font));
                    holder.frontContent.setText(R.string.friend_list_item_msg_audio_chat);
                    break;
                case kEMOTION:
                    holder.frontContent.setTextColor(ContextCompat.getColor(_activity, R.color.afs_gray_font));
                    holder.frontContent.setText(R.string.friend_list_item_msg_emotion);
                    break;
                case kVOICE:
                    holder.frontContent.setTextColor(ContextCompat.getColor(_activity, R.color.afs_gray_font));
                    holder.frontContent.setText(R.string.friend_list_item_msg_voice);
                    break;
                case kYO:
                    JSONObject json;
                    try {
                        // YO previews parse the row's latest message. The JSON must hold "color"
                        // and "font". On a parse error the previous text and colour stay.
                        json = new JSONObject(message);
                        int color = json.getInt("color");
                        holder.frontContent.setText("YO");
                        holder.frontContent.setTextColor(color);
                        Typeface typeface = YoFontProxy.get().getTypeface(json.getString("font"));
                        if (typeface != null)
                            holder.frontContent.setTypeface(typeface);
                    } catch (JSONException e) {
                        LogUtil.e(e.getMessage(), e);
                    }
                    break;
                // For type 3 rows a non-empty preview is preferred, and the break inside the if
                // leaves the switch. Otherwise the message is parsed as HTML and only its plain
                // text is shown, with null treated as empty.
                case kTEXT:
                    holder.frontContent.setTextColor(ContextCompat.getColor(_activity, R.color.afs_gray_font));
                    if (isAdmin) {
                        if (preview != null && preview.length() > 0) {
                            holder.frontContent.setText(preview);
                            break;
                        }
                        if (message == null) {
                            message = "";
                        }
                        Spanned spanned = Html.fromHtml(message);
                        holder.frontContent.setText(spanned.toString());
                    } else {
                        // Non-admin text is shown as stored, with null shown as empty.
                        holder.frontContent.setText(message == null ? "" : message);
                    }
                    break;
                case kTUTORIAL:
                    holder.frontContent.setTextColor(ContextCompat.getColor(_activity, R.color.afs_gray_font));
                    holder.frontContent.setText(MyFacade.getContext().getResources().getString(R.string.chat_how_to_use_afs));
                    break;
                case kLOCATION:
                    holder.frontContent.setTextColor(ContextCompat.getColor(_activity, R.color.afs_gray_font));
                    holder.frontContent.setText(MyFacade.getContext().getResources().getString(R.string.location_notification_preview));
                    break;
            }
        } else {
            holder.failure.setVisibility(View.GONE);
            holder.sending.setVisibility(View.GONE);
        }

        //refresh time
        long latestMessageTime = friend.getLatestMessageTime();
        if (latestMessageTime != 0) {
            Date latestDate = new Date(latestMessageTime);
            latestDate.setTime(friend.getLatestMessageTime());
            holder.frontTime.setText(CommonUtils.getDayString(latestDate));
        } else if (entity != null) {
            Date latestDate = new Date(entity.getCreateTime());
            holder.frontTime.setText(CommonUtils.getDayString(latestDate));
        } else {
            holder.frontTime.setText("");
        }

        //refresh unread message count
        int count = 0;
        // Type 3 rows count unread admin messages. Other rows count unread messages for the
        // friend's uid.
        if (isAdmin)
            count = AdminMessageDataProxy.get().getUnreadMessage();
        else
            count = MessageDataProxy.get().getUnreadMessage(friend.getUid());
        // Counts above 99 are capped: 150 shows "99+" and 5 shows "5". A non-admin new friend with
        // no unread messages gets an empty badge scaled to 0.75. The scale is set on each path
        // because rows are recycled.
        if (count != 0) {
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(count > 99 ? "99+" : count + "");
            holder.badge.setScaleX(1);
            holder.badge.setScaleY(1);
        } else if (!isAdmin && friend.isNewFriend()) {//not admin and is new friend
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText("");
            holder.badge.setScaleX(0.75f);
            holder.badge.setScaleY(0.75f);
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Looks up each of the row's views once when the row is created, so binds reuse them. The
     * front and back views come from the ids given to the superclass.
     */
    class ViewHolder {
        public ViewHolder(View convertView) {
            this.convertView = convertView;
            frontView = convertView.findViewById(getFrontViewId());
            backView = convertView.findViewById(getBackViewId());
            phone = convertView.findViewById(R.id.friend_list_back_btn_phone);
            video = convertView.findViewById(R.id.friend_list_back_btn_video);
            yo = convertView.findViewById(R.id.friend_list_back_btn_yo);
            frontPhoto = (CircleImageView) convertView.findViewById(R.id.friend_list_front_photo);
            frontName = (TextView) convertView.findViewById(R.id.friend_list_front_name);
            frontContent = (TextView) convertView.findViewById(R.id.friend_list_front_content);
            frontTime = (TextView) convertView.findViewById(R.id.friend_list_front_time);
            badge = (TextView) convertView.findViewById(R.id.friend_list_badge);
            failure = convertView.findViewById(R.id.friend_list_front_content_ic_failure);
            sending = convertView.findViewById(R.id.friend_list_front_content_ic_sending);
            intimacyView = (IntimacyProgressView) convertView.findViewById(R.id.friend_list_front_intimacy);
            adminPhoto = (ImageView) convertView.findViewById(R.id.friend_list_front_photo_admin);
        }
        View convertView;
        View frontView;
        View backView;
        View phone;
        View video;
        View yo;
        CircleImageView frontPhoto;
        TextView frontName;
        TextView frontContent;
        TextView frontTime;
        TextView badge;
        View failure;
        View sending;
        IntimacyProgressView intimacyView;
        ImageView adminPhoto;
    }
}
