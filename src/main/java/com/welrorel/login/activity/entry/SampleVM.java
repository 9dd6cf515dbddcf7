/*
 * Puremvc mediator, held under one name, that drives the auto-scroll of the sample strips. start
 * runs any queued animator sets, turns a flag on and starts a thread running run. About every 60
 * ms, run hands the fragment's onUpdateAnimator to ThreadHelper.run until the flag clears.
 * Removing the mediator clears the flag, so the loop ends at its next check.
 */
package com.welrorel.login.activity.entry;

import android.animation.AnimatorSet;

import com.welrorel.coredata.MyFacade;
import com.melnedor.ThreadHelper;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class SampleVM extends Mediator implements Runnable
{
	public static final String	NAME		= "SampleVM";

	private SampleFragment		_fragment	= null;

	private boolean				_turnOn		= false;
	/**
	 * Guards _turnOn, which the scroll thread reads while other threads set it.
	 */
	private final Object		_lock		= new Object();
	private List<AnimatorSet>	sets		= new ArrayList<>();

	public SampleVM(SampleFragment f)
	{
		super(NAME, null);
		_fragment = f;
	}

	/**
	 * Does nothing when a mediator is already registered, so the first fragment passed stays bound
	 * and later ones are ignored.
	 */
	public static void register(SampleFragment f)
	{
		if (!MyFacade.get().hasMediator(NAME))
		{
			MyFacade.get().registerMediator(new SampleVM(f));
		}
	}

	public static void remove()
	{
		MyFacade.get().removeMediator(NAME);
	}

	public static SampleVM get()
	{
		return (SampleVM) MyFacade.get().retrieveMediator(NAME);
	}

	@Override
	public void onRegister()
	{
	}

	@Override
	public void onRemove()
	{
		setTurnOn(false);
	}

	@Override
	public void handleNotification(INotification notification)
	{
		super.handleNotification(notification);
	}

	@Override
	public String[] listNotificationInterests()
	{
		return super.listNotificationInterests();
	}

	@Override
	public void run()
	{
		while (isTurnOn())
		{
			ThreadHelper.sleep(60);
			ThreadHelper.run(new Runnable()
			{
				@Override
				public void run()
				{
					_fragment.onUpdateAnimator();
				}
			});
		}
		LogUtil.w("SampleVM 释放");
	}

	private void setTurnOn(boolean turnOn)
	{
		synchronized (_lock)
		{
			_turnOn = turnOn;
		}
	}

	public boolean isTurnOn()
	{
		synchronized (_lock)
		{
			return _turnOn;
		}
	}

	public void start()
	{
		// A call made while the loop is on is skipped, so no second thread is started then.
		if (!isTurnOn())
		{
			if (!sets.isEmpty())
			{
				for (AnimatorSet set : sets)
				{
					set.start();
				}
				sets.clear();
			}

			setTurnOn(true);
			new Thread(this).start();
		}
	}

	/**
	 * Sets queued here wait until start runs them and clears the list.
	 */
	public void putAnim(AnimatorSet set)
	{
		sets.add(set);
	}
}
