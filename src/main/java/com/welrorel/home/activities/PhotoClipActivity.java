/*
 * Lets the user crop a photo in a ClipImageLayout and returns the path of the cropped JPEG to the
 * caller. The image comes either from a local path extra or, when EXTRA_FB_NEED_DOWNLOAD is set,
 * from EXTRA_URL through ImageStorageProxy. That proxy may return a file already on disk or report
 * later through a download listener. The result starts as RESULT_CANCEL and becomes RESULT_DONE
 * with EXTRA_IMAGE_PATH only when Done saves a clip, and every finish plays the closing flip
 * animation.
 */
package com.welrorel.home.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;

import com.welrorel.album.ClipImageView.ClipImageLayout;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.model.ImageDownloadHelper;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.melnedor.ThreadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PhotoClipActivity extends AppCompatActivity {
	
	/**
	 * Custom result codes, not Activity.RESULT_OK or RESULT_CANCELED, so callers must compare
	 * against these values.
	 */
	public static final int RESULT_CANCEL = 3000;
	public static final int RESULT_DONE = 3001;
	/**
	 * Key used both for the input image path and for the saved clip path in the result intent.
	 */
	public static final String EXTRA_IMAGE_PATH = "imagePath";
	public static final String EXTRA_IS_COVER = "isCover";
	public static final String EXTRA_FB_NEED_DOWNLOAD = "EXTRA_FB_NEED_DOWNLOAD";
	public static final String EXTRA_URL = "EXTRA_URL";
	
	/**
	 * Filled by x.view().inject in onCreate and null before that call.
	 */
	@ViewInject(R.id.photo_clip_view)
	private ClipImageLayout _clipImage;
	
	/**
	 * Created only on the download path; the local-path branch never sets it.
	 */
	private MyProgressDialog myProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_clip);
		overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
		x.view().inject(this);
		MyFacade.setContext(this);
		
		// Set first so that the cancel button, the back key and the failure dialog all return
		// RESULT_CANCEL with an empty intent; onTapDone overwrites it.
		setResult(RESULT_CANCEL, new Intent());
		boolean needDownload = getIntent().getBooleanExtra(EXTRA_FB_NEED_DOWNLOAD, false);
		if (needDownload) {
			String url = getIntent().getStringExtra(EXTRA_URL);
			LogUtil.d("FB_ALBUM   downloading : " + url);
			
			myProgressDialog = new MyProgressDialog(this);
			myProgressDialog.show();
			// If the file is already stored, the returned File exists and is shown below at once;
			// otherwise the listener fires when the download ends.
			File photo = ImageStorageProxy.get().getFacebookUrlFileAndAutoDownload(url, new ImageDownloadHelper.OnDownloadFinishListener() {
				@Override
				public void onDownLoadFinish(final File f, final boolean success) {
					ThreadHelper.run(new Runnable() {
						@Override
						public void run() {
							if (success) {
								myProgressDialog.dismiss();
								// A successful download can still yield no file; the progress
								// dialog then closes, the clip view stays empty, and onTapDone
								// returns early.
								if (f != null && f.exists()) {
									_clipImage.setIsCover(getIntent().getBooleanExtra(EXTRA_IS_COVER, false));
									_clipImage.setImagePath(f.getAbsolutePath());
								}
							} else {
								myProgressDialog.dismiss();
								final MyDialog myDialog = new MyDialog(MyFacade.getContext());
								myDialog.setContent(MyFacade.getContext().getString(R.string.common_connect_failure));
								myDialog.setGravity(Gravity.CENTER);
								myDialog.setContentTextColor(ContextCompat.getColor(MyFacade.getContext(), R.color.afs_black_font));
								myDialog.setContentBold();
								// The only button closes both the dialog and the activity, leaving
								// the RESULT_CANCEL set in onCreate.
								myDialog.setYellowBtnListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										myDialog.dismiss();
										PhotoClipActivity.this.finish();
									}
								});
								myDialog.setYellowBtnText(MyFacade.getContext().getString(R.string.okay));
								myDialog.show();
								
							}
						}
					});
					
				}
			});
			if (photo != null && photo.exists()) {
				myProgressDialog.dismiss();
				_clipImage.setIsCover(getIntent().getBooleanExtra(EXTRA_IS_COVER, false));
				_clipImage.setImagePath(photo.getAbsolutePath());
			}
		} else {
			_clipImage.setIsCover(getIntent().getBooleanExtra(EXTRA_IS_COVER, false));
			_clipImage.setImagePath(getIntent().getStringExtra(EXTRA_IMAGE_PATH));
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyFacade.setContext(this);
		// The account check is sent only when PlayerProxy reports a player.
		if (PlayerProxy.get().isPlayer()) {
			MyFacade.get().sendNotification("PlayerCheckAccount");
		}
	}
	
	@Event(R.id.photo_clip_btn_cancel)
	private void onTapBack(View v) {
		finish();
	}
	
	@Event(R.id.photo_clip_btn_done)
	private void onTapDone(View v) {
		final Bitmap bitmap = _clipImage.clip();
		// No image shown (not downloaded yet, or the file could not be decoded): nothing to save.
		if (bitmap == null)
			return;
		// The name is the MD5 of the current time in milliseconds plus .jpg, so a clip saved at
		// time t is stored as md5(t).jpg in TEMP_PHOTO_CUT, and clips saved in different
		// milliseconds get different files.
		final File f = new File(ImageDirectory.TEMP_PHOTO_CUT, CommonUtils.generateMD5(String.valueOf(System.currentTimeMillis())) + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(f);
			// JPEG at quality 80 on the 0 to 100 scale.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent();
		intent.putExtra(EXTRA_IMAGE_PATH, f.getAbsolutePath());
		setResult(RESULT_DONE, intent);
		// Recycled only after compress has written the file, because the bitmap is unusable once
		// recycled.
		bitmap.recycle();
		finish();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs after every finish call, pairing the flip_btt_open entry animation from onCreate
		// with flip_btt_close on exit.
		overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
	}
}
