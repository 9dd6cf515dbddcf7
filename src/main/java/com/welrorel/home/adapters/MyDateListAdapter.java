/*
 * Backs a swipe-to-reveal list of the user's own events. Each row shows a title, a state icon, an
 * unread badge, a cover thumbnail and the creation day, and swiping or long-pressing the front
 * view exposes a delete button behind it. Rows are built through the FSListViewAdapter base, which
 * supplies the front/back container and a map of view holders keyed by position. An entity whose
 * event ID is "empty" is drawn as a placeholder row that sends a publish notification when tapped.
 * Deleting marks the entity locally and notifies the UI, then asks the server on a background task
 * and removes the database record only when that request reports success.
 */
package com.welrorel.home.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.activity.MyPublishedEventActivity;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.FanNotificationProxy;
import com.welrorel.session.model.CallLossProxy;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateRemoveRequest;
import com.welrorel.ui.FSListView.FSListView;
import com.welrorel.ui.FSListView.FSListViewAdapter;
import com.welrorel.ui.FSListView.FSListViewTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class MyDateListAdapter extends FSListViewAdapter
{
    /**
     * Starts empty so getCount works before setData runs. setData stores the caller's list
     * reference rather than copying it, so the adapter and the caller share one list, and clear()
     * empties the caller's list too.
     */
    private List<MyEventEntity> _entities = new ArrayList<>();

    public MyDateListAdapter(Context context, FSListView fsListView)
    {
        // Passes the row layout plus the ids of the front and back layers; the base class builds
        // the two-layer row from these, and the swipe touch listener moves between the two layers.
        super(context,
                fsListView,
                R.layout.my_dates_list_item,
                R.id.my_dates_list_item_front,
                R.id.my_dates_list_item_back);
    }   //  MyDateListAdapter()

    /**
     * 设置数据
     * @param events
     */
    public void setData(List<MyEventEntity> events)
    {
        _entities = events;
    }   //  setData()

    /**
     * 清除缓存数据
     */
    public void clear()
    {
        _entities.clear();
    }   //  clear()

    /**
     * 获取所有的实体
     * @return
     */
    public List<MyEventEntity> getEntities()
    {
        return _entities;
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
        // Row ids are simply positions, so an item's id changes whenever items before it are
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder = null;

        final MyEventEntity entity = _entities.get(position);

        // A fresh row gets a new FSViewHolder container, a ViewHolder stored as the container's
        // tag, and one FSListViewTouchListener stored as the front view's tag. Later binds recover
        // both through those tags, so neither tag slot may be reused for anything else.
        if (null == convertView)
        {
            FSViewHolder fsViewHolder = new FSViewHolder();
            holder = new ViewHolder(fsViewHolder.container);

            final FSListViewTouchListener touchListener =
                    new FSListViewTouchListener(fsViewHolder.frontView, fsViewHolder.backView, getMyListView());
            fsViewHolder.frontView.setOnTouchListener(touchListener);
            fsViewHolder.frontView.setTag(touchListener);

            fsViewHolder.container.setTag(holder);
            // Registers the base-class holder under the position the row was first created for;
            // recycled rows take the else branch and are not registered again.
            getViewHoldersMap().put(position, fsViewHolder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        //  增加一个新增的空数据实体
        if (entity.getEventID().equals("empty"))
        {
            holder.emptyLayout.setVisibility(View.VISIBLE);

            FSListViewTouchListener touchLister = (FSListViewTouchListener) holder.frontView.getTag();

            touchLister.setOnTouchClickListener(new FSListViewTouchListener.OnTouchClickListener()
            {
                @Override
                public void onClick()
                {
                    //  click 跳Event页面
                    MyFacade.get().sendUINotification("EventUiPublishFromMyEventList");
                }

                @Override
                public void onLongClick()
                {
                }
            });

            // Returns before any of the normal bindings below run.
            return holder.convertView;
        }
        else
        {
            // Hides the placeholder overlay again, since a recycled row may have shown it during
            // an earlier bind.
            holder.emptyLayout.setVisibility(View.GONE);
        }


        // Values that ActivityState does not know come back as null and are shown with the closed
        // icon.
        ActivityState state = ActivityState.findByValue(entity.getState());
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

        holder.title.setText(entity.getTitle());
        holder.delete.setTag(entity);

        // The badge sums the fan notification count and the CallLossProxy unread count for this
        // event. Totals above 99 are capped in the label: 150 shows "99+", 7 shows "7", and 0
        // hides the badge.
        long unreadTotal = FanNotificationProxy.get().getAccessCountBy(entity.getEventID());
        unreadTotal += CallLossProxy.get().getSIUnreadCount(entity.getEventID());
        if (unreadTotal > 0)
        {
            String unreadCounter = unreadTotal > 99 ? "99+" : String.valueOf(unreadTotal);
            holder.badge.setVisibility(View.VISIBLE);
            holder.badge.setText(unreadCounter);
        }
        else
        {
            holder.badge.setVisibility(View.GONE);
        }

        // The thumbnail is decoded synchronously from a local path. A missing file clears the
        // image so that a recycled row does not keep another event's cover.
        File file = new File(entity.getPosterThumbnail());
        if (file.exists())
        {
            holder.cover.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
        }
        else
        {
            holder.cover.setImageBitmap(null);
        }

        // The label is the localized "created on" prefix, a space, then CommonUtils' day string
        // for the entity's server time, read as milliseconds.
        String createOn = MyFacade.getContext().getString(R.string.common_create_on);
        long serverTime = entity.getServerTime();
        Date sTime = new Date(serverTime);
        String dateTime = CommonUtils.getDayStringOfCreatedOn(sTime);
        createOn = createOn + " " + dateTime;
        holder.time.setText(createOn);

        // Reuses this row's listener. It registers the delete view as its only button and snaps
        // the row shut, since a recycled row may still be swiped open.
        final FSListViewTouchListener touchListener = (FSListViewTouchListener) holder.frontView.getTag();
        touchListener.setButtons(new View[]{holder.delete});
        touchListener.closeImmediately();

        touchListener.setOnTouchClickListener(new FSListViewTouchListener.OnTouchClickListener()
        {
            @Override
            public void onClick()
            {
                // A tap opens the event's published page and passes its ID under "eID".
                Intent intent = new Intent(getContext(), MyPublishedEventActivity.class);
                intent.putExtra("eID", entity.getEventID());
                getContext().startActivity(intent);
            }

            @Override
            public void onLongClick()
            {
                touchListener.open();
            }
        });

        // Copies the holder into a final local so that the anonymous listener can read it.
        final ViewHolder frontHolder = holder;
        holder.delete.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                FSListViewTouchListener listener = (FSListViewTouchListener) frontHolder.frontView.getTag();
                // Deletion proceeds only while the row is swiped open. The entity comes from the
                // delete view's tag, which was set during this bind.
                if (listener.isOpened())
                {
                    MyEventEntity entity = (MyEventEntity) v.getTag();
                    removeDate(entity);
                }
            }
        });

        return holder.convertView;
    }   //  getView()

    /**
     * 删除约会
     * @param entity
     */
    private void removeDate(final MyEventEntity entity)
    {
        //  移除相关消息
        FanNotificationProxy.get().removeBy(entity.getEventID());
        FanNotificationProxy.get().reset();
        // These local steps run first and synchronously: the entity is flagged -1, dropped from
        // the manager's cache and saved. This happens before any network call.
        final MyEventManager proxy = MyEventManager.get();
        entity.setState(-1);    //  已删除状态
        proxy.removeCache(entity);
        proxy.saveEntity(entity);
        // Notifies the UI after the local change has been saved.
        MyFacade.get().sendUINotification("UiNotificationComing");

        // The server request runs on an xUtils background task. The database row is deleted only
        // if removeDateOnServer returns true; otherwise it stays saved with state -1.
        x.task().run(new Runnable()
        {
            @Override
            public void run()
            {
                //  I 将活动从服务器删除
                if (removeDateOnServer(entity))
                {
                    //  II 活动删除成功后再将其从本地数据库中删除
                    proxy.removeEntity(entity);
                }
            }
        });
    }   //  removeDate()

    /**
     * 删除服务器上的约会
     * @param entity
     */
    private boolean removeDateOnServer(MyEventEntity entity)
    {
        // Builds a DateRemoveRequest from the player's uid and token plus the event ID, then runs
        // it in place.
        PlayerProxy playerProxy = PlayerProxy.get();

        String uid = playerProxy.getUID();
        String token = playerProxy.getToken();

        // A one-element array lets the anonymous listener record the outcome, because it can only
        // capture effectively final locals.
        final boolean[] ret = {false};

        DateRemoveRequest request = new DateRemoveRequest(uid, token, entity.getEventID(), new RequestBase.OnResultListener()
        {
            @Override
            public void onSuccess(HashMap<String, Object> hashMap)
            {
                ret[0] = true;
            }

            @Override
            public void onFailure(ReturnCode returnCode)
            {
                LogUtil.e("在服务器上删除约会失败, " + returnCode);
            }
        });
        request.run();

        // Returns true only if onSuccess ran before run() returned. A failure is logged with its
        // return code and leaves the result false.
        return ret[0];
    }   //  removeDateOnServer()


    /**
     * ViewHolder
     */
    class ViewHolder
    {
        View convertView;

        public View frontView;
        public View backView;
        public View delete;
        public ImageView cover;
        public TextView title;
        public TextView time;
        public TextView badge;
        public ImageView state;

        RelativeLayout emptyLayout;

        /**
         * Looks up each child once by id from the row container. The front and back ids come from
         * the base class; the rest are fixed my_dates ids that the layout must contain.
         */
        public ViewHolder(View view)
        {
            convertView = view;
            frontView = view.findViewById(getFrontViewId());
            backView = view.findViewById(getBackViewId());
            delete = view.findViewById(R.id.my_dates_list_item_delete);
            cover = (ImageView) view.findViewById(R.id.my_dates_list_item_photo);
            title = (TextView) view.findViewById(R.id.my_dates_list_item_title);
            badge = (TextView) view.findViewById(R.id.my_dates_list_item_badge);
            state = (ImageView) view.findViewById(R.id.my_dates_list_item_state);
            time = (TextView) view.findViewById(R.id.my_dates_list_item_time);
            emptyLayout = (RelativeLayout) view.findViewById(R.id.my_event_list_item_empty);
        }
    }   //  ViewHolder
}   //  class MyDateListAdapter{}
