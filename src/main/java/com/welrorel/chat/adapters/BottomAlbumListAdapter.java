/*
 * Backs the list of album photos in the chat screen's photo panel. It copies AlbumProxy's albums
 * into a local list at construction and again on refresh. Each row shows a thumbnail, and shows a
 * send layout only while the item's selected flag is set. Tapping send hides that layout and calls
 * photoSelect, which clears every item's selected flag and queues the picture through
 * MessageDataProxy, or through AdminMessageDataProxy when the selected friend has type 3.
 */
package com.welrorel.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welrorel.album.model.AlbumItem;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.ImageDisplayHelper;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;
import com.welrorel.model.accessor.PeopleAccessor;

import java.io.File;
import java.util.ArrayList;

import org.xutils.common.util.LogUtil;

public class BottomAlbumListAdapter extends BaseAdapter {
	/**
	 * Local snapshot of the albums, changed only by the constructor and refresh, so later changes
	 * in AlbumProxy appear only after refresh.
	 */
	private ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();

	public BottomAlbumListAdapter() {
		AlbumProxy proxyAlbum = AlbumProxy.get();
		albums.addAll(proxyAlbum.getAlbums());
	}

	public void refresh() {
		AlbumProxy proxyAlbum = AlbumProxy.get();
		// Clearing before addAll replaces the snapshot, so calling refresh again does not
		// duplicate rows.
		albums.clear();
		albums.addAll(proxyAlbum.getAlbums());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids follow the row position, not the album item.
		return position;
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) MyFacade.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		final AlbumItem item = (AlbumItem) getItem(position);
		final ViewHolder holder;
		if (convertView == null) {
			convertView = li.inflate(R.layout.item_chat_photo, parent, false);

			holder = new ViewHolder();
			holder.sendLayout = convertView.findViewById(R.id.album_item_img_send_layout);
			holder.sendBtn = convertView.findViewById(R.id.album_item_img_send);
			holder.pict = (ImageView) convertView.findViewById(R.id.album_item_img_chat);
			holder.bg = convertView.findViewById(R.id.album_item_bg);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The thumbnail is keyed by path, ID and modify date; if none comes back or the file does
		// not exist yet, the full image at item.imagePath is shown instead.
		File thumbFile = ImageStorageProxy.get().getThumbnailFileAndAutoCreate(item.imagePath,
				item.ID, item.modifyDate);
		if (thumbFile != null && thumbFile.exists()) {
			new ImageDisplayHelper().displayAlbumImageFromFile(thumbFile.getAbsolutePath(),
					holder.pict);
		} else {
			new ImageDisplayHelper().displayAlbumImageFromFile(item.imagePath, holder.pict);
		}

		boolean checked = item.selected;
		// Visibility is set on every bind, because a recycled row from a selected item would
		// otherwise keep showing the send layout.
		holder.sendLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
		// The listener is attached again on each bind so it captures this row's position and
		// holder.
		holder.sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.sendLayout.setVisibility(View.GONE);
				photoSelect(v, position, true);
			}
		});

		return convertView;
	}

	/**
	 * 选择图片 (在聊天界面中)
	 * @param isSend 是否直接发送
	 */
	public void photoSelect(View sender, int position, boolean isSend) {
		AlbumItem item = albums.get(position);
		// The old flag is saved before the loop clears all flags. Only the non-send branch uses
		// it, as a toggle: tapping the selected item leaves nothing selected, and tapping another
		// item selects just that one.
		boolean isSelect = item.selected;
		for (AlbumItem a : albums) {
			a.selected = false;
		}
		if (isSend) {
			// Type 3 friends go to AdminMessageDataProxy and are sent at once. Other friends are
			// queued in MessageDataProxy and announced with the async MESSAGE_PENDING
			// notification.
			if (PeopleAccessor.get().getSelectFriend().getType() != 3) {
				MessageDataProxy proxyMessage = MessageDataProxy.get();
				proxyMessage.addPendingMessage(MessageDataProxy.MsgContentType.kPICTURE, item);
				MyFacade.get().sendAsyncNotification("MESSAGE_PENDING");
			} else {
				AdminMessageDataProxy.get().addPendingMessage(MessageDataProxy.MsgContentType.kPICTURE, item);
				AdminMessageDataProxy.simpleSendMessages();
			}
		} else {
			item.selected = !isSelect;
		}
		notifyDataSetChanged();
		LogUtil.d(sender.toString());
	}

	private class ViewHolder {
		View bg;
		ImageView pict;
		View sendBtn;
		View sendLayout;
	}
}
