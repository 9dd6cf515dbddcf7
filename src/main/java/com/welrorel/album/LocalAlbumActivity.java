/*
 * Shows the device's local images in a grid and hands a choice back to the screen that started it.
 * Its behaviour is set by an album mode read from the launching intent. Items come from the shared
 * AlbumProxy. In camera modes a blank AlbumItem sits at position 0 as the camera tile, so grid
 * positions run one ahead of album indexes. A tap either returns an image path at once, opens the
 * camera, clip or preview screen, and onActivityResult turns their results into this screen's own
 * result. The LocalAlbumVM mediator is bound in onCreate and removed in finish, and it forwards
 * selection and reload notifications to notifySelected and refreshAlbum.
 */
package com.welrorel.album;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.lorronix.apngview.assist.MyApngHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.welrorel.album.model.AlbumItem;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.camera.CameraActivity;
import com.welrorel.chat.MyPtrClassicFrameLayout;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.activities.PhotoClipActivity;
import com.welrorel.home.activities.PhotoPreviewActivity;
import com.welrorel.home.fragments.AfsSimpleStyleHeader;
import com.welrorel.home.model.PhotoPreviewProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.ui.MyProgressDialog;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;
import in.srain.cube.views.list.ViewHolderCreator;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LocalAlbumActivity extends AppCompatActivity {
	public static final String RESULT_EXTRA_IMAGE_PATH = "imagePath";
	public static final String RESULT_EXTRA_FB_ALBUM = "isFbAlbum";
	public static final String RESULT_EXTRA_MULTIPLE = "multiple";
	public static final String EXTRA_MODE = "MODE";

	/**
	 * These codes serve both as this screen's result and as the results read back from the screens
	 * it starts.
	 */
	public static final int RESULT_CANCEL = 1000;
	public static final int RESULT_DONE = 1001;
	public static final int RESULT_DONE_CUT = 1002;

	/**
	 * AVATAR holds only until onCreate reads the intent. createViewHolder reads this field when
	 * holders are built, after setAdapter, so they see the mode from the intent.
	 */
	private AlbumProxy.ALBUM_MODE MODE = AlbumProxy.ALBUM_MODE.AVATAR;
	/**
	 * True in AVATAR, COVER, PHOTO_WALL_ADD and PHOTO_WALL_MODIFY; when set, the list carries the
	 * camera placeholder at index 0.
	 */
	private boolean _hasCamera = false;
	/**
	 * Only AVATAR and COVER route a tapped image through PhotoClipActivity before returning.
	 */
	private boolean _needCut = false;

	@ViewInject(R.id.album_grid)
	private GridView _gridAlbum;

	@ViewInject(R.id.album_button_send)
	private TextView _send;

	@ViewInject(R.id.album_ptr_layout)
	private MyPtrClassicFrameLayout chat_ptr_layout;

	private ListViewDataAdapter<AlbumItem> _adapter = new ListViewDataAdapter<>(
		new ViewHolderCreator<AlbumItem>() {
			@Override
			public ViewHolderBase<AlbumItem> createViewHolder() {
				return new LocalAlbumViewHolder(MODE);
			}
		}
	);
	private MyProgressDialog _progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_album);
		overridePendingTransition(R.anim.flip_btt_open, R.anim.none);

		// Must run before any injected view field is touched, or _gridAlbum, _send and
		// chat_ptr_layout are still null.
		x.view().inject(this);

		// Binds the mediator to this instance so notifications reach this instance rather than an
		// earlier one.
		LocalAlbumVM.register(this);

		// Clears any selection left from an earlier visit, so the send button count starts at
		// zero.
		AlbumProxy.get().unSelectAll();

		// 从Intent中得到本地相册模式
		MODE = AlbumProxy.ALBUM_MODE.values()[getIntent().getIntExtra(EXTRA_MODE, 0)];
		// MODE was just taken from the EXTRA_MODE ordinal; a missing extra gives the first
		// ALBUM_MODE constant.
		_hasCamera = (MODE == AlbumProxy.ALBUM_MODE.AVATAR || MODE == AlbumProxy.ALBUM_MODE.COVER
				|| MODE == AlbumProxy.ALBUM_MODE.PHOTO_WALL_ADD || MODE == AlbumProxy.ALBUM_MODE.PHOTO_WALL_MODIFY);
		_needCut = (MODE == AlbumProxy.ALBUM_MODE.AVATAR || MODE == AlbumProxy.ALBUM_MODE.COVER);

		// Placeholder first, then the albums. For example, 5 images with the camera give 6 items,
		// and image k sits at position k+1.
		if (_hasCamera) _adapter.getDataList().add(new AlbumItem());
		_adapter.getDataList().addAll(AlbumProxy.get().getAlbums());
		_gridAlbum.setAdapter(_adapter);

		// Only CHAT and PHOTO_WALL_ADD show the button; it starts with default text in the
		// disabled colour until notifySelected updates it.
		if (MODE == AlbumProxy.ALBUM_MODE.CHAT || MODE == AlbumProxy.ALBUM_MODE.PHOTO_WALL_ADD) {
			_send.setVisibility(View.VISIBLE);

			if (MODE == AlbumProxy.ALBUM_MODE.PHOTO_WALL_ADD) {
				_send.setText(getResources().getString(R.string.album_photo_wall_select_default));
				_send.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_disable));
			} else {
				_send.setText(getResources().getString(R.string.album_send_default));
				_send.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_disable));
			}
		}

		// 设定头部样式
		AfsSimpleStyleHeader _header = new AfsSimpleStyleHeader(this);
		chat_ptr_layout.setHeaderView(_header);
		chat_ptr_layout.addPtrUIHandler(_header);
		/* 通用的最后更新设定，可以设定所有LoadingLayout显示最后更新时间，或者选择关联对象，动态显示时间 */
		chat_ptr_layout.setLastUpdateTimeRelateObject(this);
		chat_ptr_layout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View content, View header) {
				// Tests the grid itself rather than the passed content view, so a pull starts a
				// refresh only when the grid is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, _gridAlbum, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				AlbumProxy.get().initial();
				// Compares counts without the placeholder. For example, 6 items with the camera
				// against 5 albums means no rebuild. Only the count is checked, so a change that
				// keeps the count leaves the grid as it is.
				if ((_adapter.getDataList().size() - ((_hasCamera) ? 1 : 0)) != AlbumProxy.get().getAlbumsCount()) {
					_adapter.getDataList().clear();
					if (_hasCamera) _adapter.getDataList().add(new AlbumItem());
					_adapter.getDataList().addAll(AlbumProxy.get().getAlbums());
					// Resets the button text without its own redraw, since the next line notifies
					// the adapter once.
					notifySelected(false);
					_adapter.notifyDataSetChanged();
				}
				// Runs on both paths so the pull header always retracts.
				chat_ptr_layout.refreshComplete();
			}
		});

		_gridAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the camera tile only when the placeholder was added.
				if (_hasCamera && position == 0) {
					PermissionController.get().setPhotograph(true);
					// The camera opens only from onGranted; denial or cancel leaves the user on
					// the grid.
					PermissionController.get().startCheck(LocalAlbumActivity.this, false, new int[]{3002}, new IPermission() {
						@Override
						public void onGranted() {
							// 启动摄像界面
							Intent intent = new Intent(LocalAlbumActivity.this, CameraActivity.class);
							intent.putExtra(EXTRA_MODE, MODE.ordinal());
							// This request code is handled by case 1000 in onActivityResult.
							startActivityForResult(intent, 1000);
						}

						@Override
						public void onDenied() {

						}

						@Override
						public void onCancel() {

						}
					});
				} else {
					switch (MODE) {
						case CHAT: {
							// The preview gets a copy without the placeholder, so the index shifts
							// down by one. For example, position 3 with the camera becomes index
							// 2.
							ArrayList<AlbumItem> albumItems = new ArrayList<>();
							int index = position;
							albumItems.addAll(_adapter.getDataList());
							if (_hasCamera) {
								index = position - 1;
								albumItems.remove(0);
							}
							// The list travels through the shared PhotoPreviewProxy, not the
							// intent; request 11 is handled in onActivityResult.
							PhotoPreviewProxy.get().setAlbumItems(albumItems);
							Intent intent = new Intent(LocalAlbumActivity.this, PhotoPreviewActivity.class);
							intent.putExtra("MODE", AlbumProxy.PREVIEW_MODE.SEND.ordinal());
							intent.putExtra("INDEX", index);
							startActivityForResult(intent, 11);
						}
						break;

						// Same as CHAT except for the preview mode. Here the camera tile is
						// present, so the shift always applies.
						case PHOTO_WALL_ADD:{
							ArrayList<AlbumItem> albumItems = new ArrayList<>();
							int index = position;
							albumItems.addAll(_adapter.getDataList());
							if (_hasCamera) {
								index = position - 1;
								albumItems.remove(0);
							}
							PhotoPreviewProxy.get().setAlbumItems(albumItems);
							Intent intent = new Intent(LocalAlbumActivity.this, PhotoPreviewActivity.class);
							intent.putExtra("MODE", AlbumProxy.PREVIEW_MODE.PHOTO_WALL_LOCAL_ADD.ordinal());
							intent.putExtra("INDEX", index);
							startActivityForResult(intent, 11);
						}
						break;

						case PHOTO_WALL_MODIFY: {
							// 从照片墙调过来的，只支持单选
							Intent intent = new Intent();
							// getItem indexes the full list, placeholder included. Position 0 was
							// handled above, so this is the tapped image.
							intent.putExtra(RESULT_EXTRA_IMAGE_PATH, _adapter.getItem(position).imagePath);
							LocalAlbumActivity.this.setResult(RESULT_DONE, intent);
							LocalAlbumActivity.this.finish();
						}
						break;

						default: {
							// default covers AVATAR, COVER and any mode not listed; only the first
							// two clip.
							if (_needCut) {
								Intent intent = new Intent(LocalAlbumActivity.this, PhotoClipActivity.class);
								intent.putExtra("isCover", (MODE == AlbumProxy.ALBUM_MODE.COVER));
								intent.putExtra(RESULT_EXTRA_IMAGE_PATH, _adapter.getDataList().get(position).imagePath);
								// Request code 0 has no case in the requestCode switch, so this
								// result is acted on only by the resultCode switch at the end of
								// onActivityResult.
								startActivityForResult(intent, 0);
							} else {
								// 其他地方调过来的，也只支持单选
								Intent intent = new Intent();
								intent.putExtra(RESULT_EXTRA_IMAGE_PATH, _adapter.getDataList().get(position).imagePath);
								LocalAlbumActivity.this.setResult(RESULT_DONE, intent);
								LocalAlbumActivity.this.finish();
							}
						}
						break;
					}


				}

			}
		});

		// Pauses Universal Image Loader requests while the grid scrolls or flings, and resumes
		// them when it stops.
		_gridAlbum.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

		// Makes cancel the default result, so leaving without a choice reports RESULT_CANCEL;
		// later setResult calls replace it.
		setResult(RESULT_CANCEL, new Intent());

		// An empty album list shows a loading dialog, and only refreshAlbum dismisses it.
		if(AlbumProxy.get().getAlbums().size() == 0) {
			_progressDialog = new MyProgressDialog(this);
			_progressDialog.show();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
			// Results from the preview screen.
			case 11: {
				// 检查返回值
				switch (resultCode) {
					case RESULT_CANCEL:
						// The preview may have changed the selection, so the count is read again
						// and the grid is redrawn.
						notifySelected(true);
						break;

					case RESULT_DONE_CUT: {
						Intent intent = new Intent();
						// No paths are attached; the result only flags a multiple selection.
						intent.putExtra(RESULT_EXTRA_MULTIPLE, true);
						LocalAlbumActivity.this.setResult(RESULT_DONE, intent);
						LocalAlbumActivity.this.finish();
					}
					break;

					case RESULT_DONE:
						LocalAlbumActivity.this.finish();
						break;
				}
			}
			break;

			// Results from the camera. The camera returns its path under "photoPath", and it is
			// re-keyed as imagePath for the caller.
			case 1000: {
				Intent intent = new Intent();
				// 检查返回值
				switch (resultCode) {
					case RESULT_CANCEL:
						break;

					case RESULT_DONE:
						intent.putExtra(RESULT_EXTRA_IMAGE_PATH, data.getStringExtra("photoPath"));
						LocalAlbumActivity.this.setResult(RESULT_DONE, intent);
						LocalAlbumActivity.this.finish();
						break;

					case RESULT_DONE_CUT:
						intent.putExtra(RESULT_EXTRA_IMAGE_PATH,  data.getStringExtra(RESULT_EXTRA_IMAGE_PATH));
						LocalAlbumActivity.this.setResult(RESULT_DONE_CUT, intent);
						LocalAlbumActivity.this.finish();
						break;
				}
			}
		}

		// This runs after the requestCode switch for every request, so resultCode 3001 from any
		// child passes its path on as RESULT_DONE_CUT.
		switch (resultCode) {
			case 3001:
				Intent intent = new Intent();
				intent.putExtra(LocalAlbumActivity.RESULT_EXTRA_IMAGE_PATH,  data.getStringExtra(RESULT_EXTRA_IMAGE_PATH));
				LocalAlbumActivity.this.setResult(LocalAlbumActivity.RESULT_DONE_CUT, intent);
				LocalAlbumActivity.this.finish();
				break;
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Paired with MobclickAgent.onPause so the analytics session covers only the time on
		// screen.
		MobclickAgent.onResume(this);

		MyFacade.setContext(this);
		// Pauses APNG loading while the album is open; onDestroy resumes it.
		MyApngHelper.getInstance().pauseInitApngs();
		if(PlayerProxy.get().isPlayer()) MyFacade.get().sendNotification("PlayerCheckAccount");
		// Reloads the proxy on every resume; the grid changes only when a refresh rebuilds it.
		AlbumProxy.get().initial();
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Event(2131559308)
	private void onExitClicked(View v) {
		finish();
	}

	@Event(R.id.album_button_send)
	private void onSelectClicked(View v) {
		MessageDataProxy proxyMessage = MessageDataProxy.get();
		AlbumProxy proxyAlbum = AlbumProxy.get();
		List<AlbumItem> items = proxyAlbum.getSelectedItems();

		// Each branch acts only when something is selected; other modes ignore the button.
		if (MODE == AlbumProxy.ALBUM_MODE.CHAT) {
			if(!items.isEmpty()) {
				// Friends of type 3 go through AdminMessageDataProxy and are sent at once. Other
				// friends are queued on MessageDataProxy, and a MESSAGE_PENDING notification is
				// posted.
				if (PeopleAccessor.get().getSelectFriend().getType() == 3) {
					for(AlbumItem item : items) AdminMessageDataProxy.get().addPendingMessage(MessageDataProxy.MsgContentType.kPICTURE, item);

					AdminMessageDataProxy.simpleSendMessages();
				} else {
					for(AlbumItem item : items) proxyMessage.addPendingMessage(MessageDataProxy.MsgContentType.kPICTURE, item);

					MyFacade.get().sendAsyncNotification("MESSAGE_PENDING");
				}

				finish();
			}
		} else if (MODE == AlbumProxy.ALBUM_MODE.PHOTO_WALL_ADD) {
			if(!items.isEmpty()) {
				Intent intent = new Intent();
				intent.putExtra(RESULT_EXTRA_MULTIPLE, true);
				LocalAlbumActivity.this.setResult(RESULT_DONE, intent);
				LocalAlbumActivity.this.finish();
			}
		}
	}

	/**
	 * With a count of 0, both modes show default text in the disabled colour. Otherwise the count
	 * fills the format string, for example 3 gives the string with 3 in it, in the enabled colour.
	 * Any mode other than CHAT uses the photo-wall strings. Pass refresh as true to redraw the
	 * grid so its marks match the selection.
	 */
	public void notifySelected(boolean refresh) {
		// 设定发送按键文字
		if (AlbumProxy.get().getSelectedCount() == 0) {
			if (MODE == AlbumProxy.ALBUM_MODE.CHAT) {
				_send.setText(getResources().getString(R.string.album_send_default));
				_send.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_disable));
			} else {
				_send.setText(getResources().getString(R.string.album_photo_wall_select_default));
				_send.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_disable));
			}
		}
		else {
			if (MODE == AlbumProxy.ALBUM_MODE.CHAT) {
				_send.setText(String.format(getResources().getString(R.string.album_send), AlbumProxy.get().getSelectedCount()));
				_send.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_able));
			} else {
				_send.setText(String.format(getResources().getString(R.string.album_photo_wall_select), AlbumProxy.get().getSelectedCount()));
				_send.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_able));
			}
		}

		if (refresh)
			_adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases Glide cache and resumes the APNG loading paused in onResume.
		Glide.get(this).trimMemory(TRIM_MEMORY_RUNNING_MODERATE);
		MyApngHelper.getInstance().continueInitApngs();
	}

	@Override
	public void finish() {
		super.finish();

		overridePendingTransition(R.anim.none, R.anim.flip_btt_close);

		// Removing the mediator here means notifications stop on every finish path; register in
		// onCreate rebinds any mediator still present.
		LocalAlbumVM.remove();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Hands results to PermissionController, which drives the IPermission callbacks passed to
		// startCheck.
		PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Unlike pull-to-refresh, this rebuilds the list without comparing counts and leaves the send
	 * button text unchanged.
	 */
	public void refreshAlbum() {
		if(_progressDialog!=null) _progressDialog.dismiss();

		_adapter.getDataList().clear();
		if (_hasCamera) _adapter.getDataList().add(new AlbumItem());
		_adapter.getDataList().addAll(AlbumProxy.get().getAlbums());

		_adapter.notifyDataSetChanged();
	}
}
