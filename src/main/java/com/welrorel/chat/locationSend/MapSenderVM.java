/*
 * Holds the place chosen for sending and passes search results on to the sending activity. One
 * instance is registered with MyFacade under NAME and fetched again through get. The activity
 * stores its chosen place through the setters, and each search notification listed below becomes a
 * refresh or load-more call on that activity. The activity reference is kept until remove
 * unregisters the mediator.
 */
package com.welrorel.chat.locationSend;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class MapSenderVM extends Mediator {
    public static final String NAME = "MapSenderVM";

    private String address;
    private String name;
    private String displayName;
    private double latitude;
    private double longitude;
    private boolean isSearchResult = false;
    /**
     * Becomes true once setLatitude is called, whatever the longitude, and nothing here sets it
     * back to false.
     */
    private boolean isReady = false;

    /**
     * The activity that handleNotification calls back, set by the constructor.
     */
    public MapSenderActivity _activity;

    /**
     * Registers only when no mediator with this name exists, so repeated calls keep the first
     * instance and the activity it was given.
     */
    public static void register(MapSenderActivity activity) {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new MapSenderVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static MapSenderVM get() {
        return (MapSenderVM) MyFacade.get().retrieveMediator(NAME);
    }

    public MapSenderVM(MapSenderActivity activity) {
        super(NAME, null);
        this._activity = activity;
    }

    public boolean isReady() {
        return isReady;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        this.isReady = true;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isSearchResult() {
        return isSearchResult;
    }

    public void setSearchResult(boolean searchResult) {
        isSearchResult = searchResult;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UI_SEARCH_SUCCEED",
                "UI_SEARCH_NO_RESULT",
                "UI_SEARCH_MORE_SUCCEED",
                "UI_SEARCH_MORE_NO_RESULT",
                "UI_SEARCH_MORE_LAST_PAGE",
                "UI_LOCATION_KEY_SEARCH_SUCCEED",
                "UI_LOCATION_KEY_SEARCH_NONE_RESULT",
                "UI_LOCATION_KEY_SEARCH_MORE_SUCCEED",
                "UI_LOCATION_KEY_SEARCH_MORE_NO_RESULT",
                "UI_LOCATION_KEY_SEARCH_MORE_LAST_PAGE"
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        // Nearby-search and keyword-search notifications go to separate list methods, and for
        // both, success and no-result on a first search share one refresh call. A load-more with
        // no result calls loadMoreNearByLocationsNone for the nearby list but loadMoreKeyLocations
        // for the keyword list.
        switch (notification.getName()) {
            case "UI_SEARCH_SUCCEED":
            case "UI_SEARCH_NO_RESULT":
                _activity.refreshNearByLocations();
                break;
            case "UI_SEARCH_MORE_SUCCEED":
                _activity.loadMoreNearByLocations();
                break;
            case "UI_SEARCH_MORE_NO_RESULT":
                _activity.loadMoreNearByLocationsNone();
                break;
            case "UI_SEARCH_MORE_LAST_PAGE":
                _activity.nearByLocationsAtLastPage();
                break;
            case "UI_LOCATION_KEY_SEARCH_SUCCEED":
            case "UI_LOCATION_KEY_SEARCH_NONE_RESULT":
                _activity.refreshKeyLocations();
                break;
            case "UI_LOCATION_KEY_SEARCH_MORE_SUCCEED":
            case "UI_LOCATION_KEY_SEARCH_MORE_NO_RESULT":
                _activity.loadMoreKeyLocations();
                break;
            case "UI_LOCATION_KEY_SEARCH_MORE_LAST_PAGE":
                _activity.keyLocationsAtLastPage();
                break;
        }
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }
}
