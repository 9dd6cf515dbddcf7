/*
 * PureMVC mediator that passes facade notifications to the one LocalDetailActivity it points at.
 * register either creates and registers it, or repoints the existing instance under NAME.
 * handleNotification acts only in PLAYER mode and sends each name it listens for to a refresh or
 * photo-wall method on the activity. The activity removes the mediator from its finish.
 */
package com.welrorel.home.activities;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class LocalDetailVM extends Mediator {

    public static final String NAME = "LocalDetailVM";
    /**
     * Activity that receives the calls; register replaces it in place when the mediator already
     * exists.
     */
    public LocalDetailActivity _activity;

    public static void register(LocalDetailActivity activity) {
        // The facade keys mediators by NAME, so an existing one is repointed instead of
        // registering a second.
        if (MyFacade.get().hasMediator(NAME))
            get()._activity = activity;
        else
            MyFacade.get().registerMediator(new LocalDetailVM(activity));
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static LocalDetailVM get() {
        return (LocalDetailVM) MyFacade.get().retrieveMediator(NAME);
    }

    public LocalDetailVM(LocalDetailActivity activity) {
        // No view component is passed; the activity is kept in _activity instead.
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public void handleNotification(INotification notification) {
        PlayerProxy playerDataProxy=PlayerProxy.get();
        // Outside PLAYER mode every notification is ignored, which keeps calls away from fragments
        // that guest mode never creates.
        if (playerDataProxy.getPlayerMode()==PlayerProxy.PlayerMode.PLAYER)
        switch (notification.getName()) {
            case "UiPublishEventOkay":
                _activity.refreshLayout();
                _activity.refreshDateByUser();
                break;
            case "UiRefreshPhotoWallLayout":
                _activity.refreshLayout();
                break;
            case "UiRefreshSetting":
                _activity.refreshView();
                break;
            case "PHOTO_WALL_UPDATING":
                _activity.updatePhotoWallBegin();
                break;
            case "PHOTO_WALL_UPDATING_SUCCESS":
                _activity.updatePhotoWallSuccess();
                break;
            case "PHOTO_WALL_UPDATING_FAILURE":
                _activity.updatePhotoWallFailure();
                break;
            case "UiRefreshPhotoWallPhoto":
                _activity.refreshPhotos();
                break;
            case "UiRefreshDateByUser":
                _activity.refreshDateByUser();
                break;
            case "PHOTO_WALL_DRAGGING":
                _activity.notifyPhotoWallDraggingStart();
                break;
            case "PHOTO_WALL_DRAGGING_END":
                _activity.notifyPhotoWallDraggingEnd();
                break;
            case "UI_REFRESH_SETTING_LIKES_COUNT":
                _activity.refreshEverLikes();
                break;
            case "UiRoseRefreshScores":
                _activity.refreshUserScoresView();
                break;
        }
        
    }

    @Override
    public String[] listNotificationInterests() {
        // Each name here has a case in handleNotification, so a new notification needs both an
        // entry here and a case there.
        return new String[]{
                "UiPublishEventOkay",
                "UiRefreshPhotoWallLayout",
                "UiRefreshSetting",
                "PHOTO_WALL_UPDATING",
                "PHOTO_WALL_UPDATING_FAILURE",
                "PHOTO_WALL_UPDATING_SUCCESS",
                "UiRefreshPhotoWallPhoto",
                "UiRefreshDateByUser",
                "PHOTO_WALL_DRAGGING",
                "PHOTO_WALL_DRAGGING_END",
                "UI_REFRESH_SETTING_LIKES_COUNT",
                "UiRoseRefreshScores",
        };
    }

    @Override
    public void onRegister() {
        super.onRegister();
        LogUtil.d(NAME + ":注册");
    }

    @Override
    public void onRemove() {
        super.onRemove();
        LogUtil.d(NAME + ":注销");
    }
}
