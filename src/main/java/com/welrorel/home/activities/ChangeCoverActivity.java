/*
 * Lets the user view, save and replace their cover picture. onCreate shows the best local copy and
 * asks ImageStorageProxy for the large file, with a listener that decodes the downloaded file into
 * the view later. Save copies the cached large file in the background. Change hands off to
 * AlbumOpenHelper; the picked image comes back through onActivityResult and goes into upload,
 * which can loop through uploadFail for retries. The shared _progress field holds the one dialog
 * for the current flow, and each flow sets it back to null when it ends.
 */
package com.welrorel.home.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welrorel.chat.model.AdminMessageReceiver;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.model.AlbumOpenHelper;
import com.welrorel.home.model.ImageDownloadHelper;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.picture.ImageUploader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.model.player.PlayerKey;
import com.welrorel.permissions.PermissionController;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import java.io.File;

import org.xutils.common.util.FileUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ChangeCoverActivity extends AppCompatActivity {
	@ViewInject(R.id.change_cover_photo) private ImageView _photo;

	private MyProgressDialog _progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_cover);
		x.view().inject(this);
		
		MyFacade.setContext(this);
		DefaultRegister.registerAll(this);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) _photo.getLayoutParams();
		int width = DeviceHelper.SCREEN_WIDTH_PIXELS;
		// Keeps a 16:9 box at full screen width, using integer division: a 1080-pixel screen gives
		// 1080 * 9 / 16 = 9720 / 16 = 607.
		params.height = width * 9 / 16;
		_photo.setLayoutParams(params);

		PlayerProxy player = PlayerProxy.get();
		// The returned file is shown at once if it exists; the listener's file is decoded through
		// ThreadHelper.run when the download reports back.
		File coverFile = ImageStorageProxy.get().getUserPhotoAndAutoDownload(player.getCoverUrl(), ImageStorageProxy.ImageSize.LARGE, new ImageDownloadHelper.OnDownloadFinishListener() {
			@Override
			public void onDownLoadFinish(final File f, boolean succ) {
				ThreadHelper.run(new Runnable() {
					@Override
					public void run() {
						_photo.setImageBitmap(BitmapFactory.decodeFile(f.getAbsolutePath()));
					}
				});
			}
		});

		// Fallback order is the large cached cover, then the small cached cover, then a bundled
		// default picked by gender.
		if (coverFile != null && coverFile.exists()) {
			_photo.setImageBitmap(BitmapFactory.decodeFile(coverFile.getAbsolutePath()));
		} else {
			File coverFileSmall = ImageStorageProxy.get().getUserPhotoFile(player.getCoverUrl(), ImageStorageProxy.ImageSize.SMALL);
			if (coverFileSmall != null && coverFileSmall.exists()) {
				_photo.setImageBitmap(BitmapFactory.decodeFile(coverFileSmall.getAbsolutePath()));
			} else {
				// Only a gender equal to Gender.MALE's value gets the male default; every other
				// value gets the female one.
				if (PlayerProxy.get().getGender() == Gender.MALE.getValue()) {
					_photo.setImageResource(R.drawable.ic_default_cover_male);
				} else {
					_photo.setImageResource(R.drawable.ic_default_cover_female);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MyFacade.setContext(this);
		// Sent on every resume, not just the first, so the check also runs after returning from
		// the album picker.
		MyFacade.get().sendNotification("PlayerCheckAccount");
	}
	
	@Event(R.id.change_cover_save)
	private void onTapSave(View v) {
		_progress = new MyProgressDialog(this);
		_progress.forceShowDelay();
		_progress.show();
		x.task().run(new Runnable() {
            @Override
            public void run() {
        		PlayerProxy player = PlayerProxy.get();
        		// Runs on an xUtils task thread and saves only the large file; if it is not
        		// cached, the user gets the failure dialog instead.
        		File coverFile = ImageStorageProxy.get().getUserPhotoFile(player.getCoverUrl(), ImageStorageProxy.ImageSize.LARGE);
        		if (coverFile != null && coverFile.exists()) {
        			ImageStorageProxy.get().saveFile(coverFile.getAbsolutePath());
        			ThreadHelper.run(new Runnable() {
        				@Override
        				public void run() {
        					_progress.progressDone(getString(R.string.save_success));
        					_progress = null;
        				}
        			});
        		} else {
        			ThreadHelper.run(new Runnable() {
        				@Override
        				public void run() {
        					_progress.dismiss();
        					_progress = null;
        					MyDialog.showSimpleDialogBlueBtn(ChangeCoverActivity.this, getString(R.string.common_operation_fail), getString(R.string.common_confirm), true);
        				}
        			});
        		}
            }
        });
	}

	@Event(R.id.change_cover_back)
	private void onTapBack(View v) {
		finish();
	}

	@Event(R.id.change_cover_change)
	private void onTapChange(View v) {
		AlbumOpenHelper.changeCoverOperation(this);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Switches on resultCode, not requestCode; only 1002 is handled, and it expects the picked
        // file's path in the "imagePath" extra.
        switch (resultCode) {
            case 1002:
            	_progress = new MyProgressDialog(this);
         		_progress.setText(getString(R.string.common_updating));
         		_progress.show();
         		x.task().run(new Runnable() {
         			@Override
         			public void run() {
         				String path = data.getStringExtra("imagePath");
                		File f = new File(path);
                		// decodeFile may return null; upload still sends the file and skips only
                		// the preview update.
                		final Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                		upload(bitmap, f);
         			}
         		});
            	break;
        }
    }
	
	/**
	 * Does blocking network work, so it is called from xUtils task threads (the album result and
	 * the retry button). It creates a progress dialog only when none is open, as happens after
	 * uploadFail cleared the field.
	 */
	public void upload(final Bitmap bitmap, final File f) {
		if (_progress == null) {
			ThreadHelper.run(new Runnable() {
    			@Override
				public void run() {
    				_progress = new MyProgressDialog(ChangeCoverActivity.this);
            		_progress.setText(getString(R.string.common_updating));
            		_progress.show();
    			}
    		});
		}
		
		PlayerProxy player = PlayerProxy.get();
		final String newUrl = ImageUploader.get().upload(f.getAbsolutePath(), "upload/cover");
		
		// An empty URL from the uploader counts as failure.
		if (newUrl.isEmpty()) {
			uploadFail(bitmap, f);
		} else {
			// The old cover values are kept so they can be restored if the profile update is
			// rejected.
			String tempPhoto = player.getCover();
			String tempPhotoUrl = player.getCoverUrl();
			
			player.setCover(f.getAbsolutePath());
			player.setCoverUrl(newUrl);
			// PlayerKey is registered with this activity before PlayerKey.get() is used.
			PlayerKey.register(this);
			if (PlayerKey.get().uploadPlayerInfo()) {
				ThreadHelper.run(new Runnable() {
					@Override
					public void run() {
						// The activity closes once the success dialog has finished.
						_progress.setOnDoneListener(new MyProgressDialog.OnDoneListener() {
							@Override
							public void onDone() {
								finish();
							}
						});
						_progress.progressDone(getString(R.string.common_update_success));
	            		if (bitmap != null) {
	            			_photo.setImageBitmap(bitmap);
	            		}
	            		// Copies the picked file into both cache slots for the new URL, so the
	            		// next onCreate finds the large cover locally.
	            		FileUtil.copy(f.getAbsolutePath(), ImageStorageProxy.get().getUserPhotoFile(newUrl, ImageStorageProxy.ImageSize.SMALL).getAbsolutePath());
	            		FileUtil.copy(f.getAbsolutePath(), ImageStorageProxy.get().getUserPhotoFile(newUrl, ImageStorageProxy.ImageSize.LARGE).getAbsolutePath());
	        			MyFacade.get().sendUINotification("UiRefreshSetting");
	        			_progress = null;
	            		AdminMessageReceiver.userInfoFetch();
					}
				});
			} else {
				player.setCover(tempPhoto);
				player.setCoverUrl(tempPhotoUrl);
				uploadFail(bitmap, f);
			}
		}
	}
	
	/**
	 * Replaces the progress dialog with a non-cancelable choice. Confirm runs upload again on a
	 * task thread with the same bitmap and file. Cancel only closes the dialog, leaving the
	 * player's old cover in place.
	 */
	public void uploadFail(final Bitmap bitmap, final File f) {
		ThreadHelper.run(new Runnable() {
			@Override
			public void run() {
				_progress.dismiss();
				_progress = null;
				final MyDialog dialog = new MyDialog(ChangeCoverActivity.this);
				dialog.setBlueOnTheLeft();
				dialog.setTitle(getString(R.string.update_failure_tips));
				dialog.setBlueBtnText(org.xutils.x.app().getResources().getString(R.string.common_confirm));
				dialog.setYellowBtnText(org.xutils.x.app().getResources().getString(R.string.common_cancel));
				dialog.setBlueBtnListener(new View.OnClickListener() {
					public void onClick(View view) {
						dialog.dismiss();
						x.task().run(new Runnable() {
							@Override
							public void run() {
								upload(bitmap, f);
							}
						});
					}
				});
				dialog.setYellowBtnListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.setCancelable(false);
				dialog.show();
			}
		});
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResult) {
		// Forwards every permission result to PermissionController, including requests made while
		// picking a picture.
		PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResult);
	}
}
