/*
 * Shows four strips of sample images, each a quarter of the screen high, that ignore touch.
 * Instead, SampleVM's thread calls onUpdateAnimator, which scrolls all four strips together and
 * flips direction at the ends of the first strip. Items marked type 1 get a blurred overlay and a
 * delayed fade animation, built on their first bind. The fragment registers SampleVM when its
 * activity is created and on each resume, and removes it on pause, which stops the scroll loop.
 * Animations built while the loop is off are queued in SampleVM until its start runs them.
 */
package com.welrorel.login.activity.entry;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrorel.host.R;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SampleFragment extends Fragment
{
	@ViewInject(R.id.sample_recycler_1)
	private RecyclerView _recycler1;
	@ViewInject(R.id.sample_recycler_2)
	private RecyclerView _recycler2;
	@ViewInject(R.id.sample_recycler_3)
	private RecyclerView _recycler3;
	@ViewInject(R.id.sample_recycler_4)
	private RecyclerView _recycler4;

	/**
	 * Pixels per scroll tick for every strip; a positive value scrolls forward. onUpdateAnimator
	 * switches it between 2 and -2 at the ends of the first strip.
	 */
	private int _step = 5;

	/**
	 * src shows the image, blur its blurred copy and mask a half-transparent layer; anim holds the
	 * fade set so recycling can cancel it.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView src;
		public ImageView blur;
		public ImageView mask;
		public AnimatorSet anim;

		public ViewHolder(View itemView)
		{
			super(itemView);

			this.src = itemView.findViewById(R.id.sample_src);
			this.blur = itemView.findViewById(R.id.sample_blur);
			this.mask = itemView.findViewById(R.id.sample_src_mask);
		}
	}

	/**
	 * Each adapter keeps its own recycler so that binding can size items to that recycler's
	 * current height.
	 */
	private class SampleAdapter extends RecyclerView.Adapter<ViewHolder>
	{
		private List<Bundle> data;
		private RecyclerView recyclerView;

		private int row;
		private int height;

		public SampleAdapter(RecyclerView rv, List<Bundle> l)
		{
			this.data = l;
			this.recyclerView = rv;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sample, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position)
		{
			Bundle b = data.get(position);
			// Items are scaled to fill the strip's height while keeping their aspect ratio. For
			// example, a 320x240 drawable in a 480-pixel strip gives scale 2.0 and a 640x480 box
			// for src, blur and mask. When the strip is not taller than the image, only the mask
			// is sized to the image.
			int height = recyclerView.getHeight();

			int resId = b.getInt("rid");
			Drawable drawable = ContextCompat.getDrawable(x.app(), resId);
			// A missing drawable counts as 0 by 0.
			int w = null == drawable ? 0 : drawable.getIntrinsicWidth(), h = null == drawable ? 0 : drawable.getIntrinsicHeight();
			if (height > h)
			{
				float scale = (float) height / h;
				int scaleW = Math.round(w * scale);
				LogUtil.v(String.format(Locale.getDefault(), "%d %d w=%d, h=%d", row, position, scaleW, height));
				holder.src.setLayoutParams(new FrameLayout.LayoutParams(scaleW, height));
				holder.blur.setLayoutParams(new FrameLayout.LayoutParams(scaleW, height));
				holder.mask.setLayoutParams(new FrameLayout.LayoutParams(scaleW, height));
			}
			else
			{
				holder.mask.setLayoutParams(new FrameLayout.LayoutParams(w, h));
			}
			holder.src.setImageDrawable(drawable);
			holder.mask.setAlpha(0.5f);

			int type = b.getInt("type");
			if (type == 1)
			{
				// Clearing the type in the shared bundle means later rebinds of this position,
				// after scrolling away and back, show the image without building a new animation.
				b.putInt("type", 0);
				// Every type 1 resource needs an entry in blurMap, because unboxing a missing
				// entry throws NullPointerException.
				int blurResId = blurMap.get(String.valueOf(resId));
				holder.blur.setImageResource(blurResId);

				// After a 10 s delay, the mask fades out over 5 s, the blur fades out over 12 s,
				// and the mask returns to 0.5 over 5 s: 32 s from start to end.
				AnimatorSet set = new AnimatorSet();
				ObjectAnimator amShow = ObjectAnimator.ofFloat(holder.mask, "alpha", 0.5f, 0.0f).setDuration(5000);
				ObjectAnimator amBlur = ObjectAnimator.ofFloat(holder.blur, "alpha", 1.0f, 0.0f).setDuration(12000);
				ObjectAnimator amHide = ObjectAnimator.ofFloat(holder.mask, "alpha", 0.0f, 0.5f).setDuration(5000);
				set.setStartDelay(10000);
				set.playSequentially(amShow, amBlur, amHide);
				holder.anim = set;

				// register makes sure a SampleVM exists before get() is used. When the scroll loop
				// is off, the set is queued for SampleVM.start; otherwise it starts now.
				SampleVM.register(SampleFragment.this);
				if (!SampleVM.get().isTurnOn())
				{
					SampleVM.get().putAnim(set);
				}
				else
				{
					set.start();
				}
			}
		}

		@Override
		public void onViewRecycled(ViewHolder holder)
		{
			super.onViewRecycled(holder);
			// Cancelling the animation and resetting the blur lets the holder be reused for
			// another item without a running fade or a leftover blurred image.
			if (holder.anim != null)
			{
				holder.anim.cancel();
				holder.anim = null;
			}
			holder.blur.setImageDrawable(null);
			holder.blur.setAlpha(1.0f);
		}

		@Override
		public int getItemCount()
		{
			return data.size();
		}
	}

	/**
	 * Maps a type 1 image's resource ID, as a string, to its blurred resource ID; it is filled in
	 * onActivityCreated.
	 */
	private HashMap<String, Integer> blurMap = new HashMap<>();

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_sample, container, false);
		// Injection binds the four recycler fields from this view, so they are null until
		// onCreateView has run.
		x.view().inject(this, view);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		SampleVM.register(this);

		onInstall();
		buildBlurMap();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Pause removed the mediator, so resume registers a new one whose loop is off.
		SampleVM.register(this);

		LogUtil.d("onResume");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removing the mediator calls SampleVM.onRemove, which clears the flag and ends the scroll
		// loop.
		SampleVM.remove();

		LogUtil.d("onPause");
	}

	private void buildBlurMap()
	{
		blurMap.put(String.valueOf(R.drawable.ic_sample_02), R.drawable.ic_sample_02_blur);
		blurMap.put(String.valueOf(R.drawable.ic_sample_06), R.drawable.ic_sample_06_blur);
		blurMap.put(String.valueOf(R.drawable.ic_sample_13), R.drawable.ic_sample_13_blur);
		blurMap.put(String.valueOf(R.drawable.ic_sample_16), R.drawable.ic_sample_16_blur);
		blurMap.put(String.valueOf(R.drawable.ic_sample_18), R.drawable.ic_sample_18_blur);
		blurMap.put(String.valueOf(R.drawable.ic_sample_24), R.drawable.ic_sample_24_blur);
		blurMap.put(String.valueOf(R.drawable.ic_sample_26), R.drawable.ic_sample_26_blur);
	}

	/**
	 * Each row holds seven images, indexes 0 to 6, and 6 is the index onUpdateAnimator treats as
	 * the end of the first row.
	 */
	private List<Bundle> createRow1()
	{
		List<Bundle> ret = new ArrayList<>();

		ret.add(createData(0, R.drawable.ic_sample_01));
		ret.add(createData(1, R.drawable.ic_sample_02));
		ret.add(createData(0, R.drawable.ic_sample_03));
		ret.add(createData(0, R.drawable.ic_sample_04));
		ret.add(createData(0, R.drawable.ic_sample_05));
		ret.add(createData(1, R.drawable.ic_sample_06));
		ret.add(createData(0, R.drawable.ic_sample_07));

		return ret;
	}

	private List<Bundle> createRow2()
	{
		List<Bundle> ret = new ArrayList<>();

		ret.add(createData(0, R.drawable.ic_sample_08));
		ret.add(createData(0, R.drawable.ic_sample_09));
		ret.add(createData(0, R.drawable.ic_sample_10));
		ret.add(createData(0, R.drawable.ic_sample_11));
		ret.add(createData(0, R.drawable.ic_sample_12));
		ret.add(createData(1, R.drawable.ic_sample_13));
		ret.add(createData(0, R.drawable.ic_sample_14));

		return ret;
	}

	private List<Bundle> createRow3()
	{
		List<Bundle> ret = new ArrayList<>();

		ret.add(createData(0, R.drawable.ic_sample_15));
		ret.add(createData(1, R.drawable.ic_sample_16));
		ret.add(createData(0, R.drawable.ic_sample_17));
		ret.add(createData(1, R.drawable.ic_sample_18));
		ret.add(createData(0, R.drawable.ic_sample_19));
		ret.add(createData(0, R.drawable.ic_sample_20));
		ret.add(createData(0, R.drawable.ic_sample_21));

		return ret;
	}

	private List<Bundle> createRow4()
	{
		List<Bundle> ret = new ArrayList<>();

		ret.add(createData(0, R.drawable.ic_sample_22));
		ret.add(createData(0, R.drawable.ic_sample_23));
		ret.add(createData(1, R.drawable.ic_sample_24));
		ret.add(createData(0, R.drawable.ic_sample_25));
		ret.add(createData(1, R.drawable.ic_sample_26));
		ret.add(createData(0, R.drawable.ic_sample_27));
		ret.add(createData(0, R.drawable.ic_sample_28));

		return ret;
	}

	/**
	 * type 1 marks an image that gets the blur animation, and rid is its drawable resource ID.
	 */
	private Bundle createData(int type,int resID)
	{
		Bundle b=new Bundle();
		b.putInt("type", type);
		b.putInt("rid", resID);

		return b;
	}

	public void onInstall()
	{
		// For example, on a screen 1920 pixels tall each strip is 480 pixels high.
		int height = LocalDisplay.SCREEN_HEIGHT_PIXELS / 4;
		LogUtil.i("install sample:" + height);

		_recycler1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		_recycler1.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
		_recycler1.setHasFixedSize(false);
		_recycler1.setAdapter(new SampleAdapter(_recycler1, createRow1()));
		// Returning true consumes every touch, so users cannot scroll the strips; only scrollBy
		// from onUpdateAnimator moves them.
		_recycler1.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		_recycler2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		_recycler2.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
		_recycler2.setHasFixedSize(false);
		_recycler2.setAdapter(new SampleAdapter(_recycler2, createRow2()));
		_recycler2.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		_recycler3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		_recycler3.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
		_recycler3.setHasFixedSize(false);
		_recycler3.setAdapter(new SampleAdapter(_recycler3, createRow3()));
		_recycler3.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});

		_recycler4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		_recycler4.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
		_recycler4.setHasFixedSize(false);
		_recycler4.setAdapter(new SampleAdapter(_recycler4, createRow4()));
		_recycler4.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
	}

	/**
	 * Reads only the first strip's positions; with one span, each array has one element. When item
	 * 1 is the last visible item but only item 0 is fully visible, the step becomes 2. When item 6
	 * is both last visible and fully visible, it becomes -2. Between those points the step keeps
	 * its sign, so the strips move back and forth.
	 */
	public void onUpdateAnimator()
	{
		StaggeredGridLayoutManager lm = (StaggeredGridLayoutManager) _recycler1.getLayoutManager();
		int[] in1 = lm.findLastVisibleItemPositions(null), in2 = lm.findLastCompletelyVisibleItemPositions(null);
		if (in1[0] == 1 && in2[0] == 0)
		{
			_step = 2;
		}
		if (in1[0] == 6 && in1[0] == in2[0])
		{
			_step = -2;
		}

		_recycler1.scrollBy(_step, 0);
		_recycler2.scrollBy(_step, 0);
		_recycler3.scrollBy(_step, 0);
		_recycler4.scrollBy(_step, 0);
	}
}
