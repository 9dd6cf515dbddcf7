/*
 * Links the friend detail screen to the PureMVC facade. A single mediator, stored under NAME,
 * forwards the notifications it subscribes to into refresh, finish or fetch-result calls on the
 * FriendDetailActivity that registered last. It also carries the screen's network actions. Each
 * action reads the friend selected in PeopleAccessor and shows a MyProgressDialog, then sends a
 * request. The reply either completes the dialog with a success message or dismisses it and shows
 * a failure dialog. register must run before get or any action, since they rely on the stored
 * mediator and its _activity.
 */
package com.welrorel.home.activities;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.RemoveFriendRequest;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.x;

public class FriendDetailVM extends Mediator {
    public static final String NAME = "FriendDetailVM";
    /**
     * Receives every forwarded notification and hosts every dialog; it is replaced whenever
     * register is called, so it names the latest screen that registered.
     */
    public FriendDetailActivity _activity;

    /**
     * When a mediator already exists under NAME it is reused and only its activity is swapped,
     * instead of registering a new instance for a reopened screen.
     */
    public static void register(FriendDetailActivity activity) {
        if (MyFacade.get().hasMediator(NAME)) {
            FriendDetailVM.get()._activity = activity;
        }
        else {
            MyFacade.get().registerMediator(new FriendDetailVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static FriendDetailVM get() {
        return (FriendDetailVM) MyFacade.get().retrieveMediator(NAME);
    }


    public FriendDetailVM(FriendDetailActivity activity) {
        // No view component is passed; the screen is reached through _activity instead.
        super(NAME, null);
        this._activity = activity;
    }

    @Override
    public void handleNotification(INotification notification) {
        // Each case hands the event to one activity method; a name must also appear in
        // listNotificationInterests or it is never delivered here.
        switch (notification.getName()) {
            case "FRIEND_FETCH_SUCCESS":
                _activity.fetchFriendSuccess();
                break;
            case "FRIEND_FETCH_FAILURE":
                _activity.fetchFriendFailure();
                break;
            case "UiRefreshDateByUser":
                _activity.refreshDateByUser();
                break;
            case "UiRefreshPhotoWallLayout":
                _activity.refreshLayout();
                break;
            case "UiRefreshPhotoWallPhoto":
                _activity.refreshPhotos();
                break;
            // The body is a uid string. The screen closes only when it equals the uid of the
            // friend currently selected. The shown friend's uid finishes it, while another uid, a
            // null body or no selected friend leaves it open.
            case "UIBeRemoved": {
                HumanEntity friend = PeopleAccessor.get().getSelectFriend();
                String friendUID = (String) notification.getBody();
                if (friend != null && friendUID != null) {
                    if (friend.getUid().equals(friendUID))
                        _activity.finish();
                }
            }
            break;
            case "UIRefreshOthersExpectingView":
                _activity.refreshExpectState();
                break;
            case "UiRoseRefreshScores":
                _activity.refreshUserScoresView();
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // The facade uses this list to decide which notifications reach handleNotification, so
        // adding a case above needs its name added here too.
        String[] arr = new String[]{
                "FRIEND_FETCH_SUCCESS",
                "FRIEND_FETCH_FAILURE",
                "UiRefreshDateByUser",
                "UiRefreshPhotoWallLayout",
                "UIBeRemoved",
                "UiRefreshPhotoWallPhoto",
                "UIRefreshOthersExpectingView",
                "UiRoseRefreshScores"
        };
        return arr;
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }


    /**
     * Acts on the friend selected when called. Success broadcasts FanUiUpdate before completing
     * the dialog with the success text; failure drops the progress dialog and shows a failure
     * dialog with a confirm button.
     */
    public void hideMeFrom() {
        final MyProgressDialog networkProgressView = new MyProgressDialog(this._activity);
        networkProgressView.show();
        BlockedUserManager.get().hideMeFrom(PeopleAccessor.get().getSelectFriend().getUid(), new BlockedUserManager.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                MyFacade.get().sendUINotification("FanUiUpdate");
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        networkProgressView.progressDone(_activity.getString(R.string.operation_success));
                    }
                });

            }

            @Override
            public void onFailure(ReturnCode code) {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        networkProgressView.dismiss();
                        MyDialog.showSimpleDialogBlueBtn(
                                _activity,
                                _activity.getString(R.string.common_operation_fail),
                                _activity.getString(R.string.common_confirm),
                                true
                        );
                    }
                });
            }
        });
    }

    /**
     * Reverses hideMeFrom for the selected friend, with the same dialog flow and the same
     * FanUiUpdate broadcast on success.
     */
    public void cancelHideMeFrom() {
        final MyProgressDialog networkProgressView = new MyProgressDialog(this._activity);
        networkProgressView.show();
        BlockedUserManager.get().cancelHideMeFrom(PeopleAccessor.get().getSelectFriend().getUid(), new BlockedUserManager.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                MyFacade.get().sendUINotification("FanUiUpdate");
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        networkProgressView.progressDone(_activity.getString(R.string.operation_success));
                    }
                });
            }

            @Override
            public void onFailure(ReturnCode code) {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        networkProgressView.dismiss();
                        MyDialog.showSimpleDialogBlueBtn(
                                _activity,
                                _activity.getString(R.string.common_operation_fail),
                                _activity.getString(R.string.common_confirm),
                                true
                        );
                    }
                });
            }
        });
    }


    /**
     * Blocks the selected friend. Besides the usual dialog flow, success also drops that user's
     * events from HomeEventManager and forces an event refresh.
     */
    public void block() {
        final MyProgressDialog networkProgressView = new MyProgressDialog(this._activity);
        networkProgressView.show();
        BlockedUserManager.get().blockUser(PeopleAccessor.get().getSelectFriend().getUid(), new BlockedUserManager.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {

                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        // Removal runs before the forced refresh so the refreshed event views no
                        // longer include this author.
                        HomeEventManager.get().removeByAuthorID(PeopleAccessor.get().getSelectFriend().getUid());
                        MyFacade.get().sendUINotification("EventUiChangedForce");
                        networkProgressView.progressDone(_activity.getString(R.string.operation_success));
                    }
                });
            }

            @Override
            public void onFailure(ReturnCode code) {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        networkProgressView.dismiss();
                        MyDialog.showSimpleDialogBlueBtn(
                                _activity,
                                _activity.getString(R.string.common_operation_fail),
                                _activity.getString(R.string.common_confirm),
                                true
                        );
                    }
                });
            }
        });
    }


    /**
     * Unblocks the selected friend. Success only forces an event refresh: it does not put back
     * events that block removed and sends no FanUiUpdate.
     */
    public void cancelBlock() {
        final MyProgressDialog networkProgressView = new MyProgressDialog(this._activity);
        networkProgressView.show();
        BlockedUserManager.get().cancelBlockUser(PeopleAccessor.get().getSelectFriend().getUid(), new BlockedUserManager.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {

                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        MyFacade.get().sendUINotification("EventUiChangedForce");
                        networkProgressView.progressDone(_activity.getString(R.string.operation_success));
                    }
                });
            }

            @Override
            public void onFailure(ReturnCode code) {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        networkProgressView.dismiss();
                        MyDialog.showSimpleDialogBlueBtn(
                                _activity,
                                _activity.getString(R.string.common_operation_fail),
                                _activity.getString(R.string.common_confirm),
                                true
                        );
                    }
                });
            }
        });
    }

    /**
     * Unlike the other actions, this builds RemoveFriendRequest itself from the player's uid and
     * token plus the selected friend's uid, and calls run() on it inside an xUtils background
     * task.
     */
    public void deleteFriend() {
        final MyProgressDialog networkProgressView = new MyProgressDialog(this._activity);
        networkProgressView.show();
        x.task().run(new Runnable() {
            @Override
            public void run() {
                new RemoveFriendRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), PeopleAccessor.get().getSelectFriend().getUid(), new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is completed with an empty message. The screen's
                                // deleteFriendSuccess is tied to the dialog's done listener rather
                                // than called here.
                                networkProgressView.progressDone("");
                                networkProgressView.setOnDoneListener(new MyProgressDialog.OnDoneListener() {
                                    @Override
                                    public void onDone() {
                                        _activity.deleteFriendSuccess();
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                // The screen is told of the failure first and the dialog is
                                // dismissed after; no error dialog is shown here, unlike the other
                                // actions.
                                _activity.deleteFriendFailure();
                                networkProgressView.dismiss();
                            }
                        });

                    }
                }).run();
            }
        });
    }
}
