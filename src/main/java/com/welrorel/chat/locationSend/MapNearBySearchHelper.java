/*
 * Runs paged Baidu POI searches around a point and publishes the outcome as UI notifications named
 * with a per-instance prefix. The shared instance uses "UI_SEARCH" and a radius of 2000. A
 * subclass can pass its own prefix, radius and no-result suffix. start resets the paging and asks
 * for page 0. searchMore asks for the next page until the last known page is reached. Each request
 * gets a number, and only the answer to the newest one is processed. onResult stores the page's
 * places, updates the page counters, and picks the notification based on whether it was the first
 * page and whether anything was found.
 */
package com.welrorel.chat.locationSend;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiNearbySearchOption;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.welrorel.coredata.MyFacade;

import java.util.List;

import org.xutils.common.util.LogUtil;

/**
 * Pages the places around the map centre (Baidu POI nearby search) for the location sender.
 * Results are kept as the latest page and announced as UI_SEARCH_* notifications, which
 * MapSenderVM hands to the screen.
 */
public class MapNearBySearchHelper {

    /**
     * Number of places asked for per page.
     */
    private static final int PAGE_CAPACITY = 20;
    private static MapNearBySearchHelper instance;

    private final String _prefix;
    private final int _radius;
    private PoiSearch _poiSearch;
    /**
     * The most recently received page only, not every page so far. It is set to null whenever a
     * page comes back empty or with an error.
     */
    private List<PoiInfo> _poiItems;
    private com.baidu.mapapi.model.LatLng _center;
    private String _keyword;
    private int _page = 0;
    private int _totalPage = 0;
    /**
     * Increases with every request sent. An answer whose captured number no longer matches was
     * overtaken by a newer request.
     */
    private int _request = 0;

    public static synchronized MapNearBySearchHelper get() {
        if (instance == null) {
            instance = new MapNearBySearchHelper("UI_SEARCH", 2000);
        }
        return instance;
    }

    protected MapNearBySearchHelper(String prefix, int radius) {
        _prefix = prefix;
        _radius = radius;
    }

    public List<PoiInfo> getPoiItems() {
        return _poiItems;
    }

    /** Starts over at page 0 around target (an AMap coordinate). */
    public void search(com.amap.api.maps.model.LatLng target) {
        start(target, "");
    }

    protected void start(com.amap.api.maps.model.LatLng target, String keyword) {
        // The latitude and longitude of the AMap point are copied as they are into a Baidu LatLng,
        // which becomes the search centre for this page and all later ones.
        _center = new com.baidu.mapapi.model.LatLng(target.latitude, target.longitude);
        _keyword = keyword == null ? "" : keyword;
        _page = 0;
        // The total is reset to 0, so a searchMore call before page 0 answers reports the last
        // page instead of requesting page 1.
        _totalPage = 0;
        send(0);
    }

    public void searchMore() {
        // Page numbers start at 0. For example, with 3 pages in total and page 2 loaded, 2 + 1 >=
        // 3, so only the last-page notification is sent.
        if (_center == null || _page + 1 >= _totalPage) {
            MyFacade.get().sendUINotification(_prefix + "_MORE_LAST_PAGE");
            return;
        }
        send(_page + 1);
    }

    private void send(final int page) {
        if (_poiSearch == null) {
            // The PoiSearch is created on the first request and reused after that. Each request
            // replaces its result listener.
            _poiSearch = PoiSearch.newInstance();
        }
        // The incremented value is captured in the listener, so the comparison in onGetPoiResult
        // can tell whether this request is still the newest.
        final int request = ++_request;
        _poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
            @Override
            public void onGetPoiResult(PoiResult result) {
                // Answers to a search that a newer one replaced are dropped.
                if (request != _request) {
                    return;
                }
                onResult(page, result);
            }

            @Override
            public void onGetPoiDetailResult(PoiDetailResult result) {
            }
        });
        _poiSearch.searchNearby(new PoiNearbySearchOption().location(_center).keyword(_keyword)
                .radius(_radius).pageNum(page).pageCapacity(PAGE_CAPACITY));
    }

    private void onResult(int page, PoiResult result) {
        // A result counts as found only when it exists, has no error, and holds at least one
        // place.
        boolean found = result != null && result.error == SearchResult.ERRORNO.NO_ERROR
                && result.getAllPoi() != null && !result.getAllPoi().isEmpty();
        _poiItems = found ? result.getAllPoi() : null;
        if (found) {
            // The page counters are updated only on success, so a failed "more" request leaves
            // searchMore able to retry the same next page.
            _page = result.getCurrentPageNum();
            _totalPage = result.getTotalPageNum();
        }
        LogUtil.d(_prefix + " page " + page + ": " + (found ? _poiItems.size() : 0));
        // Page 0 sends either _SUCCEED or the subclass's no-result suffix. Later pages send
        // _MORE_SUCCEED, followed by _MORE_LAST_PAGE when that page was the final one, or
        // _MORE_NO_RESULT when nothing was found.
        if (page == 0) {
            MyFacade.get().sendUINotification(_prefix + (found ? "_SUCCEED" : noResult()));
        } else if (found) {
            MyFacade.get().sendUINotification(_prefix + "_MORE_SUCCEED");
            if (_page + 1 >= _totalPage) {
                MyFacade.get().sendUINotification(_prefix + "_MORE_LAST_PAGE");
            }
        } else {
            MyFacade.get().sendUINotification(_prefix + "_MORE_NO_RESULT");
        }
    }

    /**
     * The suffix sent when page 0 finds nothing. Subclasses override it to use their own
     * notification name.
     */
    protected String noResult() {
        return "_NO_RESULT";
    }
}
