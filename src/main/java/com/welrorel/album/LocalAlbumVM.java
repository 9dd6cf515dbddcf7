/*
 * Links the album screen to the PureMVC facade as a mediator under one fixed name. It turns two
 * notifications into calls on the current LocalAlbumActivity. register rebinds an existing
 * mediator to a new activity instead of adding a second, and remove unregisters it.
 */
package com.welrorel.album;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class LocalAlbumVM extends Mediator {
	public final static String NAME = "LocalAlbumVM";
	public final static String ALBUM_SELECTED_REFRESH = "ALBUM_SELECTED_REFRESH";
	public final static String UI_ALBUM_REFRESH = "UI_ALBUM_REFRESH";

	private LocalAlbumActivity _activity;

	public static void register(LocalAlbumActivity activity) {
		if (MyFacade.get().hasMediator(NAME)) {
			// Replaces the stored activity, so the older one gets no further calls.
			LocalAlbumVM.get()._activity = activity;
		} else {
			MyFacade.get().registerMediator(new LocalAlbumVM(activity));
		}
	}

	public static LocalAlbumVM get() {
		return (LocalAlbumVM)MyFacade.get().retrieveMediator(NAME);
	}

	public static void remove() {
		MyFacade.get().removeMediator(NAME);
	}

	public LocalAlbumVM(LocalAlbumActivity activity) {
		super(NAME, null);

		_activity = activity;
	}

	@Override
	public void onRegister() {
		LogUtil.d(NAME + ": register");
	}
	@Override
	public void onRemove() {
		LogUtil.w(NAME + ": remove");
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[]{
			ALBUM_SELECTED_REFRESH,
			UI_ALBUM_REFRESH
		};
	}

	@Override
	public void handleNotification(INotification notification) {
		switch (notification.getName()) {
			case ALBUM_SELECTED_REFRESH: {
				// The body is an optional Boolean; a null body gives false, which updates the
				// button without redrawing the grid.
				_activity.notifySelected(notification.getBody() != null ? (boolean)notification.getBody() : false);
			}
			break;

			case UI_ALBUM_REFRESH: {
				_activity.refreshAlbum();
			}
			break;
		}
	}
}
