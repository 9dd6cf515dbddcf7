/*
 * Binds followed events into a swipeable list whose rows open an event's details on tap and reveal
 * a delete button on long press. setData copies the caller's list without notifying the view, so
 * callers refresh it themselves. getView resolves each follow entry to its event through
 * GhostEventManager, then fills in the title, the unread badge from CallLossProxy, the poster
 * thumbnail, the creation time and a state icon. The delete button calls doPassEvent, which waits
 * 500 ms, shows a progress dialog and sends a DateDisLikeRequest. On success it drops the event
 * from CallLossProxy and FollowEventManager and sends two UI notifications; on failure it shows an
 * error dialog.
 */
package com.welrorel.home.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.CallLossEntity;
import com.welrorel.coredata.entities.FollowEventEntity;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.event.activity.EventDetailActivity;
import com.welrorel.event.model.FollowEventManager;
import com.welrorel.event.model.GhostEventManager;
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
import org.xutils.x;

public class FollowEventAdapter extends FSListViewAdapter {
	private ArrayList<FollowEventEntity> _data = new ArrayList<FollowEventEntity>();
	
	public FollowEventAdapter(Context context, FSListView myListView,
			int itemLayoutId, int frontViewId, int backViewId) {
		super(context, myListView, itemLayoutId, frontViewId, backViewId);
	}
	
	public void setData(List<FollowEventEntity> data) {
		_data.clear();
		_data.addAll(data);
	}
	
	public void clear() {
		_data.clear();
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		return _data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// The new FSViewHolder's container becomes this row's view. The front view's touch
			// listener is stored in its tag so later binds of a recycled row can retrieve it. The
			// record is keyed by the position the row was first created for.
			FSViewHolder viewHolder = new FSViewHolder();
			holder = new ViewHolder(viewHolder.container);
			
			FSListViewTouchListener listener = new FSListViewTouchListener(viewHolder.frontView, viewHolder.backView, getMyListView());
			viewHolder.frontView.setOnTouchListener(listener);
			viewHolder.frontView.setTag(listener);
			viewHolder.container.setTag(holder);
			getViewHoldersMap().put(position, viewHolder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Any failure while binding, such as no event found for the id, is logged and the row is
		// returned with its title, cover and delete action cleared.
		try {
			final FollowEventEntity followEvent = _data.get(position);
			final GhostEventEntity entity = GhostEventManager.get().findEntity(followEvent.getDateID());
			holder.title.setText(entity.getTitle());
			holder.delete.setTag(entity);
			
			CallLossEntity lossEntity = CallLossProxy.get().findLossEntity(entity.getDateID());
			if (null != lossEntity) {
				int unread = lossEntity.getUnread();
				// The badge needs both a positive visible flag and unread messages. Its text is
				// capped, so 99 shows "99" while 150 shows "99+". The text is set even when the
				// badge is hidden.
				holder.badge.setVisibility(lossEntity.getVisible() > 0 && unread > 0 ? View.VISIBLE : View.GONE);
				holder.badge.setText(unread <= 99 ? String.valueOf(unread) : "99+");
			} else {
				holder.badge.setVisibility(View.GONE);
			}
			
			File file = new File(entity.getPosterThumbPath());
			if (file.exists()) {
				holder.cover.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
			} else {
				// Clearing the cover keeps a recycled row from showing the previous event's
				// poster.
				holder.cover.setImageBitmap(null);
			}
			
			String strTime = MyFacade.getContext().getString(R.string.common_create_on);
			long serverTime = entity.getServerTime();
			Date date = new Date(serverTime);
			// The result is the localized "created on" label, a space, then CommonUtils' day
			// string for the event's server time.
			strTime = strTime + " " + CommonUtils.getDayStringOfCreatedOn(date);
			holder.time.setText(strTime);
			
			ActivityState state = ActivityState.findByValue(entity.getState());
			// A state value with no matching ActivityState is displayed as closed.
			if (state == null) {
				state = ActivityState.CLOSED;
			}
			switch (state) {
				case CLOSED:
				case EXPIRED:
					holder.state.setVisibility(View.VISIBLE);
					holder.state.setImageResource(R.drawable.ic_my_date_closed);
					break;
				case PULLED:
				case SILENTLY_PULLED:
					holder.state.setVisibility(View.VISIBLE);
					holder.state.setImageResource(R.drawable.ic_my_date_pulled);
					break;
				case PUBLISHED:
					holder.state.setVisibility(View.GONE);
					break;
			}
			
			// The listener comes from the tag because the row may be recycled. closeImmediately
			// resets any swipe left open by the item this row showed before.
			final FSListViewTouchListener listener = (FSListViewTouchListener)holder.frontView.getTag();
			listener.setButtons(new View[] { holder.delete });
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
					listener.open();
				}});
			
