/*
 * Backs a swipeable list of followed events. Each row shows the title, the cover from a local
 * thumbnail, a created-on time, an unread badge from CallLossProxy and a state icon. Tapping a row
 * opens EventDetailActivity, and a long press opens the row to reveal its delete button. Delete
 * sends a DateDisLikeRequest after a 500 ms delay. On success it drops the entity locally, clears
 * its loss record, updates FollowEventManager and sends two UI notifications. Rows are reused
 * through a ViewHolder kept in the container's tag and a touch listener kept in the front view's
 * tag.
 */
package com.welrorel.home.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.CallLossEntity;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.event.activity.EventDetailActivity;
import com.welrorel.event.model.FollowEventManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.session.model.CallLossProxy;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateDisLikeRequest;
import com.welrorel.ui.FSListView.FSListView;
import com.welrorel.ui.FSListView.FSListViewAdapter;
import com.welrorel.ui.FSListView.FSListViewTouchListener;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.melnedor.ThreadHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class MyFavoriteEventAdapter extends FSListViewAdapter {
    /**
     * The adapter keeps its own list. setData copies the elements in, so later changes to the
     * caller's list don't affect the rows.
     */
    private ArrayList<GhostEventEntity> _entities = new ArrayList<GhostEventEntity>();

    public MyFavoriteEventAdapter(Context context, FSListView myListView, int itemLayoutId, int frontViewId, int backViewId) {
        super(context, myListView, itemLayoutId, frontViewId, backViewId);
    }

    /**
     * Replaces the contents wholesale and does not notify the list view itself.
     */
    public void setData(List<GhostEventEntity> entities) {
        _entities.clear();
        _entities.addAll(entities);
    }

    @Override
    public int getCount() {
        return _entities.size();
    }

    @Override
    public Object getItem(int i) {
        return _entities.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids change whenever setData or a removal shifts the
        // items.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // For a new row, a touch listener is bound to its front and back views and stored in
            // the front view's tag, where the rest of getView reads it back.
            FSViewHolder viewHolder = new FSViewHolder();
            holder = new ViewHolder(viewHolder.container);
            final FSListViewTouchListener listener = new FSListViewTouchListener(viewHolder.frontView, viewHolder.backView, getMyListView());
            viewHolder.frontView.setOnTouchListener(listener);
            viewHolder.frontView.setTag(listener);
            viewHolder.container.setTag(holder);
            getViewHoldersMap().put(position, viewHolder);
        } else {
            // For a reused row, the holder comes back from the container tag set when the row was
            // created.
            holder = (ViewHolder) convertView.getTag();
        }
        final ViewHolder holder1 = holder;
        final GhostEventEntity entity = _entities.get(position);

        holder.title.setText(entity.getTitle());

        // The delete click handler reads the entity from this tag, so a reused row deletes the
        // entity it currently shows, not the one it first showed.
        holder.delete.setTag(entity);

        CallLossEntity lossEntity = CallLossProxy.get().findLossEntity(entity.getDateID());
        if (lossEntity != null) {
            int unread = lossEntity.getUnread();

            // The badge shows only when the loss record is visible and has unread items. Counts
            // above 99 are capped, so 42 shows "42" and 150 shows "99+".
            holder.badge.setVisibility(lossEntity.getVisible() > 0 && unread > 0
                    ? View.VISIBLE : View.GONE);
            holder.badge.setText(unread <= 99
                    ? String.valueOf(unread) : "99+");
        } else {
            holder.badge.setVisibility(View.GONE);
        }

        File file = new File(entity.getPosterThumbPath());
        if (file.exists()) {
            // Decodes the full file during each bind. With no thumbnail the image is cleared, so a
            // reused row does not keep the previous cover.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            holder.cover.setImageBitmap(bitmap);
        } else {
            holder.cover.setImageBitmap(null);
        }

        String strTime = MyFacade.getContext().getString(R.string.common_create_on);
        long serverTime = entity.getServerTime();
        // The server time is read as epoch milliseconds, the unit Date(long) expects.
        Date date = new Date(serverTime);
        strTime = strTime + " " + CommonUtils.getDayStringOfCreatedOn(date);
        holder.time.setText(strTime);


        ActivityState state = ActivityState.findByValue(entity.getState());
        if (state == null){
            // An unknown state value is treated as CLOSED and gets the closed icon.
            state = ActivityState.CLOSED;
        }
        switch (state) {
            case PUBLISHED: {
                holder.state.setVisibility(View.GONE);
                break;
            }
            case PULLED:
            case SILENTLY_PULLED: {
                holder.state.setVisibility(View.VISIBLE);
                holder.state.setImageResource(R.drawable.ic_my_date_pulled);
                break;
            }
            case CLOSED:
            case EXPIRED:
                holder.state.setVisibility(View.VISIBLE);
                holder.state.setImageResource(R.drawable.ic_my_date_closed);
                break;
            // Any other state leaves the icon's visibility and image unchanged.
            default:
                break;
        }

        final FSListViewTouchListener listener = (FSListViewTouchListener) holder.frontView.getTag();
        listener.setButtons(new View[]{holder.delete});
        // Resets a reused row to closed, so it does not appear swiped open from its previous item.
        listener.closeImmediately();
        listener.setOnTouchClickListener(new FSListViewTouchListener.OnTouchClickListener() {

            @Override
            public void onClick() {
                Intent intent = new Intent(getContext(), EventDetailActivity.class);
                intent.putExtra("eID", entity.getDateID());
                intent.putExtra("single", true);
                getContext().startActivity(intent);
            }

            @Override
            public void onLongClick() {
                // A long press reveals the delete button without performing any action.
                listener.open();
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FSListViewTouchListener friendlistener = (FSListViewTouchListener) holder1.frontView.getTag();
                // Acts only while the row is open, so a tap reaching the hidden delete button does
                // nothing.
                if (friendlistener.isOpened()) {
                    GhostEventEntity entity = (GhostEventEntity) view.getTag();
                    doPassEvent(entity);
                    // Closes the row at once, while the request itself starts after the 500 ms
                    // delay in doPassEvent.
                    listener.close();
                }
            }
        });

        return holder.convertView;
    }

    /**
     * After 500 ms it shows a progress dialog and runs a DateDisLikeRequest on a new thread. Both
     * result callbacks go through ThreadHelper.run before touching the list, dialog or proxies.
     */
    private void doPassEvent(final GhostEventEntity entity) {
        ThreadHelper.runDelay(500, new Runnable() {
            @Override
            public void run() {
                final MyProgressDialog networkProgressView = new MyProgressDialog(getContext());
                networkProgressView.show();
                final PlayerProxy player = PlayerProxy.get();

                String uid = player.getUID();
                String token = player.getToken();

                new Thread(new DateDisLikeRequest(uid, token, entity.getDateID(), new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        LogUtil.d("取消感兴趣成功");
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                // Removes the entity by equality from this adapter's own list; the
                                // progress dialog is finished right after.
                                _entities.remove(entity);
                                networkProgressView.progressDone("");

                                CallLossProxy.get().removeByEventID(entity.getDateID());

                                FollowEventManager.get().remove(entity.getDateID());
                                // After the entity is removed from FollowEventManager, the manager
                                // reloads through readDataFromSQL(30), and two UI notifications
                                // announce the change.
                                FollowEventManager.get().readDataFromSQL(30);
                                MyFacade.get().sendUINotification("EventUiChangedForce");
                                MyFacade.get().sendUINotification("UiUpdateMyFollowEvent");
                            }
                        });
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("取消感兴趣失败, !" + code);
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                networkProgressView.dismiss();
                                // The failure dialog is built on the facade context, not the
                                // adapter's context.
                                MyDialog.showSimpleDialogYellowBtn(MyFacade.getContext(),
                                        MyFacade.getContext().getString(R.string.common_connect_failure),
                                        MyFacade.getContext().getString(R.string.okay));
                            }
                        });

                    }
                })).start();
            }
        });
    }

    /**
     * Looks up each row's views once when the row is created; the front and back ids come from the
     * base adapter.
     */
    class ViewHolder {
        View convertView;

        View frontView;
        View backView;

        View delete;
        ImageView cover;
        TextView title;
        TextView time;
        TextView badge;
        ImageView state;

        public ViewHolder(View convertView) {
            this.convertView = convertView;

            this.frontView = convertView.findViewById(getFrontViewId());
            this.backView = convertView.findViewById(getBackViewId());

            this.delete = convertView.findViewById(R.id.my_interested_list_item_delete);
            this.cover = (ImageView) convertView.findViewById(R.id.my_interested_list_item_photo);
            this.title = (TextView) convertView.findViewById(R.id.my_interested_list_item_title);
            this.time = (TextView) convertView.findViewById(R.id.my_interested_list_item_time);
            this.badge = (TextView) convertView.findViewById(R.id.my_interested_list_item_badge);
            this.state = (ImageView) convertView.findViewById(R.id.my_interested_list_item_state);
        }
    }
}
