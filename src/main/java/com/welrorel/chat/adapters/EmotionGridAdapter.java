/*
 * Fills one page of the chat emotion picker. The position passed in is a page index across all
 * tabs, and the constructor turns it into a page index inside this package using
 * EmotionDataProxy's tab start page. Each page shows up to 12 emotions. Every bound image view is
 * recorded in EmotionGridProxy's view map under the global page index, and the constructor empties
 * that page's list first. Each cell's background view handles touch: a click queues the emotion
 * and plays a shake, a long click shrinks the image and asks for a preview, and cancelling the
 * long click restores paging and exits the preview.
 */
package com.welrorel.chat.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welrorel.chat.ChatVM;
import com.welrorel.chat.emotion.EmotionItem;
import com.welrorel.chat.emotion.EmotionPackage;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.chat.model.EmotionGridProxy;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.ui.HelpBubble;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyEmotionBackgroundView;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class EmotionGridAdapter extends BaseAdapter {
	/**
	 * Items per page; the item index is page index times 12 plus the cell position.
	 */
	private static final int MAX_COUNT_EACH_PAGE = 12;

	private Context _context;
	private EmotionPackage _package;
	/**
	 * Page index inside this package, derived from the global page index in _position.
	 */
	private int _indicatorIndex;
	private int _position;

	public EmotionGridAdapter(Context context, EmotionPackage p, int position) {
		_context = context;
		_package = p;
		_position = position;
		// page索引
		_indicatorIndex = _position - (EmotionDataProxy.get()).getTabStartPageIndex(
				(EmotionDataProxy.get()).getTabIndex(_position, true), true);
		// Emptying the list lets this adapter's binds start fresh instead of adding after views
		// left by an earlier adapter for the same page.
		if (EmotionGridProxy.get().getViews().containsKey(_position)) {
			((ArrayList<View>) EmotionGridProxy.get().getViews().get(_position)).clear();
		}
	}

	@Override
	public int getCount() {
		// Every page before the last is full. The last page holds the remainder: with 30 emotions
		// over 3 pages, pages 0 and 1 show 12 each and page 2 shows 30 - 24 = 6.
		return _package == null ? 0 : _indicatorIndex < _package.pageCount - 1 ? MAX_COUNT_EACH_PAGE
				: _package.emotionCount - _indicatorIndex * MAX_COUNT_EACH_PAGE;
	}

	@Override
	public Object getItem(int position) {
		// Maps a cell to its package item; for example, cell 3 on page 1 is item 12 + 3 = 15.
		return _package.items.get(_indicatorIndex * MAX_COUNT_EACH_PAGE + position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater li =
					(LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.viewpager_chat_emo_item, parent, false);

			// The cell is a quarter of the screen wide and 174 × density / 3 px tall; at density
			// 3.0 that is 174 px.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					DeviceHelper.SCREEN_WIDTH_PIXELS / 4,
					(int) (174.0f * DeviceHelper.SCREEN_DENSITY / 3.0f));
			convertView.setLayoutParams(params);
			
			holder.img = (ImageView) convertView.findViewById(R.id.session_emotion_item_img);
			holder.background = (MyEmotionBackgroundView) convertView.findViewById(R.id.emotion_item_background);
			// 20% padding on each side plus a 60% image fill the cell width: for a 270 px cell
			// that is 54 + 162 + 54 px.
			int padding =(int)( (DeviceHelper.SCREEN_WIDTH_PIXELS / 4) * 0.2);
			int margin=0;
			// The vertical margin is 20% of the image's current height, or 0 when that is
			// negative.
			if(holder.img.getHeight()*0.2 <0){
				margin=0;
			}else{
				margin =(int)( holder.img.getHeight()*0.2);
			}
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.img.getLayoutParams();
			layoutParams.width = (int)( (DeviceHelper.SCREEN_WIDTH_PIXELS / 4) * 0.6);
			layoutParams.height = (int)( (DeviceHelper.SCREEN_WIDTH_PIXELS / 4) * 0.6);
			layoutParams.setMargins(padding, margin, padding, margin);
			holder.img.setLayoutParams(layoutParams);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		EmotionItem item = _package.items.get(_indicatorIndex * MAX_COUNT_EACH_PAGE + position);

		if (!item.inAssets) {
			Bitmap bitmap = BitmapFactory.decodeFile(item.previewPath);
			holder.img.setImageBitmap(bitmap);
		} else {
			AssetManager asset = _context.getAssets();
			InputStream is = null;
			try {
				is = asset.open(item.previewPath.replaceAll("assets/", ""));
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			holder.img.setImageBitmap(bitmap);
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		holder.img.setTag(item);

		// 第一页的第五个表情作为提示气泡的锚点
		if (position == 4 && _position == 0) {
			// The bubble needs a live ChatVM and bottom check index 2. The anchor view is handed
			// to ChatVM whenever page 0 binds cell 4.
			if (ChatVM.get() != null) {
				ChatVM.get().setEmoBubbleView(holder.img);
				if (ChatVM.get().getBottomCheckIndex() == 2) {
					long time = System.currentTimeMillis();
					// 两天内只显示一次
					if (time - PlayerProxy.get().getLastShowEmoTipsTime() >= 172800000L) {
						PlayerProxy.get().setLastShowEmoTipsTime(time);
						final ViewHolder holder1 = holder;
						// The bubble appears 300 ms later and is shown for 3000 ms.
						ThreadHelper.runDelay(300, new Runnable() {
							@Override
							public void run() {
								HelpBubble _bubble = new HelpBubble(_context, _context
										.getString(R.string.chat_activity_hold_to_preview), false);
								_bubble.showByAnchor(holder1.img, 3000);
							}
						});
					}
				}
			}
		}

		// Adds this image to its page's list, creating the list on first use.
		if (EmotionGridProxy.get().getViews().containsKey(_position)) {
			((ArrayList<View>) EmotionGridProxy.get().getViews().get(_position)).add(holder.img);
		} else {
			ArrayList<View> views = new ArrayList<View>();
			views.add(holder.img);
			EmotionGridProxy.get().getViews().put(_position, views);
		}

		holder.background.setImageView(holder.img);
		final ViewHolder holder1 = holder;
		holder.background.setMyTouchListener(new MyEmotionBackgroundView.MyTouchListener() {

			@Override
			public void OnClick() {
				// The background's tag serves as a busy flag, true from the click until the shake
				// ends, so taps during the animation are ignored; a null tag counts as not busy.
				if (null == holder1.background.getTag()
						|| false == (boolean) holder1.background.getTag()) {
					holder1.background.setTag(true);

					// For type 3 friends nothing is queued; instead a SHOW_CAN_NOT_SEND_TO_ADMIN
					// notification is sent with the image view.
					if (PeopleAccessor.get().getSelectFriend().getType() == 3) {
						MyFacade.get().sendUINotification(
								"SHOW_CAN_NOT_SEND_TO_ADMIN", holder1.img);
					} else {
						MessageDataProxy proxyMessage = MessageDataProxy.get();
						proxyMessage.addPendingMessage(MessageDataProxy.MsgContentType.kEMOTION, item);
						MyFacade.get().sendAsyncNotification("MESSAGE_PENDING");
					}
					// PREVIEW_EXIT is sent in both branches.
					MyFacade.get().sendUINotification("PREVIEW_EXIT");

					MyAnimatorSetHelper.shake(holder1.img, 1.1f, 0.85f, 600,
							new MyAnimatorSetHelper.OnAnimationEndListener() {

								@Override
								public void onAnimationEnd() {
									holder1.background.setTag(false);

								}
							});
				}
			}

			@Override
			public void OnLongClick() {
				// Records the pressed view, shrinks it to half scale over 150 ms, and blocks page
				// flipping until OnLongClickCancel sets it back.
				EmotionGridProxy.get().setShowingView(holder1.img);
				new MyAnimatorSetHelper()
				.refresh()
				.setDuration(150)
				.play(ObjectAnimator.ofFloat(holder1.img, "scaleX", 1, 0.5f))
				.play(ObjectAnimator.ofFloat(holder1.img, "scaleY", 1, 0.5f))
				.start();
				EmotionGridProxy.get().setLongClicking(true);
				EmotionGridProxy.get().setCanFlipping(false);
				// The emotion item is sent as the notification payload so the preview can show it.
				MyFacade.get().sendUINotification("PREVIEW_SET_CONTENT", item);
			}

			@Override
			public void OnLongClickCancel() {
				EmotionGridProxy.get().setLongClicking(false);
				EmotionGridProxy.get().setCanFlipping(true);
				MyFacade.get().sendUINotification("PREVIEW_EXIT");
			}
		});

		return convertView;
	}

	private class ViewHolder {
		ImageView img;
		MyEmotionBackgroundView background;
	}

}
