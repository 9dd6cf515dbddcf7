package com.welrorel.chat.locationSend;

/**
 * Pages the places matching a keyword, nearest to the map centre first, for the location sender's
 * search box; announced as UI_LOCATION_KEY_SEARCH_* notifications.
 */
public class MapKeySearchHelper extends MapNearBySearchHelper {

    private static MapKeySearchHelper instance;

    /**
     * A singleton separate from MapNearBySearchHelper's, so keyword and nearby paging do not share
     * state.
     */
    public static synchronized MapKeySearchHelper get() {
        if (instance == null) {
            instance = new MapKeySearchHelper();
        }
        return instance;
    }

    private MapKeySearchHelper() {
        // An unlimited radius, so keyword matches are not cut off by their distance from the
        // centre.
        super("UI_LOCATION_KEY_SEARCH", Integer.MAX_VALUE);
    }

    public void search(com.amap.api.maps.model.LatLng target, String key) {
        start(target, key);
    }

    @Override
    protected String noResult() {
        // An empty first page announces UI_LOCATION_KEY_SEARCH_NONE_RESULT instead of _NO_RESULT.
        return "_NONE_RESULT";
    }
}
