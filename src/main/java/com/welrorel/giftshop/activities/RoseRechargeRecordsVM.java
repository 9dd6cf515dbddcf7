/*
 * Acts as a PureMVC mediator registered in MyFacade under the fixed NAME, and passes the four
 * recharge-record fetch notifications on to the current RoseRechargeRecordsActivity. Because of
 * the register check, at most one instance exists at a time. The activity registers it in onCreate
 * and onResume and removes it in finish.
 */
package com.welrorel.giftshop.activities;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class RoseRechargeRecordsVM extends Mediator {
    final public static String NAME="RoseRechargeRecordsVM";

    /**
     * Only one mediator exists under NAME at a time; a second call keeps the first mediator and
     * points it at the new activity.
     */
    public static void register(RoseRechargeRecordsActivity activity) {
        if(MyFacade.get().hasMediator(NAME)) {
            get()._activity = activity;
        }
        else {
            MyFacade.get().registerMediator(new RoseRechargeRecordsVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static RoseRechargeRecordsVM get() {
        // The cast is sound only while the mediator stored under NAME is of this type; register
        // calls this method only after hasMediator has confirmed an entry exists.
        return (RoseRechargeRecordsVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * Replaced by register when a new activity instance takes over, so notifications always go to
     * the most recently registered activity.
     */
    public RoseRechargeRecordsActivity _activity;

    public RoseRechargeRecordsVM(RoseRechargeRecordsActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public void handleNotification(INotification iNotification) {
        // The names handled here must match those returned by listNotificationInterests, because
        // the facade delivers only the listed names.
        switch (iNotification.getName()) {

            case "UiFetchRechargeRecordsSuccess":
                _activity.fetchSuccess();
                break;

            case "UiFetchRechargeRecordsFailure":
                _activity.fetchFailure();
                break;

            case "UiFetchRechargeRecordsMoreSuccess":
            // Success and failure of a next-page fetch both end the load-more state, so the footer
            // is released even when the request fails.
            case "UiFetchRechargeRecordsMoreFailure":
                _activity.loadMoreFinished();
                break;

            default:
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        String[] interests = {
                "UiFetchRechargeRecordsSuccess",
                "UiFetchRechargeRecordsFailure",
                "UiFetchRechargeRecordsMoreSuccess",
                "UiFetchRechargeRecordsMoreFailure"
        };
        return interests;
    }

    @Override
    public void onRegister()
    {
        super.onRegister();
    }

    @Override
    public void onRemove()
    {
        super.onRemove();
    }

}
