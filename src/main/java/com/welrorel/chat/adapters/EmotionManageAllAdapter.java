/*
 * Lists emotion packages on a management screen. Each row has a preview, a localized name and
 * description, a progress bar and a download button, and the bar and button follow
 * EmotionDataProxy's download state. Neither setData nor clear calls notifyDataSetChanged, so the
 * caller has to call it. Tapping the button starts the download and posts
 * UiEmotionDownloadRefresh. Tapping the row stores the package as selected and starts
 * EmotionManageDetailActivity for a result, which only works when MyFacade.getContext() is an
 * Activity.
 */
package com.welrorel.chat.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrorel.chat.emotion.EmotionManageDetailActivity;
import com.welrorel.chat.emotion.EmotionPackage;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.chat.model.ImageDisplayHelper;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;

import in.srain.cube.util.LocalDisplay;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class EmotionManageAllAdapter extends BaseAdapter {
	private ArrayList<EmotionPackage> _data = new ArrayList<EmotionPackage>();

	/**
	 * The entries are copied into this adapter's own list, so later changes to the caller's list
	 * do not change the rows.
	 */
	public void setData(List<EmotionPackage> data) {
		_data.clear();
		_data.addAll(data);
	}

	public void clear() {
		_data.clear();
	}

	@Override
	public int getCount() {
		return _data.size();
	}

	@Override
	public Object getItem(int position) {
		return _data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		LayoutInflater li =
				(LayoutInflater) MyFacade.getContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		final EmotionPackage emotionPackage = _data.get(position);
		// Rows are inflated only when there is no recycled view; a recycled row reuses the holder
		// stored in its tag.
		if (convertView == null) {
			convertView = li.inflate(R.layout.item_emotion_all, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 展示emo图片
		if (!emotionPackage.inAssets) {
			// A missing preview file starts a download and clears the image, so a recycled row
			// does not show another package's preview.
			File photo = new File(emotionPackage.previewPath);
			if (photo.exists()) {
				new ImageDisplayHelper().displayAlbumImageFromFile(photo.getAbsolutePath(),
						holder.image, ImageDisplayHelper.ScaleType.FIT_CENTER);
			} else {
				ImageStorageProxy.get().downloadAndSendNotification(
						EmotionDataProxy.get().getEmotionPackagePreviewUrl(emotionPackage), photo,
						"UiEmotionDownloadRefresh",
						"GROUP_PREVIEW");
				holder.image.setImageDrawable(null);
			}
		} else {
			String previewPath = emotionPackage.previewPath.replaceAll("assets/", "assets://");
			x.image().bind(holder.image, previewPath);
		}

		boolean alreadyDownload = EmotionDataProxy.get().checkIfAlreadyDownloaded(emotionPackage);
		boolean downloading = EmotionDataProxy.get().checkIfDownloading(emotionPackage);
		// The bar is visible only while the package is downloading and not yet downloaded.
		holder.progressBar.setVisibility(alreadyDownload || !downloading ? View.GONE : View.VISIBLE);
		// Progress is updated whenever a download runs, even while the bar is hidden.
		if (downloading) {
			holder.progressBar.setProgress(EmotionDataProxy.get().getDownloadProgressPercentage(
					emotionPackage));
		}
		holder.name.setText(CommonUtils.isZh() ? emotionPackage.name_zh : emotionPackage.name);
		holder.desc.setText(CommonUtils.isZh() ? emotionPackage.description_zh
				: emotionPackage.description);

		// 展示已下载情况
		if (EmotionDataProxy.get().checkIfAlreadyDownloaded(emotionPackage)) {
			// setClickable(false) keeps a listener left over from a recycled row from firing,
			// since only the last branch attaches one.
			holder.downloadButton.setClickable(false);
			int padding = LocalDisplay.dp2px(5);
			holder.downloadButton.setPadding(padding, padding, padding, padding);
			holder.downloadButton.setImageResource(R.drawable.ic_emotion_manager_download_already);
		} else if (EmotionDataProxy.get().checkIfDownloading(emotionPackage)) {
			holder.downloadButton.setClickable(false);
			int padding = 0;
			holder.downloadButton.setPadding(padding, padding, padding, padding);
			holder.downloadButton.setImageResource(R.drawable.ic_emotion_manager_download_gray);
		} else {
			holder.downloadButton.setClickable(true);
			int padding = 0;
			holder.downloadButton.setPadding(padding, padding, padding, padding);
			holder.downloadButton.setImageResource(R.drawable.ic_emotion_manager_download);
			holder.downloadButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The refresh notification lets the list redraw the button and progress bar
					// for the new download state.
					EmotionDataProxy.get().downloadPackage(emotionPackage);
					MyFacade.get().sendUINotification("UiEmotionDownloadRefresh");
				}
			});
		}

		holder.convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The package is stored in EmotionDataProxy before the detail activity starts.
				EmotionDataProxy.get().setSelectedEmotionPackage(emotionPackage);
				((Activity) MyFacade.getContext()).startActivityForResult(new Intent(MyFacade
						.getContext(), EmotionManageDetailActivity.class), 0);
			}
		});

		// Same view as convertView, held by the holder.
		return holder.convertView;
	}

	/**
	 * Looks up each row view once, at inflation, so later binds avoid findViewById.
	 */
	static class ViewHolder {
		View convertView;
		ImageView image;
		ProgressBar progressBar;
		TextView name;
		TextView desc;
		ImageView downloadButton;

		public ViewHolder(View convertView) {
			this.convertView = convertView;
			this.image =
					(ImageView) convertView.findViewById(R.id.emotion_manager_item_all_preview);
			this.progressBar =
					(ProgressBar) convertView.findViewById(R.id.emotion_manager_item_all_progress);
			this.name = (TextView) convertView.findViewById(R.id.emotion_manager_item_all_name);
			this.desc = (TextView) convertView.findViewById(R.id.emotion_manager_item_all_desc);
			this.downloadButton =
					(ImageView) convertView.findViewById(R.id.emotion_manager_item_all_button);
		}
	}

}
