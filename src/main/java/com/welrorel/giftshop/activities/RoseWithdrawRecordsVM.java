/*
 * Acts as a PureMVC mediator registered in MyFacade under the fixed NAME, and forwards the four
 * withdrawal-record fetch notifications to the current RoseWithdrawRecordsActivity. Because of the
 * register check, only one instance exists at a time, and it follows whichever activity registered
 * last. The activity registers it in onCreate and onResume and removes it in finish.
 */
package com.welrorel.giftshop.activities;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class RoseWithdrawRecordsVM extends Mediator {
    final public static String NAME="RoseWithdrawRecordsVM";

    /**
     * Only one mediator exists under NAME at a time; a second call keeps the first mediator and
     * points it at the new activity.
     */
    public static void register(RoseWithdrawRecordsActivity activity) {
        if(MyFacade.get().hasMediator(NAME)) {
            get()._activity = activity;
        }
        else {
            MyFacade.get().registerMediator(new RoseWithdrawRecordsVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static RoseWithdrawRecordsVM get() {
        // The cast holds only while the entry under NAME is of this type; register calls this
        // method only after hasMediator has confirmed an entry exists.
        return (RoseWithdrawRecordsVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * Overwritten by register when another activity instance registers, so notifications always
     * reach the latest activity.
     */
    public RoseWithdrawRecordsActivity _activity;

    public RoseWithdrawRecordsVM(RoseWithdrawRecordsActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public void handleNotification(INotification iNotification) {
        // Each case label must also appear in listNotificationInterests, or the facade will never
        // deliver that name here.
        switch (iNotification.getName()) {

            case "UiFetchWithdrawRecordsSuccess":
                _activity.fetchSuccess();
                break;

            case "UiFetchWithdrawRecordsFailure":
                _activity.fetchFailure();
                break;

            case "UiFetchWithdrawRecordsMoreSuccess":
            // Both outcomes of a next-page fetch end the load-more state, so a failed request does
            // not leave the footer stuck in progress.
            case "UiFetchWithdrawRecordsMoreFailure":
                _activity.loadMoreFinished();
                break;

            default:
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        String[] interests = {
                "UiFetchWithdrawRecordsSuccess",
                "UiFetchWithdrawRecordsFailure",
                "UiFetchWithdrawRecordsMoreSuccess",
                "UiFetchWithdrawRecordsMoreFailure"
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
