/*
 * PureMVC mediator that connects the facade's notifications to one EventListFragment. The static
 * register, get and remove helpers all work on the single name NAME, so get() reaches at most one
 * instance; the fragment registers it in onActivityCreated and removes it in onDestroyView.
 * Incoming notifications are mapped to fragment calls, and every list reload takes
 * HomeEventManager's cache as its data.
 */
package com.welrorel.home.fragments;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.model.utils.ExCountDownTimer;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class EventListVM extends Mediator implements ExCountDownTimer.OnTimer {

    public static final String NAME = "EventListVM";
    private EventListFragment fragment;
    /**
     * Counts EventUiChanged notifications since the last immediate reload.
     */
    private int refreshReqCount = 0;
    private ExCountDownTimer timer = new ExCountDownTimer(this);

    public EventListVM(EventListFragment fragment) {
        super(NAME, null);
        this.fragment = fragment;
    }

    public static void register(EventListFragment fragment) {
        MyFacade.get().registerMediator(new EventListVM(fragment));
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static EventListVM get() {
        return (EventListVM) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "EventUiChanged":
                // Throttle refreshes; the timer flushes any pending change after it expires
                if (refreshReqCount++ > 15) {
                    refreshReqCount = 0;
                    this.fragment.notifyDataChanged(HomeEventManager.get().cache);
                }
                timer.start(5000);
                break;
            case "EventUiChangedForce":
                this.fragment.notifyDataChanged(HomeEventManager.get().cache);
                break;
            case "EventUiPullNewFinish":
                this.fragment.notifyNewlyComplete();
                break;
            case "EventUiLoadMoreFinished":
                // The body must be a Boolean hasMore; a null body fails when it is unboxed.
                this.fragment.notifyOldComplete((Boolean) notification.getBody());
                break;
            case "EventUiPullNewFail":
                this.fragment.notifyNewlyFail();
                break;
            case "AccessServUIConnected":
                this.fragment.onServerConnected();
                break;
            case "AccessServUIDisconnected":
                this.fragment.onServerDisconnected();
                break;
            case "EventUiRelease":
                this.fragment.onRelease();
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // These names must match the switch cases; a notification left out of this list is not
        // delivered to handleNotification.
        return new String[]{"EventUiChanged", "EventUiChangedForce", "EventUiPullNewFinish", "EventUiLoadMoreFinished",
                "EventUiPullNewFail", "AccessServUIConnected", "AccessServUIDisconnected", "EventUiRelease"};
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    @Override
    public void onFinished() {
        fragment.notifyDataChanged(HomeEventManager.get().cache);
    }

    public void refreshListView() {
        fragment.notifyDataChanged(HomeEventManager.get().cache);
    }

    public boolean checkIsPublished(String eventID) {
        // Any event that MyEventManager can find by this ID counts as one the user has published.
        MyEventEntity entity = MyEventManager.get().findBySQL(eventID);
        return entity != null;
    }
}
