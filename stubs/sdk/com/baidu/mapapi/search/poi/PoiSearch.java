/*
 * Stand-in for the Baidu search SDK's PoiSearch (not served by any registry): searches the shipped places data
 * (keyword in name/address; in a city, or within a radius sorted by distance), pages the matches and answers on
 * the main thread like the SDK.
 */
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.PlacesData;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches PlacesData instead of Baidu's online service and posts each page to the listener on the
 * main thread. The page capacity is raised to at least 1. A negative page number, or one past the
 * last match, gives RESULT_NOT_FOUND with null pois.
 */
public class PoiSearch {
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        if (option == null || option.city == null || option.keyword == null) return false;
        return answer(PlacesData.matching(option.keyword, option.city), option.pageNum, option.pageCapacity);
    }

    public boolean searchNearby(PoiNearbySearchOption option) {
        if (option == null || option.location == null || option.keyword == null) return false;
        List<PlacesData.Place> near = new ArrayList<>();
        for (PlacesData.Place p : PlacesData.byDistance(PlacesData.matching(option.keyword, null), option.location)) {
            if (DistanceUtil.getDistance(option.location, p.location) <= option.radius) near.add(p);
        }
        return answer(near, option.pageNum, option.pageCapacity);
    }

    private boolean answer(List<PlacesData.Place> found, int pageNum, int pageCapacity) {
        if (listener == null) return false;
        final OnGetPoiSearchResultListener l = listener;
        int capacity = Math.max(1, pageCapacity);
        final PoiResult result = new PoiResult();
        result.currentPageNum = pageNum;
        result.totalPageNum = (found.size() + capacity - 1) / capacity;
        int from = pageNum * capacity;
        if (pageNum < 0 || from >= found.size()) {
            result.error = PoiResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            result.pois = new ArrayList<>();
            for (PlacesData.Place p : found.subList(from, Math.min(found.size(), from + capacity))) {
                PoiInfo info = new PoiInfo();
                info.name = p.name;
                info.address = p.address;
                info.location = p.location;
                result.pois.add(info);
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onGetPoiResult(result);
            }
        });
        return true;
    }
}
