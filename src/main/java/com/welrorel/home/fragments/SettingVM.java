/*
 * A PureMVC mediator that turns facade notifications into calls on a SettingFragment, and does so
 * only while PlayerProxy reports PLAYER mode. The static register, get and remove methods keep a
 * single instance in MyFacade under NAME. When register finds one already there, it points that
 * instance at the new fragment instead of adding a second mediator. The mediator also tracks
 * whether the photo wall is updating. fetchPlayerInfo requests the user's info, and when the
 * server's ever-likes count differs it stores the count and sends UI_REFRESH_SETTING_LIKES_COUNT,
 * which this same mediator handles by refreshing the likes view.
 */
package com.welrorel.home.fragments;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.permissions.PermissionController;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.User;
import com.welrorel.thrift.requests.UserInfoFetchRequest;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class SettingVM extends Mediator {
    public static final String NAME = "SettingVM";
    private boolean locationVisible = false;
    private boolean upgradeVisible = false;
    private String newVersion = "";

    /**
     * True from PHOTO_WALL_UPDATING until the matching SUCCESS or FAILURE notification, and read
     * through isPhotoWallRefreshing.
     */
    private boolean _isPhotoWallRefreshing = false;
    /**
     * Set while fetchPlayerInfo is starting a request, so a nested call during that time does
     * nothing.
     */
    private boolean fetchingPlayerInfo = false;

    /**
     * Every handler calls methods on this fragment, and register may replace it, so notifications
     * always go to the latest fragment passed in.
     */
    private SettingFragment fragment;

    public SettingVM(SettingFragment f) {
        // The Mediator gets no view component here; the fragment is kept in its own field instead.
        super(NAME, null);
        fragment = f;
    }

    /**
     * For example, register(f1) creates and registers a new SettingVM. A later register(f2) keeps
     * that same instance, along with its photo-wall flag, and only swaps the fragment to f2.
     */
    public static void register(SettingFragment f) {
        if (MyFacade.get().hasMediator(NAME))
            get().fragment = f;
        else
            MyFacade.get().registerMediator(new SettingVM(f));
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static SettingVM get() {
        return (SettingVM) MyFacade.get().retrieveMediator(SettingVM.NAME);
    }

    public boolean isLocationVisible() {
        return locationVisible;
    }

    public void setLocationVisible(boolean locationVisible) {
        this.locationVisible = locationVisible;
    }

    public boolean isUpgradeVisible() {
        return upgradeVisible;
    }

    public void setUpgradeVisible(boolean upgradeVisible) {
        this.upgradeVisible = upgradeVisible;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    @Override
    public void handleNotification(INotification notification) {
        PlayerProxy playerDataProxy = PlayerProxy.get();
        // Notifications that arrive in any other mode are dropped entirely, FetchPlayerInfo
        // included.
        if (playerDataProxy.getPlayerMode() == PlayerProxy.PlayerMode.PLAYER) {
            switch (notification.getName()) {
                // A published event can change both the photo wall layout and the user's date
                // display, so both are refreshed.
                case "UiPublishEventOkay": {
                    fragment.refreshLayout();
                    fragment.refreshDateByUser();
                }
                break;

                case "UiRefreshSetting": {
                    fragment.refreshView();
                    fragment.notifySettingBadge();
                }
                break;

                case "UiRefreshPhotoWallLayout": {
                    fragment.refreshLayout();
                }
                break;

                case "PHOTO_WALL_UPDATING": {
                    // The flag is set before the fragment is told, so isPhotoWallRefreshing
                    // already reports true while updatePhotoWallBegin runs.
                    _isPhotoWallRefreshing = true;
                    fragment.updatePhotoWallBegin();
                }
                break;

                case "PHOTO_WALL_UPDATING_FAILURE": {
                    _isPhotoWallRefreshing = false;
                    fragment.updatePhotoWallFailure();
                }
                break;

                case "PHOTO_WALL_UPDATING_SUCCESS": {
                    _isPhotoWallRefreshing = false;
                    fragment.updatePhotoWallSuccess();
                }
                break;

                case "UiRefreshPhotoWallPhoto": {
                    fragment.refreshPhotos();
                }
                break;

                case "UiRefreshDateByUser": {
                    fragment.refreshDateByUser();
                }
                break;

                case "PHOTO_WALL_DRAGGING": {
                    fragment.notifyPhotoWallDraggingStart();
                }
                break;

                case "PHOTO_WALL_DRAGGING_END": {
                    fragment.notifyPhotoWallDraggingEnd();
                }
                break;

                // Location permission may have changed, so the prompt's visibility is worked out
                // again before the badge is refreshed.
                case "SettingUiLocationChanged": {
                    checkLocationEnable();
                    fragment.notifySettingBadge();
                }
                break;

                case "FetchPlayerInfo": {
                    fetchPlayerInfo();
                }
                break;

                case "UI_REFRESH_SETTING_LIKES_COUNT": {
                    fragment.refreshEverLikes();
                }
                break;

                case "UpgradeUiShowTip": {
                    // The body must be a String, or this cast throws ClassCastException.
                    fragment.onShowUpgradeTip((String) notification.getBody());
                    fragment.notifySettingBadge();
                }
                break;

                case "UpgradeUiHideTip": {
                    fragment.onHideUpgradeTip();
                }
                break;

                case "UiRoseRefreshScores": {
                    fragment.refreshUserScoresView();
                }
                break;
            }
        }

    }

    @Override
    public String[] listNotificationInterests() {
        // PureMVC sends this mediator only the names listed here; the switch in handleNotification
        // ignores any name that has no case.
        return new String[]{
                "UiPublishEventOkay",
                "UiRefreshPhotoWallLayout",
                "UiRefreshSetting",
                "FetchPlayerInfo",
                "PHOTO_WALL_UPDATING",
                "PHOTO_WALL_UPDATING_SUCCESS",
                "PHOTO_WALL_UPDATING_FAILURE",
                "UiRefreshPhotoWallPhoto",
                "UiRefreshDateByUser",
                "PHOTO_WALL_DRAGGING",
                "PHOTO_WALL_DRAGGING_END",
                "UiShowSettingLocation",
                "SettingUiLocationChanged",
                "UI_REFRESH_SETTING_LIKES_COUNT",
                "PHOTO_WALL_UPDATING_SUCCESS",
                "UpgradeUiShowTip",
                "UpgradeUiHideTip",
                "UiRoseRefreshScores"
        };
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {

    }

    /**
     * Shows the location prompt only when location permission is missing, and hides it otherwise;
     * the check uses the fragment's activity.
     */
    public void checkLocationEnable() {
        if (PermissionController.get().hasLocationPermission(fragment.getActivity())) {
            fragment.hideSettingLocation();
        } else {
            fragment.showSettingLocation();
        }
    }

    public boolean isPhotoWallRefreshing() {
        return _isPhotoWallRefreshing;
    }

    public void fetchPlayerInfo() {
        // The flag is raised before the request is built and cleared only after run() returns.
        if (!fetchingPlayerInfo) {
            fetchingPlayerInfo = true;

            new UserInfoFetchRequest(PlayerProxy.get().getUID(), new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> resultObj) {
                    // The user comes back under the "USER_INFO" key; if there is no user, the
                    // local count stays as it is.
                    User user = (User) resultObj.get("USER_INFO");
                    if (user != null) {
                        int el = PlayerProxy.get().getEverLikes();
                        // For example, with 5 stored locally and 7 from the server, 7 is stored
                        // and the refresh notification is sent; if the server also says 5, nothing
                        // is sent.
                        if (el != user.getEver_likes()) {
                            PlayerProxy.get().setEverLikes(user.getEver_likes());
                            MyFacade.get().sendUINotification("UI_REFRESH_SETTING_LIKES_COUNT");
                        }
                    }
                }
                @Override
                public void onFailure(ReturnCode returnCode) {
                }
            }).run();

            fetchingPlayerInfo = false;
        }
    }
}
