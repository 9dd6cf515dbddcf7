/*
 * A BaseAdapter base for FSListView that stores the item layout and the ids of each row's front
 * and back views, and closes swiped rows. Each close method goes through the list's live view set
 * and calls the FSListViewTouchListener kept in each view's tag. FSViewHolder inflates one row
 * from the adapter's current layout and ids. The counts, items and views for rows come from the
 * overrides shown here.
 */
package com.welrorel.ui.FSListView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;

public class FSListViewAdapter extends BaseAdapter {

    private Context context;
    private FSListView myListView;

    private int itemLayoutId;
    private int frontViewId;
    private int backViewId;

    /**
     * Row holders keyed by Integer. The adapter only exposes this map, and the setter replaces the
     * reference instead of copying.
     */
    private HashMap<Integer, FSViewHolder> viewHoldersMap = new HashMap<>();

    public FSListViewAdapter(Context context, FSListView myListView, int itemLayoutId, int frontViewId, int backViewId) {
        this.context = context;
        this.myListView = myListView;
        this.itemLayoutId = itemLayoutId;
        this.frontViewId = frontViewId;
        this.backViewId = backViewId;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when rows are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Matches by reference. A view that is not in the list's set is ignored without error.
     */
    public void closeImmediately(View view)
    {
        for (View v : myListView.getViewHashSet()) {
            if (v == view) {
                ((FSListViewTouchListener)v.getTag()).closeImmediately();
            }
        }
    }

    /**
     * Every view in the set must carry an FSListViewTouchListener tag, because each one is cast
     * without a check.
     */
    public void closeAllItems()
    {
        for (View v : myListView.getViewHashSet()) {
            ((FSListViewTouchListener)v.getTag()).close();
        }
    }

    /**
     * Compares by reference, so passing null closes every row.
     */
    public void closeAllItemsExcept(View view)
    {
        for (View v : myListView.getViewHashSet()) {
            if (v != view) {
                ((FSListViewTouchListener)v.getTag()).close();
            }
        }
    }

    public int getItemLayoutId() {
        return itemLayoutId;
    }

    public void setItemLayoutId(int itemLayoutId) {
        this.itemLayoutId = itemLayoutId;
    }

    public int getFrontViewId() {
        return frontViewId;
    }

    public void setFrontViewId(int frontViewId) {
        this.frontViewId = frontViewId;
    }

    public int getBackViewId() {
        return backViewId;
    }

    public void setBackViewId(int backViewId) {
        this.backViewId = backViewId;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public FSListView getMyListView() {
        return myListView;
    }

    public void setMyListView(FSListView myListView) {
        this.myListView = myListView;
    }

    public HashMap<Integer, FSViewHolder> getViewHoldersMap() {
        return viewHoldersMap;
    }

    public void setViewHoldersMap(HashMap<Integer, FSViewHolder> viewHoldersMap) {
        this.viewHoldersMap = viewHoldersMap;
    }

    /**
     * An inner, non-static class: it reads the adapter's context, layout and ids when it is
     * constructed, so changes made through the setters only affect holders created later.
     */
    public class FSViewHolder {
        public View container;
        public View frontView;
        public View backView;

        public FSViewHolder()
        {
            // With a null root, the layout_ attributes on the item's root element are not applied.
            // findViewById returns null if the layout lacks either id.
            container = LayoutInflater.from(context).inflate(itemLayoutId, null);
            frontView = container.findViewById(frontViewId);
            backView = container.findViewById(backViewId);
        }
    }

}
