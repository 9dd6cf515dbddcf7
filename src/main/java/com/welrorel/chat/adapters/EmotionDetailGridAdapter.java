/*
 * Shows every emotion of one EmotionPackage in a grid of square cells, each a quarter of the
 * screen wide. A preview comes from a local file, from the app's assets, or, when the local file
 * is missing, from a download requested through ImageStorageProxy. That request carries the
 * UiEmotionDownloadRefresh notification name so the grid can be redrawn once the file arrives.
 */
package com.welrorel.chat.adapters;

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

import com.welrorel.chat.emotion.EmotionItem;
import com.welrorel.chat.emotion.EmotionPackage;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;
import com.welrorel.ui.MyEmotionBackgroundView;
import com.melnedor.DeviceHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EmotionDetailGridAdapter extends BaseAdapter {
	private EmotionPackage _package;

	public EmotionDetailGridAdapter(EmotionPackage emotionPackage) {
		_package = emotionPackage;
	}

	@Override
	public int getCount() {
		// A null package gives an empty grid, so getItem and getView are never reached for it.
		return _package == null ? 0 : _package.items.size();
	}

	@Override
	public Object getItem(int position) {
		return _package.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater li =
					(LayoutInflater) MyFacade.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.viewpager_chat_emo_item, parent, false);

			// The cell is a square a quarter of the screen wide; a 1080 px wide screen gives 270
			// by 270 px cells.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					DeviceHelper.SCREEN_WIDTH_PIXELS / 4,
					DeviceHelper.SCREEN_WIDTH_PIXELS / 4);
			convertView.setLayoutParams(params);

			holder.img = (ImageView) convertView.findViewById(R.id.session_emotion_item_img);
			holder.background =
					(MyEmotionBackgroundView) convertView
							.findViewById(R.id.emotion_item_background);
			// The image takes 80% of the cell, and the 10% margin on each side fills the rest: for
			// a 270 px cell that is 216 px plus 27 px on each side.
			int padding =(int)( (DeviceHelper.SCREEN_WIDTH_PIXELS / 4) * 0.1);
			int margin =(int)( (DeviceHelper.SCREEN_WIDTH_PIXELS / 4) * 0.1);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.img.getLayoutParams();
			layoutParams.width = (int)( (DeviceHelper.SCREEN_WIDTH_PIXELS / 4) * 0.8);
			layoutParams.height = (int)( (DeviceHelper.SCREEN_WIDTH_PIXELS / 4) * 0.8);
			layoutParams.setMargins(padding, margin, padding, margin);
			holder.img.setLayoutParams(layoutParams);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// This adapter never makes the background visible, so it is hidden on every bind, recycled
		// cells included.
		holder.background.setVisibility(View.GONE);
		EmotionItem item = _package.items.get(position);
		
		if (!item.inAssets) {
			File photo = new File(item.previewPath);
			// Downloaded previews are decoded from the file each time the cell is bound.
			if (photo.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(photo.getAbsolutePath());
				holder.img.setImageBitmap(bitmap);
			} else {
				ImageStorageProxy.get().downloadAndSendNotification(
						EmotionDataProxy.get().getEmotionPreviewUrl(item), photo,
						"UiEmotionDownloadRefresh",
						"GROUP_PREVIEW");
				// Clearing the image keeps a recycled cell from showing the previous emotion while
				// this preview downloads.
				holder.img.setImageDrawable(null);
			}
		} else {
			AssetManager asset = MyFacade.getContext().getAssets();
			InputStream is = null;
			// AssetManager paths are relative to the assets folder, so every "assets/" is removed
			// from previewPath before opening.
			try {
				is = asset.open(item.previewPath.replaceAll("assets/", ""));
			} catch (IOException e) {
				e.printStackTrace();
			}
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			holder.img.setImageBitmap(bitmap);
			// The stream is closed only after decoding, because decodeStream reads from it.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return convertView;
	}

	private static class ViewHolder {
		ImageView img;
		MyEmotionBackgroundView background;
	}
}
