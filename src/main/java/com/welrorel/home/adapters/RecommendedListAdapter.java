/*
 * Shows recommended events in a swipe-to-delete list. Each RecommendEventEntity only supplies a
 * date ID, and the row's content comes from the GhostEventEntity that GhostEventManager finds for
 * that ID. Binding fills in a title, a cover, the creation day, an unread badge and a state icon,
 * and a missing cover is requested through an "EngineImagePull" notification. Tapping marks the
 * event accessed, schedules a list refresh and opens its detail screen. The swipe-revealed delete
 * button removes the event from RecommendEventManager and refreshes the same way.
 */
package com.welrorel.home.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.RecommendEventEntity;
import com.welrorel.event.activity.EventDetailActivity;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.RecommendEventManager;
import com.welrorel.host.R;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.ActivityState;
import com.welrorel.ui.FSListView.FSListView;
import com.welrorel.ui.FSListView.FSListViewAdapter;
import com.welrorel.ui.FSListView.FSListViewTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class RecommendedListAdapter extends FSListViewAdapter
{
    /**
     * Filled by copying in setData, so later changes to the caller's list do not show here until
     * setData runs again.
     */
    private ArrayList<RecommendEventEntity> _entities = new ArrayList<>();

    public RecommendedListAdapter(Context context,
                                  FSListView myListView,
                                  int itemLayoutId,
                                  int frontViewId,
                                  int backViewId)
    {
        // The layout and the front/back ids are supplied by the caller, but ViewHolder still looks
        // children up by fixed recommend_list_item ids, so the layout must contain them.
        super(context, myListView, itemLayoutId, frontViewId, backViewId);
    }   //  RecommendedListAdapter()

    public void setData(List<RecommendEventEntity> data)
    {
        _entities.clear();
        _entities.addAll(data);
    }

    public void clear()
    {
        _entities.clear();
    }

    @Override
    public int getCount()
    {
        return _entities.size();
    }

    @Override
    public Object getItem(int position)
    {
        return _entities.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        if (null == convertView) {
            // A new row stores its holder as the container's tag and its touch listener as the
            // front view's tag. Recycled rows read the holder back from the container's tag.
            FSViewHolder fsViewHolder = new FSViewHolder();
            holder = new ViewHolder(fsViewHolder.container);

            final FSListViewTouchListener touchListener =
                    new FSListViewTouchListener(fsViewHolder.frontView, fsViewHolder.backView, getMyListView());
            fsViewHolder.frontView.setOnTouchListener(touchListener);
            fsViewHolder.frontView.setTag(touchListener);

            fsViewHolder.container.setTag(holder);
            // Registers the base-class holder under the position this row was first created for.
            getViewHoldersMap().put(position, fsViewHolder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        RecommendEventEntity item = _entities.get(position);
        // Any failure while binding, such as a lookup that finds no entity, is logged. The row is
        // still returned, with its title, cover and delete action cleared.
        try
        {
            // Final so that both click listeners below can capture it.
            final GhostEventEntity entity = GhostEventManager.get().findEntity(item.getDateID());
            holder.title.setText(entity.getTitle());
            holder.delete.setTag(entity);

            File file = new File(entity.getPosterThumbPath());
            if (file.exists())
            {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                holder.cover.setImageBitmap(bitmap);
            }
            else
            {
                // When the thumbnail file is missing, it sends a request carrying the title, the
                // poster domain, the target path and the "UiUpdateRecommendEvents" command. The
                // cover is cleared until the file exists.
                Bundle bundle = new Bundle();
                bundle.putString("name", entity.getTitle());
                bundle.putString("domain", entity.getPosterDomain());
                bundle.putString("path", file.getAbsolutePath());
                bundle.putString("command", "UiUpdateRecommendEvents");
                MyFacade.get().sendNotification("EngineImagePull", bundle);
                holder.cover.setImageBitmap(null);
            }

            //  time
            String createOn = MyFacade.getContext().getString(R.string.common_create_on);
            long serverTime = entity.getServerTime();
            Date sTime = new Date(serverTime);
            String dateTime = CommonUtils.getDayStringOfCreatedOn(sTime);
            createOn = createOn + " " + dateTime;
            holder.time.setText(createOn);

            //  badge
            boolean isRead = RecommendEventManager.get().checkIsAccessed(entity);
            // The badge is a plain indicator with no count; it stays visible until
            // RecommendEventManager reports the entity as accessed.
            holder.badge.setVisibility(isRead ? View.GONE : View.VISIBLE);

            //  state
            ActivityState state = ActivityState.findByValue(entity.getState());

            // State values that ActivityState does not know are shown with the closed icon.
            if (null == state)
            {
                state = ActivityState.CLOSED;
            }

            switch (state)
            {
                case PUBLISHED:
                    holder.state.setVisibility(View.GONE);
                    break;
                case PULLED:
                case SILENTLY_PULLED:
                    holder.state.setVisibility(View.VISIBLE);
                    holder.state.setImageResource(R.drawable.ic_my_date_pulled);
                    break;
                case CLOSED:
                case EXPIRED:
                    holder.state.setVisibility(View.VISIBLE);
                    holder.state.setImageResource(R.drawable.ic_my_date_closed);
                    break;
            }

            // Reuses this row's listener, registers the delete view as its only button, and snaps
            // the row shut in case a recycled row is still open.
            final FSListViewTouchListener touchListener = (FSListViewTouchListener) holder.frontView.getTag();
            touchListener.setButtons(new View[]{holder.delete});
            touchListener.closeImmediately();

            touchListener.setOnTouchClickListener(new FSListViewTouchListener.OnTouchClickListener()
            {
                @Override
                public void onClick()
                {
                    // Records 0 with StatAccessor and marks the entity accessed with 1. It then
                    // schedules "UiUpdateRecommendEvents" with 500 and opens the detail screen
                    // with the date ID and the "single" flag.
                    StatAccessor.get().setFollowEventWhere(0);
                    RecommendEventManager.get().setAccess(entity, 1);
                    MyFacade.get().sendUINotification(500, "UiUpdateRecommendEvents");

                    Intent intent = new Intent(getContext(), EventDetailActivity.class);
                    intent.putExtra("eID", entity.getDateID());
                    intent.putExtra("single", true);
                    getContext().startActivity(intent);
                }

                @Override
                public void onLongClick()
                {
                    touchListener.open();
                }
            });

            final ViewHolder frontHolder = holder;
            holder.delete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    FSListViewTouchListener listener = (FSListViewTouchListener) frontHolder.frontView.getTag();
                    // Acts only while the row is open. It removes the entity taken from the delete
                    // view's tag, refills the manager's cache, schedules the refresh and closes
                    // the row.
                    if (listener.isOpened())
                    {
                        GhostEventEntity entity = (GhostEventEntity) v.getTag();
                        RecommendEventManager.get().remove(entity);
                        RecommendEventManager.get().fillCache();
                        MyFacade.get().sendUINotification(500, "UiUpdateRecommendEvents");
                        touchListener.close();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            LogUtil.e("error", ex);
            // Clearing the delete view's tag and listener stops a recycled row from acting on an
            // entity left over from an earlier bind.
            holder.title.setText(null);
            holder.cover.setImageBitmap(null);
            holder.delete.setTag(null);
            holder.delete.setOnClickListener(null);
        }

        return holder.convertView;
    }   //  getView()

    /**
     * 推荐约会的ViewHolder
     */
    class ViewHolder
    {
        View convertView;

        public View frontView;
        public View backView;
        public View delete;
        View badge;
        ImageView cover;
        TextView title;
        TextView time;
        ImageView state;

        /**
         * Looks up each child once from the row container. The front and back ids come from the
         * base class.
         */
        public ViewHolder(View view)
        {
            convertView = view;
            frontView = view.findViewById(getFrontViewId());
            backView = view.findViewById(getBackViewId());
            delete = view.findViewById(R.id.recommend_list_item_delete);
            badge = view.findViewById(R.id.recommend_list_item_badge);
            cover = (ImageView) view.findViewById(R.id.recommend_list_item_photo);
            title = (TextView) view.findViewById(R.id.recommend_list_item_title);
            time = (TextView) view.findViewById(R.id.recommend_list_item_time);
            state = (ImageView) view.findViewById(R.id.recommend_list_item_state);
        }
    }   //  ViewHolder
}   //  class RecommendedListAdapter{}
