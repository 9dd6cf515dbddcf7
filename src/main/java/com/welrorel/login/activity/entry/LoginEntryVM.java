/*
 * Puremvc mediator, kept in MyFacade under one name, that links the entry screen to facade
 * notifications. SignInByGuest switches the player to GUEST mode, and EventUiDeepLinkJump forwards
 * its body as an event ID to the bound activity's onDeepLinkJump.
 */
package com.welrorel.login.activity.entry;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class LoginEntryVM extends Mediator
{
	public class Notification
	{
		public static final String SignInByGuest = "SignInByGuest";
		public static final String EventUiDeepLinkJump = "EventUiDeepLinkJump";
	}

	public static final String	NAME			= "LoginEntryVM";

	private LoginEntryActivity	_activity		= null;

	/**
	 * When a mediator is already registered under NAME, only its activity is swapped, so a
	 * recreated activity takes over without a duplicate registration.
	 */
	public static void register(LoginEntryActivity activity)
	{
		if (MyFacade.get().hasMediator(NAME))
		{
			get()._activity = activity;
		}
		else
		{
			MyFacade.get().registerMediator(new LoginEntryVM(activity));
		}
	}

	public static void remove()
	{
		MyFacade.get().removeMediator(NAME);
	}

	public static LoginEntryVM get()
	{
		return (LoginEntryVM) MyFacade.get().retrieveMediator(NAME);
	}

	public LoginEntryVM(LoginEntryActivity activity)
	{
		super(NAME, null);
		_activity = activity;
	}

	@Override
	public String[] listNotificationInterests()
	{
		return new String[]{Notification.SignInByGuest, Notification.EventUiDeepLinkJump};
	}

	@Override
	public void handleNotification(INotification notification)
	{
		switch (notification.getName())
		{
			case Notification.SignInByGuest:
			{
				PlayerProxy playerData = PlayerProxy.get();
				playerData.setPlayerMode(PlayerProxy.PlayerMode.GUEST);
				break;
			}

			case Notification.EventUiDeepLinkJump:
			{
				// The body is cast to String, so senders must pass the event ID as a String.
				_activity.onDeepLinkJump((String) notification.getBody());
				break;
			}
		}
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

	/**
	 * Undoes the GUEST mode set by SignInByGuest, leaving the mode UNSET until a sign-in path
	 * chooses one.
	 */
	public void reset()
	{
		PlayerProxy playerData = PlayerProxy.get();
		playerData.setPlayerMode(PlayerProxy.PlayerMode.UNSET);
	}
}
