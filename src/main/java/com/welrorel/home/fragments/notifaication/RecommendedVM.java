/*
 * Carries recommendation notifications to RecommendedFragment and keeps a flag that decides
 * whether the fragment may redraw its list. Updates read the shared RecommendEventManager cache at
 * the moment they are handled. The drawer-disable note turns the flag off and clears the list, and
 * the recommend-enable note turns it on and repopulates the list.
 */
package com.welrorel.home.fragments.notifaication;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.RecommendEventManager;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class RecommendedVM extends Mediator {

    public static final String NAME="RecommendedVM";

    private RecommendedFragment _fragment;
    /**
     * Starts false, so the fragment's adapter is not updated until EventUiEnableRecommend arrives.
     */
    private boolean canDrawUI=false;

    public RecommendedVM(RecommendedFragment fragment) {
        super(RecommendedVM.NAME, null);
        this._fragment = fragment;
    }

    public static void register(RecommendedFragment fragment) {
        // Unlike NotificationVM.register, this one makes no hasMediator check before registering.
        MyFacade.get().registerMediator(new RecommendedVM(fragment));
    }
    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }
    public static RecommendedVM get() {
        return (RecommendedVM) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void handleNotification(INotification note) {
        switch (note.getName()) {
            case "UiUpdateRecommendEvents":
                _fragment.notifyDataChanged(RecommendEventManager.get().cache);
                break;
            case "UiRecommendLoadMoreFinish":
                // The body must be a Boolean; unboxing a null body would throw.
                boolean morePage = (Boolean) note.getBody();
                _fragment.loadMoreFinish(morePage);
                break;
            case "EventUiDisableDrawer":
                canDrawUI=false;
                _fragment.onReleaseData();
                break;
            case "EventUiEnableRecommend":
                // The flag is set before notifyDataChanged because that method reads canDrawUI to
                // decide whether to update the adapter.
                canDrawUI=true;
                _fragment.notifyDataChanged(RecommendEventManager.get().cache);
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UiUpdateRecommendEvents",
                "UiRecommendLoadMoreFinish",
                "EventUiDisableDrawer",
                "EventUiEnableRecommend",
        };
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onRemove() {


    }

    public boolean canDrawUI() {
        return canDrawUI;
    }
}
