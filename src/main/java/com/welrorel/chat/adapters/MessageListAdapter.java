/*
 * Backs a chat message list in one of two modes fixed at construction: friend messages or admin
 * messages, each kept in its own list. On every data change the list is re-sorted by the order in
 * which messages were first seen, with creation time as the tie-break, and then per-message
 * display flags are set. Friend mode also appends synthetic rows for an intimacy warning and a
 * typing indicator. Row views are built by MessageAdapterHelper and row actions are handled by
 * MessageOperationHelper, both reached through a static Holder that each constructor replaces.
 */
package com.welrorel.chat.adapters;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.AdminMessageHistoryEntity;
import com.welrorel.coredata.entities.MessageHistoryEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MessageListAdapter extends BaseAdapter {

    /**
     * Chosen once in the constructor; every count, item, view type and view lookup reads
     * _adminMessages when true and _messages otherwise.
     */
    private boolean isAdmin = false;

    private List<MessageHistoryEntity> _messages = new ArrayList<>();
    private List<AdminMessageHistoryEntity> _adminMessages = new ArrayList<>();

    /**
     * Maps a message id to the rank it got the first time a refresh saw it, so rows already shown
     * keep their places when new messages arrive; sortCounter is the next rank to hand out.
     */
    private HashMap<Integer, Integer> messageSortMap = new HashMap<>();
    private int sortCounter = 0;

    /**
     * Static, so getHolder returns the helpers of the most recently constructed adapter, whichever
     * instance calls it.
     */
    private static Holder holder;



    public MessageListAdapter(List<MessageHistoryEntity> messages, List<AdminMessageHistoryEntity> adminMessages, View root, boolean isAdmin) {

        this.isAdmin = isAdmin;
        // The name passed to the rendering helper is the admin display string, the selected
        // friend's nickname, or empty when no friend is selected.
        String friendName = "";
        if (isAdmin){
            friendName = CommonUtils.getString(R.string.xiao_a_name);
            _adminMessages.clear();
            _adminMessages.addAll(adminMessages);
        }else {
            if (PeopleAccessor.get().getSelectFriend() != null){
                friendName = PeopleAccessor.get().getSelectFriend().nickname;
            }
            _messages.clear();
            _messages.addAll(messages);
        }


        // root must be a RelativeLayout that contains chat_layout_top, because both are cast here.
        holder = new Holder(this, new MessageAdapterHelper(isAdmin, friendName), new MessageOperationHelper(this, isAdmin, (RelativeLayout)root, (RelativeLayout)root.findViewById(R.id.chat_layout_top)));

        if (isAdmin){
            adminMessageStateRefresh();
        }else {
            messageStateRefresh();
        }


    }

    /**
     * With the map empty, every message ties at Integer.MAX_VALUE in the next refresh, so the list
     * is ordered purely by creation time and ranks are handed out again from zero.
     */
    public void clearSortMap(){
        messageSortMap.clear();
        sortCounter = 0;
    }



    private void adminMessageStateRefresh() {

        Collections.sort(_adminMessages, new Comparator<AdminMessageHistoryEntity>() {
            @Override
            public int compare(AdminMessageHistoryEntity lhs, AdminMessageHistoryEntity rhs) {
                // Messages without a rank default to Integer.MAX_VALUE and sort after ranked ones,
                // and ties, including two unranked messages, fall back to creation time. For
                // example, with ranks 0 and 1 taken and new messages at times 500 and 200, the
                // order becomes rank 0, rank 1, 200, 500.
                int lc = Integer.MAX_VALUE, rc = Integer.MAX_VALUE;
                if(messageSortMap.containsKey(lhs.getId())) {
                    lc = messageSortMap.get(lhs.getId());
                }
                if(messageSortMap.containsKey(rhs.getId())) {
                    rc = messageSortMap.get(rhs.getId());
                }
                return lc == rc ? Long.valueOf(lhs.getCreateTime()).compareTo(rhs.getCreateTime()) : lc - rc;
            }
        });


        long lastTime = 0;
        //最后显示的"已回复"的时间,超过一分钟的消息要显示"已回复"标签
        long lastTime_ReplyTips = 0;
        for (int i = 0; i < _adminMessages.size(); i++) {
            AdminMessageHistoryEntity entity = _adminMessages.get(i);
            // The timestamp shows on the first message and whenever a message comes at least
            // 300000 ms after the previous one. The gap is measured from the previous message, not
            // from the last shown time, so 0:00, 0:03 and 0:07 give shown, hidden, hidden.
            entity.setDisplayTime(lastTime == 0 || entity.getCreateTime() - lastTime >= 5 * 60 * 1000);



            lastTime = entity.getCreateTime();


            // Only messages the user sent successfully take part. Each one gets the reply tip when
            // it is the first such message or comes at least 60000 ms after the previous one, and
            // other messages keep whatever flag they already had.
            if(entity.getOwn() == MessageDataProxy.MsgOwnType.kME.ordinal() && entity.getSendFlags() == MessageDataProxy.SendFlags.kSUCCESS.ordinal()) {
                entity.setDisplayReplyTips(lastTime_ReplyTips == 0 || entity.getCreateTime() - lastTime_ReplyTips >= 1 * 60 * 1000);
                lastTime_ReplyTips = entity.getCreateTime();
            }

            //更新陣列順序
            if(!messageSortMap.containsKey(entity.getId())) {
                // Ranks are handed out in sorted order, so new messages are fixed in creation-time
                // order after all earlier ones.
                messageSortMap.put(entity.getId(), sortCounter++);
            }

        }


    }



    private void messageStateRefresh() {

        Collections.sort(_messages, new Comparator<MessageHistoryEntity>() {
            @Override
            public int compare(MessageHistoryEntity lhs, MessageHistoryEntity rhs) {
                int lc = Integer.MAX_VALUE, rc = Integer.MAX_VALUE;
                if(messageSortMap.containsKey(lhs.getId())) {
                    lc = messageSortMap.get(lhs.getId());
                }
                if(messageSortMap.containsKey(rhs.getId())) {
                    rc = messageSortMap.get(rhs.getId());
                }
                return lc == rc ? Long.valueOf(lhs.getCreateTime()).compareTo(rhs.getCreateTime()) : lc - rc;
            }
        });

        long lastTime = 0;
        // Holds the creation time of the friend's latest message, used below to ignore typing
        // signals sent before it.
        long lastTimeOfTarget = 0;
        for (int i = 0; i < _messages.size(); i++) {
            MessageHistoryEntity entity = _messages.get(i);
            entity.setDisplayTime(lastTime == 0 || entity.getCreateTime() - lastTime >= 5 * 60 * 1000);

            lastTime = entity.getCreateTime();

            if (entity.getOwn() == MessageDataProxy.MsgOwnType.kTARGET.ordinal()) {
                lastTimeOfTarget = entity.getCreateTime();
            }

            //更新陣列順序
            if(!messageSortMap.containsKey(entity.getId())) {
                messageSortMap.put(entity.getId(), sortCounter++);
            }

        }

        // The warning row is appended after ranking, so it follows all real messages and never
        // gets a rank. It is rebuilt on each refresh because every caller first refills the list
        // with a fresh copy of the messages.
        if (PeopleAccessor.get().getSelectFriend() != null && PeopleAccessor.get().getSelectFriend().getIntimacy() <= SettingProxy.get().getIntimacyEndangerLimit()) {
            MessageHistoryEntity intimacyDangerEntity = new MessageHistoryEntity();
            intimacyDangerEntity.setSpecialType(MessageDataProxy.MsgSpecialType.INTIMACY_DANGER.ordinal());
            _messages.add(intimacyDangerEntity);
        }

        // Without a selected friend there is no uid to check for typing, so nothing more is added.
        if (PeopleAccessor.get().getSelectFriend() == null) {
            return;
        }

        /* 消息正在输入的特殊显示 */
        final String uid = PeopleAccessor.get().getSelectFriend().getUid();
        // The typing row appears only when the friend's typing signal was sent after their last
        // message and was received locally less than 5000 ms ago; a signal received 3000 ms ago
        // stays valid for another 2000 ms.
        if(MessageDataProxy.get().isReceivingTyping(uid) && MessageDataProxy.get().getReceivingTyping(uid).sendTime > lastTimeOfTarget && MessageDataProxy.get()
                .getReceivingTyping(uid).localTime + 5000L > System.currentTimeMillis()) {
            MessageHistoryEntity typingEntity = new MessageHistoryEntity();
            typingEntity.setOwn(MessageDataProxy.MsgOwnType.kTARGET.ordinal());
            typingEntity.setFriendUID(uid);
            typingEntity.setType(MessageDataProxy.MsgContentType.kTYPING.ordinal());
            _messages.add(typingEntity);

            // The no-argument Handler binds to the calling thread's Looper, so this refresh must
            // run on a thread that has one.
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Polls once a second: when the signal is gone or older than 5000 ms it posts
                    // MESSAGE_UI_DISPLAY and stops, and otherwise it reschedules itself. Each
                    // refresh that adds a typing row starts its own poll, and the row stays in
                    // _messages until a later setEntities rebuilds the list.
                    if(MessageDataProxy.get().getReceivingTyping(uid) == null || MessageDataProxy.get()
                            .getReceivingTyping(uid).localTime + 5000L <= System.currentTimeMillis()) {
                        //正在输入计时结束
                        MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                }
            };

            handler.postDelayed(runnable, 1000);
        }

    }

    /**
     * Replaces the friend messages and re-runs sorting and flagging. The sort map is kept, so
     * known messages keep their ranks, and notifyDataSetChanged is not called here.
     */
    public void setEntities(List<MessageHistoryEntity> messages) {
        _messages.clear();
        _messages.addAll(messages);
        messageStateRefresh();

        closeOperationLayout();
    }

    public void setAdminEntities(List<AdminMessageHistoryEntity> messages) {
        _adminMessages.clear();
        _adminMessages.addAll(messages);
        adminMessageStateRefresh();

        closeOperationLayout();
    }

    /**
     * Appends a marker row owned by sBE_REMOVED to the friend list and redraws; the next
     * setEntities drops this row.
     */
    public void beRemoved() {
        MessageHistoryEntity entity = new MessageHistoryEntity();
        entity.setOwn(MessageDataProxy.MsgOwnType.sBE_REMOVED.ordinal());
        _messages.add(entity);
        notifyDataSetChanged();
    }

    public void clearPhotoCache() {
        getHolder().adapterHelper.clearPhotoCache();
    }

    public void closeOperationLayout() {
        getHolder().operationHelper.closeOperationLayout();
    }


    @Override
    public int getCount() {
        return isAdmin ? _adminMessages.size() : _messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;
        if (isAdmin){
            AdminMessageHistoryEntity item = _adminMessages.get(position);
            // Each own and content pair gets its own type: own times the number of content types,
            // plus the content ordinal. With 10 content types, own 1 and content ordinal 3 give
            // 13. This stays within getViewTypeCount only while own is an ordinal of MsgOwnType.
            int own = item.getOwn() * MessageDataProxy.MsgContentType.values().length;
            viewType = own + MessageDataProxy.MsgContentType.getType(item.getType()).ordinal();
        }else {
            MessageHistoryEntity item = _messages.get(position);
            int own = item.getOwn() * MessageDataProxy.MsgContentType.values().length;
            viewType = own + MessageDataProxy.MsgContentType.getType(item.getType()).ordinal();
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Both branches give the same count, own types times content types, which is the range
        // getItemViewType produces.
        return isAdmin ? MessageDataProxy.MsgOwnType.values().length * MessageDataProxy.MsgContentType.values().length
                : MessageDataProxy.MsgOwnType.values().length * MessageDataProxy.MsgContentType.values().length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return isAdmin ? _adminMessages.get(position) : _messages.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result;
        if (isAdmin){
            AdminMessageHistoryEntity item = _adminMessages.get(position);
            // The shared adapterHelper builds or recycles the row; this adapter only picks the
            // entity for the current mode.
            result = getHolder().adapterHelper.getView(item, position, convertView, parent);
        }else {
            MessageHistoryEntity item = _messages.get(position);
            result = getHolder().adapterHelper.getView(item, position, convertView, parent);
        }
        return result;
    }



    /**
     * Returns null until the first adapter is constructed.
     */
    public static Holder getHolder() {
        return holder;
    }

    public static class Holder {

        public MessageListAdapter adapter;
        public MessageAdapterHelper adapterHelper;
        public MessageOperationHelper operationHelper;

        public Holder(MessageListAdapter adapter, MessageAdapterHelper adapterHelper, MessageOperationHelper operationHelper) {
            this.adapter = adapter;
            this.adapterHelper = adapterHelper;
            this.operationHelper = operationHelper;
        }

    }



}
