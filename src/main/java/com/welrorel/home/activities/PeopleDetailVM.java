/*
 * Bridges the people-detail screen to the shared MyFacade notification bus. One mediator instance
 * is registered under NAME and forwards seven UI notifications to whichever PeopleDetailActivity
 * registered last. It also runs four visibility actions against the person currently selected in
 * PeopleAccessor: hide me from, cancel hide, block and cancel block. Each action shows a progress
 * dialog and calls BlockedUserManager with the selected uid. Through ThreadHelper.run it then
 * either marks the dialog done or replaces it with a connection-failure dialog.
 */
package com.welrorel.home.activities;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class PeopleDetailVM extends Mediator {
	
	public static final String NAME = "PeopleDetailVM";
	/**
	 * Target of every forwarded notification and parent of the dialogs; register swaps it when the
	 * mediator already exists, so it refers to the most recently registered activity.
	 */
	public PeopleDetailActivity _activity;
	
	public static void register(PeopleDetailActivity activity) {
		// Reuses the existing mediator instead of registering a second one under the same NAME;
		// only the activity reference changes.
		if (MyFacade.get().hasMediator(NAME)) {
			PeopleDetailVM.get()._activity = activity;
		} else {
			MyFacade.get().registerMediator(new PeopleDetailVM(activity));
		}
	}
	
	public static void remove() {
		// Unregisters the mediator, so the next register call builds a fresh instance.
		MyFacade.get().removeMediator(NAME);
	}
	
	public static PeopleDetailVM get() {
		return (PeopleDetailVM)MyFacade.get().retrieveMediator(NAME);
	}
	
	public PeopleDetailVM(PeopleDetailActivity activity) {
		// No view component is handed to Mediator; the activity is kept in _activity instead.
		super(NAME, null);
		_activity = activity;
	}
	
	@Override
	public void handleNotification(INotification notification) {
		
		// Each case name must also appear in listNotificationInterests, since the facade delivers
		// to this mediator only the names listed there; any other name falls to default and is
		// ignored.
		switch (notification.getName()) {
		case "PEOPLE_FETCH_SUCCESS":
			_activity.fetchPeopleSuccess();
			break;
		case "PEOPLE_FETCH_FAILURE":
			_activity.fetchPeopleFailure();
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
		case "UIRefreshOthersExpectingView":
			_activity.refreshExpectState();
			break;
		case "UiRoseRefreshScores":
			_activity.refreshUserScoresView();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public String[] listNotificationInterests() {
		// Same seven names as the switch in handleNotification; a name added to one must be added
		// to the other.
		return new String[]{
			"PEOPLE_FETCH_SUCCESS",
			"PEOPLE_FETCH_FAILURE",
			"UiRefreshDateByUser",
			"UiRefreshPhotoWallLayout",
			"UiRefreshPhotoWallPhoto",
			"UIRefreshOthersExpectingView",
			"UiRoseRefreshScores"
		};
	}
	
	@Override
	public void onRegister() {
		super.onRegister();
	}
	
	@Override
	public void onRemove() {
		super.onRemove();
	}
	
	public void hideMeFrom() {
		final MyProgressDialog networkProgressView = new MyProgressDialog(_activity);
		networkProgressView.show();
		
		// Uses the uid of the person selected in PeopleAccessor at the moment of the call.
		BlockedUserManager.get().hideMeFrom(
			PeopleAccessor.get().getSelectPeople().getUid(),
			new BlockedUserManager.OnResultListener() {
				
				@Override
				public void onSuccess(HashMap<String, Object> results) {
					// Sent straight from the callback, before the dialog work is handed to
					// ThreadHelper.run.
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
					// Any ReturnCode leads to the same connection-failure dialog with a single
					// confirm button.
					ThreadHelper.run(new Runnable() {
						@Override
						public void run() {
							networkProgressView.dismiss();
							MyDialog.showSimpleDialogBlueBtn(
							_activity,
							_activity.getString(R.string.common_connect_failure),
							_activity.getString(R.string.common_confirm),
							false);
						}
					});
				}
			}
		);
	}
	
	/**
	 * Mirrors hideMeFrom, with the same success notification and failure dialog, but calls
	 * cancelHideMeFrom for the selected uid.
	 */
	public void cancelHideMeFrom() {
		final MyProgressDialog networkProgressView = new MyProgressDialog(_activity);
		networkProgressView.show();
		
		BlockedUserManager.get().cancelHideMeFrom(
			PeopleAccessor.get().getSelectPeople().getUid(),
			new BlockedUserManager.OnResultListener() {
				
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
							_activity.getString(R.string.common_connect_failure),
							_activity.getString(R.string.common_confirm),
							false);
						}
					});
				}
			}
		);
	}
	
	public void block() {
		final MyProgressDialog networkProgressView = new MyProgressDialog(_activity);
		networkProgressView.show();
		
		BlockedUserManager.get().blockUser(
			PeopleAccessor.get().getSelectPeople().getUid(),
			new BlockedUserManager.OnResultListener() {
				
				@Override
				public void onSuccess(HashMap<String, Object> results) {
					ThreadHelper.run(new Runnable() {
						@Override
						public void run() {
							// Drops the blocked author's events from HomeEventManager before
							// forcing the event UI to refresh, so the refresh no longer shows
							// them; the uid is read again from PeopleAccessor when this runs, not
							// when block was called.
							HomeEventManager.get().removeByAuthorID(PeopleAccessor.get().getSelectPeople().getUid());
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
							_activity.getString(R.string.common_connect_failure),
							_activity.getString(R.string.common_confirm),
							false);
						}
					});
				}
			}
		);
	}
	
	/**
	 * Unlike block, success removes nothing locally; it only forces the event UI to refresh.
	 */
	public void cancelBlock() {
		final MyProgressDialog networkProgressView = new MyProgressDialog(_activity);
		networkProgressView.show();
		
		BlockedUserManager.get().cancelBlockUser(
			PeopleAccessor.get().getSelectPeople().getUid(),
			new BlockedUserManager.OnResultListener() {
				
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
							_activity.getString(R.string.common_connect_failure),
							_activity.getString(R.string.common_confirm),
							false);
						}
					});
				}
			}
		);
	}
}
