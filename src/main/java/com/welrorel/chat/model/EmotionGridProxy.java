/*
 * Holds shared UI state for the emotion grid: the pager whose swiping can be turned off, a
 * long-press flag, the view currently enlarged by a press, and a map of views grouped by an
 * integer.
 */
package com.welrorel.chat.model;

import android.animation.ObjectAnimator;
import android.view.View;

import com.welrorel.coredata.MyFacade;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class EmotionGridProxy extends Proxy {

	public static final String NAME = "EmotionGridProxy";

	private boolean longClicking = false;
	private MyViewPager myViewPager;

	private View showingView;

	private HashMap<Integer, ArrayList<View>> views = new HashMap<>();

	public EmotionGridProxy() {
		super(NAME, null);
	}
	/**
	 * Registers at most once; get also calls this, so callers can use get directly.
	 */
	public static void register() {
		if ( !MyFacade.get().hasProxy(NAME) ) {
			MyFacade.get().registerProxy(new EmotionGridProxy());
		}
	}
	public static void remove() {
		MyFacade.get().removeProxy(NAME);
	}
	public static EmotionGridProxy get() {
		if ( !MyFacade.get().hasProxy(NAME) ) {
			register();
		}
		return (EmotionGridProxy) MyFacade.get().retrieveProxy(NAME);
	}
	@Override
	public void onRegister() {
		super.onRegister();
	}

	@Override
	public void onRemove() {
		super.onRemove();
	}

	public MyViewPager getMyViewPager() {
		return myViewPager;
	}

	public void setMyViewPager(MyViewPager myViewPager) {
		this.myViewPager = myViewPager;
	}

	public void setCanFlipping(boolean canFlipping) {
		if ( myViewPager != null ) {
			myViewPager.setCanFlipping(canFlipping);
		}
	}

	public boolean isLongClicking() {
		return longClicking;
	}

	/**
	 * Ending a long press animates the enlarged view back from half scale to full size over 150
	 * ms, then clears it so the next press starts fresh.
	 */
	public void setLongClicking(boolean longClicking) {
		this.longClicking = longClicking;
		if ( !longClicking && showingView != null ) {
			new MyAnimatorSetHelper().refresh().setDuration(150L)
					.play(ObjectAnimator.ofFloat(showingView, "scaleX", 0.5f, 1.f))
					.play(ObjectAnimator.ofFloat(showingView, "scaleY", 0.5f, 1.f))
					.start();
			showingView = null;
		}
	}

	public View getShowingView() {
		return showingView;
	}

	public void setShowingView(View showingView) {
		this.showingView = showingView;
	}

	/**
	 * Returns the live map, so callers add and remove views directly.
	 */
	public HashMap<Integer, ArrayList<View>> getViews() {
		return views;
	}
}
