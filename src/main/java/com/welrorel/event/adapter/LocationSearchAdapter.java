/*
 * Adapts the POI search results held by LocationSearchProxy for a list. refresh replaces the
 * adapter's rows with the proxy's current list, loadMore appends it to them, and both notify the
 * list. getView recycles row views through a ViewHolder stored in the view's tag and records the
 * last view it returned for each position in _viewMap, which getViewByPosition reads back. The
 * more-mode flag hides each row's end space and icon.
 */
package com.welrorel.event.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.LocationSearchProxy;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationSearchAdapter extends BaseAdapter {
	private ArrayList<PoiInfo> _locationList = new ArrayList<>();
	/**
	 * A recycled view can be stored under several positions; each entry only holds the view last
	 * returned for that position.
	 */
	private HashMap<Integer, View> _viewMap = new HashMap<>();
	// 更多模式，不需要右侧小图标
	private boolean isMoreMode = false;

	public LocationSearchAdapter() {
	}

	public LocationSearchAdapter(boolean isMoreMode) {
		this.isMoreMode = isMoreMode;
	}

	public void refresh() {
		_locationList.clear();
		// A null proxy list leaves the adapter empty after refresh, and the list is still
		// notified.
		if (LocationSearchProxy.get().getPoiInfoList() != null) {
			_locationList.addAll(LocationSearchProxy.get().getPoiInfoList());
		}
		notifyDataSetChanged();
	}

	public void loadMore() {
		// The existing rows are kept, and the proxy's whole current list is added after them with
		// no check for repeats.
		if (LocationSearchProxy.get().getPoiInfoList() != null) {
			_locationList.addAll(LocationSearchProxy.get().getPoiInfoList());
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _locationList.size();
	}

	@Override
	public PoiInfo getItem(int position) {
		return _locationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever rows are replaced.
		return position;
	}

	public String getName(int position) {
		return _locationList.get(position).name;
	}

	/**
	 * Each POI here must carry a location, since it is read without a null check; the same holds
	 * for getLongitude.
	 */
	public double getLatitude(int position) {
		return _locationList.get(position).location.latitude;
	}

	public double getLongitude(int position) {
		return _locationList.get(position).location.longitude;
	}
	
	public String getAddress(int position) {
		return _locationList.get(position).address;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PoiInfo poiInfo = _locationList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// The inflater comes from the application context via MyFacade. Passing parent with
			// attachToRoot false applies the parent's layout params but leaves adding the view to
			// the list.
			LayoutInflater inflater = (LayoutInflater) MyFacade.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_location, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Only hiding happens here; nothing in getView sets these views visible again.
		if (isMoreMode) {
			holder.space.setVisibility(View.GONE);
			holder.icon.setVisibility(View.GONE);
		}
		holder.name.setText(poiInfo.name);
		holder.address.setText(poiInfo.address);
		_viewMap.put(position, holder.convertView);
		return holder.convertView;
	}

	public View getViewByPosition(int position) {
		return _viewMap.get(position);
	}

	class ViewHolder {
		/**
		 * The root view is kept so getView can return it and record it in _viewMap.
		 */
		View convertView;
		TextView name;
		TextView address;
		View space;
		View icon;

		public ViewHolder(View convertView) {
			this.convertView = convertView;
			name = (TextView) convertView.findViewById(R.id.item_location_name);
			address = (TextView) convertView.findViewById(R.id.item_location_address);
			space = convertView.findViewById(R.id.item_location_end_space);
			icon = convertView.findViewById(R.id.item_location_icon);
		}
	}

}
