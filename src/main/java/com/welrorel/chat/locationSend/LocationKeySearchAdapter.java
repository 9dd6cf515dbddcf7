/*
 * Adapts a list of Baidu PoiInfo places to rows of item_location, each showing the place's name,
 * its address and an icon. refresh replaces the rows, loadMore appends a page, and clear empties
 * the list. Each of them tells the list to redraw. The accessors read fields of the place at a
 * position, so callers can act on a tapped row. isMarked decides whether the icon shows. It
 * returns false here, and LocationNearBySearchAdapter overrides it to mark the chosen row.
 */
package com.welrorel.chat.locationSend;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the location sender's keyword search: name and address of each place found.
 */
public class LocationKeySearchAdapter extends BaseAdapter {
    /**
     * Protected, so subclasses read the same list that getCount and getView use.
     */
    protected final ArrayList<PoiInfo> _locationList = new ArrayList<>();

    /** Replaces the rows; a null page leaves the list empty. */
    public void refresh(List<PoiInfo> items) {
        _locationList.clear();
        loadMore(items);
    }

    /**
     * A null page adds nothing but still redraws. This is how refresh(null) ends up with an empty
     * list.
     */
    public void loadMore(List<PoiInfo> items) {
        if (items != null) {
            _locationList.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void clear() {
        _locationList.clear();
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
        // The position serves as the id, so ids are only valid until the list next changes.
        return position;
    }

    public String getName(int position) {
        return _locationList.get(position).name;
    }

    public String getAddress(int position) {
        return _locationList.get(position).address;
    }

    public double getLatitude(int position) {
        return _locationList.get(position).location.latitude;
    }

    public double getLongitude(int position) {
        return _locationList.get(position).location.longitude;
    }

    /** Whether the row's mark (item_location_icon) shows. */
    protected boolean isMarked(int position) {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. Every field is set again below, so nothing from its
        // previous place remains.
        if (convertView == null) {
            convertView = LayoutInflater.from(MyFacade.getContext()).inflate(R.layout.item_location, parent, false);
        }
        PoiInfo info = _locationList.get(position);
        ((TextView) convertView.findViewById(R.id.item_location_name)).setText(info.name);
        ((TextView) convertView.findViewById(R.id.item_location_address)).setText(info.address);
        // INVISIBLE rather than GONE keeps the icon's space, so text stays aligned whether a row
        // is marked or not.
        convertView.findViewById(R.id.item_location_icon).setVisibility(isMarked(position) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
