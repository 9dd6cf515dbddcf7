/*
 * Routes app-wide UI notifications to the notification screen's fragment as a PureMVC mediator
 * kept under one fixed name. Each subscribed note becomes a fragment call that refreshes the
 * my-event list, a badge or the shown page. Badge changes are followed by a broadcast so other
 * listeners can redraw the overall badge. No note has any effect unless the current user is a
 * player.
 */
package com.welrorel.home.fragments.notifaication;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class NotificationVM extends Mediator {
    public static final String NAME = "NotificationVM";

    private NotificationFragment fragment;

    public static void register(NotificationFragment fragment) {
        // The hasMediator check keeps a second register call from replacing the first instance, so
        // the fragment captured first keeps receiving notes until remove() runs.
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new NotificationVM(fragment));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static NotificationVM get() {
        return (NotificationVM) MyFacade.get().retrieveMediator(NAME);
    }

    public NotificationVM(NotificationFragment nFragment) {
        super(NotificationVM.NAME, null);
        this.fragment = nFragment;
    }

    @Override
    public void handleNotification(INotification note) {
        // Every note is dropped when PlayerProxy reports that the user is not a player, so none of
        // the fragment updates below happen for other users.
        if (PlayerProxy.get().isPlayer()) {
            switch (note.getName()) {
                case "UiNotificationComing":
                    handleNewFanComing();
                    break;
                case "UiRefreshExpectedPhoto":
                case "UIRefreshMyExpectingView":
                    fragment.notifyMyEventChanged();
                    break;
                case "UiUpdateRecommendEvents":
                    fragment.updateRecommendBadge();
                    MyFacade.get().sendUINotification("UiRefreshNotificationBadge");
                    break;
                case "UiChooseMyEvent":
                    // The body is unboxed to int, so this note must carry an Integer page index; a
                    // null body would throw.
                    fragment.choosePage((int) note.getBody());
                    break;
                case "LossUiRefresh":
                case "FollowEventUiChanged":
                    fragment.updateFavoriteBadge();
                    MyFacade.get().sendUINotification("UiRefreshNotificationBadge");
                    break;

                case "EventUiEnableDrawer":
                    fragment.checkCurrentPage();
                    break;

            }
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // These names must match the case labels above; a note left out of this array never
        // reaches handleNotification.
        return new String[]{
                "UiNotificationComing",
                "UiUpdateRecommendEvents",
                "UiChooseMyEvent",
                "LossUiRefresh",
                "FollowEventUiChanged",
                "UiRefreshExpectedPhoto",
                "UIRefreshMyExpectingView",
                "EventUiEnableDrawer",
        };
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {

    }

    public void fetchData() {
        // The fragment's own list is refreshed first, then the broadcasts go out; neither
        // broadcast name is in this mediator's interests, so they do not loop back here.
        fragment.notifyMyEventChanged();
        MyFacade.get().sendUINotification("MyEventUiChanged");
        MyFacade.get().sendUINotification("UiRefreshNotificationBadge");
    }

    public void handleNewFanComing() {
        // A newly arrived notification triggers the same full refresh as fetchData.
        fetchData();
    }
}