			// The holder is copied into a final local so the click handler below can read it.
			final ViewHolder holder1 = holder;
			holder.delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Delete acts only while the row is swiped open. The event is read from the
					// button's tag, which the current bind set, so it matches the item now shown.
					if (((FSListViewTouchListener)holder1.frontView.getTag()).isOpened()) {
						GhostEventEntity entity = (GhostEventEntity) v.getTag();
						doPassEvent(entity);
						listener.close();
					}
				}});

		} catch (Exception e) {
			LogUtil.e("error", e);
			holder.title.setText(null);
			holder.cover.setImageBitmap(null);
			holder.delete.setTag(null);
			holder.delete.setOnClickListener(null);
		}
		
		return holder.convertView;
	}
	
	private void doPassEvent(GhostEventEntity entity) {
		// The progress dialog and the request both wait 500 ms after the tap.
		ThreadHelper.runDelay(500, new Runnable() {

			@Override
			public void run() {
				final MyProgressDialog networkProgressView = new MyProgressDialog(getContext());
				networkProgressView.show();
				
				PlayerProxy player = PlayerProxy.get();
				String uid = player.getUID();
				String token = player.getToken();
				// The request carries the player's uid and token with the event's date id and is
				// run through xUtils' task manager.
				x.task().run(new DateDisLikeRequest(uid, token, entity.getDateID(), new RequestBase.OnResultListener() {

					@Override
					public void onSuccess(HashMap<String, Object> results) {
						LogUtil.d("取消感兴趣成功");
						ThreadHelper.run(new Runnable() {

							@Override
							public void run() {
								_data.remove(entity);
								networkProgressView.progressDone("");
								
								// The event is removed from the unread-loss records and the follow
								// list before the notifications, so listeners reading them see it
								// gone.
								CallLossProxy.get().removeByEventID(entity.getDateID());
								
								FollowEventManager.get().remove(entity.getDateID());
								MyFacade.get().sendUINotification("FollowEventUiChangedFast");
								MyFacade.get().sendUINotification("EventUiChangedForce");
							}
						});

					}

					@Override
					public void onFailure(ReturnCode code) {
						LogUtil.e("取消感兴趣失败, !" + code);
						ThreadHelper.run(new Runnable() {

							@Override
							public void run() {
								// Only the dialogs change on failure; the event stays in the data,
								// so its row remains listed.
								networkProgressView.dismiss();
								MyDialog.showSimpleDialogYellowBtn(MyFacade.getContext(), MyFacade.getContext().getString(R.string.common_connect_failure), MyFacade.getContext().getString(R.string.okay));
							}
						});

					}

				}));
				
			}});
		
	}

	/**
	 * Inner rather than static so it can read the adapter's front and back view ids.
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
	    	
	    	// These ids are the ones passed to the adapter's constructor.
	    	frontView = convertView.findViewById(getFrontViewId());
	    	backView = convertView.findViewById(getBackViewId());
	    	
	        delete = convertView.findViewById(R.id.my_interested_list_item_delete);
	        cover = (ImageView) convertView.findViewById(R.id.my_interested_list_item_photo);
	        title = (TextView)convertView.findViewById(R.id.my_interested_list_item_title);
	        time = (TextView)convertView.findViewById(R.id.my_interested_list_item_time);
	        badge = (TextView)convertView.findViewById(R.id.my_interested_list_item_badge);
	        state = (ImageView)convertView.findViewById(R.id.my_interested_list_item_state);

	    }
	}
}
