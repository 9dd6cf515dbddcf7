package com.welrorel.chat.locationSend;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.List;

/**
 * Rows of the places around the map centre; the chosen row is marked. A new first page clears
 * the choice.
 */
public class LocationNearBySearchAdapter extends LocationKeySearchAdapter {
    /**
     * -1 means no row is chosen.
     */
    private int _selectedIndex = -1;

    public int getSelectedIndex() {
        return _selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        _selectedIndex = selectedIndex;
    }

    @Override
    public void refresh(List<PoiInfo> items) {
        // The index refers to the old rows, so a new first page and clear both reset it. loadMore
        // keeps it, because appending does not move earlier rows.
        _selectedIndex = -1;
        super.refresh(items);
    }

    @Override
    public void clear() {
        _selectedIndex = -1;
        super.clear();
    }

    @Override
    protected boolean isMarked(int position) {
        return position == _selectedIndex;
    }
}
