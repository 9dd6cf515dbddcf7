/*
 * Shows expecting users as round photos, each with a badge that appears while that user's entry is
 * unread. refresh() reloads the whole list from ExpectingUserManager and tells the attached view
 * to redraw. getView then builds or reuses a row for each user, loading the photo from a local
 * file or falling back to a default avatar.
 */
package com.welrorel.home.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.ExpectingUserEntity;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

public class ExpectedAdapter extends BaseAdapter {
	/**
	 * Starts empty, so the adapter reports zero rows until refresh has run at least once.
	 */
	private ArrayList<ExpectingUserEntity> expectedUsers = new ArrayList<ExpectingUserEntity>();
	
	/**
	 * Clearing before addAll replaces the entries instead of appending duplicates, and
	 * notifyDataSetChanged comes after the copy so the view rereads getCount and the rows.
	 */
	public void refresh() {
		expectedUsers.clear();
		expectedUsers.addAll(ExpectingUserManager.get().getExpectingUsersFromMemoryOrSQL());
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return expectedUsers.size();
	}

	@Override
	public ExpectingUserEntity getItem(int position) {
		return expectedUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are only positions, so an id names a different user once refresh changes the order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater li = (LayoutInflater) MyFacade.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ExpectingUserEntity entity = expectedUsers.get(position);
		ViewHolder holder = null;
		// A null convertView means there is no recycled row, so the layout is inflated and its
		// lookups cached in a holder tag; recycled rows reuse that holder.
		if (convertView == null) {
			convertView = li.inflate(R.layout.item_expected, parent, false);
			holder = new ViewHolder();
			holder.photo = (CircleImageView) convertView.findViewById(R.id.expected_photo);
			holder.badge = convertView.findViewById(R.id.expected_badge);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// photo
		File photoFile = ImageStorageProxy.get().getUserPhotoAndAutoDownload(entity.getAvatar(), "UiRefreshExpectedPhoto", ImageStorageProxy.ImageSize.SMALL);
		// Both branches set an image because a recycled row would otherwise keep the previous
		// user's photo when the file is null or not on disk.
		if (null != photoFile && photoFile.exists()) {
			holder.photo.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
		} else {
			holder.photo.setImageResource(com.welrorel.ui.R.drawable.ic_default_avatar);
		}
		
		
		// GONE rather than INVISIBLE, so a read entry's row keeps no space for the badge.
		holder.badge.setVisibility(entity.isHasRead() ? View.GONE : View.VISIBLE);
		
		return convertView;
	}
	
	private class ViewHolder {
		CircleImageView photo;
		View badge;
	}

}
