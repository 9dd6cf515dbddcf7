/*
 * Mediator tying MyFollowEventFragment to FollowEventManager's cache under a single fixed name.
 * Change and loss notifications, and the countdown timer's onFinished, push the whole cache to the
 * fragment; refresh and load-more completions end the fragment's loading indicators. canDrawUI
 * starts false and is toggled by EventUiEnableMyFollow and EventUiDisableDrawer, and the fragment
 * checks it before binding data, so nothing reaches the adapter until drawing is enabled.
 */
package com.welrorel.home.fragments.notifaication;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.FollowEventManager;
import com.welrorel.model.utils.ExCountDownTimer;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class MyFollowEventVM extends Mediator implements ExCountDownTimer.OnTimer {
    public final static String NAME = "MyFollowEventVM";

    public static void register(final MyFollowEventFragment fragment) {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new MyFollowEventVM(fragment));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static MyFollowEventVM get() {
        return (MyFollowEventVM) MyFacade.get().retrieveMediator(NAME);
    }

    private MyFollowEventFragment _fragment;
    /**
     * Read by the fragment through canDrawUI(); false on each new instance, so a mediator
     * registered again waits for EventUiEnableMyFollow once more.
     */
    private boolean canDrawUI = false;

    public MyFollowEventVM(MyFollowEventFragment fragment) {
        super(NAME, null);
        _fragment = fragment;
    }

    @Override
    public void handleNotification(final INotification notification) {
        switch (notification.getName()) {
            // Handled like FollowEventUiChanged: the whole cache is handed to the fragment.
            case "FollowEventUiChangedFast":
                _fragment.notifyDataChanged(FollowEventManager.get().cache);
                break;
            case "FollowEventUiChanged":
            case "LossUiRefresh":
                _fragment.notifyDataChanged(FollowEventManager.get().cache);
                break;
            case "FollowEventUiPNF":
                _fragment.onNewFinish();
                break;
            case "FollowEventUiLMF":
                // The body must be a Boolean that means more pages may follow, or the cast fails.
                _fragment.onLoadMoreFinish((boolean)notification.getBody());
                break;
            case "EventUiEnableMyFollow":
                // The flag is set before the push so the data actually reaches the adapter.
                canDrawUI = true;
                _fragment.notifyDataChanged(FollowEventManager.get().cache);
                break;
            case "EventUiDisableDrawer":
                // Clearing the flag first means later change notifications only toggle the
                // placeholder until drawing is enabled again.
                canDrawUI = false;
                _fragment.onReleaseData();
                break;
        }
    }

    public boolean canDrawUI()
    {
        return canDrawUI;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "FollowEventUiChanged",
                "FollowEventUiPNF",
                "FollowEventUiLMF",
                "LossUiRefresh",
                "EventUiEnableMyFollow",
                "EventUiDisableDrawer",
                "FollowEventUiChangedFast"};
    }

    @Override
    public void onRegister() {
    }

    @Override
    public void onRemove() {
    }

    @Override
    public void onFinished() {
        // 计时结束后刷新已订阅活动列表
        _fragment.notifyDataChanged(FollowEventManager.get().cache);
    }
}
