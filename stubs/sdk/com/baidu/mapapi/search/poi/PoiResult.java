/* Stand-in for the Baidu search SDK's PoiResult (not served by any registry): one page of places found. */
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.List;

public class PoiResult extends SearchResult {
    List<PoiInfo> pois;
    int currentPageNum;
    int totalPageNum;

    public List<PoiInfo> getAllPoi() {
        return pois;
    }

    public int getCurrentPageNum() {
        return currentPageNum;
    }

    public int getTotalPageNum() {
        return totalPageNum;
    }
}
