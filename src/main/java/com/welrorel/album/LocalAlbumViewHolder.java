/*
 * Binds one cell of a three-column local photo grid to an AlbumItem, with the layout picked by the
 * album mode passed to the constructor. createView inflates the cell and injects the three view
 * fields, and showData then fills them for each position. Position 0 draws a camera entry in every
 * mode except CHAT; other cells show a thumbnail. In CHAT and PHOTO_WALL_ADD a check control
 * toggles the item's selected flag, capped against AlbumProxy's selected count, and every change
 * posts ALBUM_SELECTED_REFRESH.
 */
package com.welrorel.album;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout.LayoutParams;

import com.welrorel.album.model.AlbumItem;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.model.ImageDisplayHelper;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.home.model.PhotoWallProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.ui.MultiFunctionImageView;
import com.welrorel.ui.MultiFunctionImageView.OnMCheckListener;
import com.welrorel.ui.MyDialog;
import com.melnedor.DeviceHelper;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ViewHolderBase;

import java.io.File;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class LocalAlbumViewHolder extends ViewHolderBase<AlbumItem> {
	@ViewInject(R.id.album_item_img_chat) private ImageView _pict;
	@ViewInject(R.id.album_item_check) private MultiFunctionImageView _selector;
	@ViewInject(R.id.album_item_camera) private View   _camera;
	
	/**
	 * The constructor always overwrites this default. The value alone picks the branch in
	 * showData, so one holder never mixes layouts.
	 */
	private AlbumProxy.ALBUM_MODE MODE = AlbumProxy.ALBUM_MODE.AVATAR;
	
	public LocalAlbumViewHolder(AlbumProxy.ALBUM_MODE mode){
		MODE = mode;
	}

	@Override
	public View createView(LayoutInflater inflater) {
		// Inflating with a null parent leaves layout params to be set in showData. Injection fills
		// the annotated fields, so createView must run before showData or the fields are null.
		View myView = inflater.inflate(R.layout.fragment_album_item, null);
		x.view().inject(this, myView);
		return myView;
	}

	@Override
	public void showData(int position, AlbumItem itemData) {
		// Cells are reused, and the camera entry pads its image, so padding is cleared first or a
		// recycled camera cell would shrink the next photo.
		_pict.setPadding(0, 0, 0, 0);
		switch(MODE){
		case AVATAR:
		case COVER:
			if(position == 0){
				// first cell is the camera entry
				new ImageDisplayHelper().displayAlbumImageFromResource(R.drawable.ic_cover_camera_entry, _pict);
				// Padding shrinks the camera icon inside its square. With a screen width of 1080
				// and dp2px(8) of 24, (1080 - 24) / 7.2 = 146.67, cast to 146 pixels on each side.
				int pad = (int) ((DeviceHelper.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(8))/7.2f);
				_pict.setPadding(pad, pad, pad, pad);
				// Each cell is a square one third of the screen width, for example 1080 / 3 = 360
				// pixels, which gives three columns.
				LayoutParams param = new LayoutParams(DeviceHelper.SCREEN_WIDTH_PIXELS/3, DeviceHelper.SCREEN_WIDTH_PIXELS/3);
				_pict.setLayoutParams(param);
			}else{
				// A generated thumbnail is preferred. If none is returned or the file is missing,
				// the full image path is decoded instead.
				File thumb = ImageStorageProxy.get().getThumbnailFileAndAutoCreate(itemData.imagePath, itemData.ID, itemData.modifyDate);
        		if(thumb!=null && thumb.exists()){
        			new ImageDisplayHelper().displayAlbumImageFromFile(thumb.getAbsolutePath(), _pict);
        		}else{
        			new ImageDisplayHelper().displayAlbumImageFromFile(itemData.imagePath, _pict);
        		}
        		LayoutParams param = new LayoutParams(DeviceHelper.SCREEN_WIDTH_PIXELS/3, DeviceHelper.SCREEN_WIDTH_PIXELS/3);
				_pict.setLayoutParams(param);
			}
			// The AVATAR and COVER modes pick a single image, so no check control is shown in any
			// of their cells.
			_selector.setVisibility(View.GONE);
			break;
		// CHAT has no camera entry, so position 0 is an ordinary photo.
		case CHAT:
			File thumb = ImageStorageProxy.get().getThumbnailFileAndAutoCreate(itemData.imagePath, itemData.ID, itemData.modifyDate);
    		if(thumb!=null && thumb.exists()){
    			new ImageDisplayHelper().displayAlbumImageFromFile(thumb.getAbsolutePath(), _pict);
    		}else{
    			new ImageDisplayHelper().displayAlbumImageFromFile(itemData.imagePath, _pict);
    		}
    		LayoutParams param = new LayoutParams(DeviceHelper.SCREEN_WIDTH_PIXELS/3, DeviceHelper.SCREEN_WIDTH_PIXELS/3);
			_pict.setLayoutParams(param);
			_selector.setVisibility(View.VISIBLE);
			boolean isSelected = itemData.selected;
			// The check state comes from the item's stored flag, so a recycled cell does not keep
			// the previous item's mark.
			_selector.setCheckIgnoreAction(isSelected);
			
			// The tag is rebound on every bind. The listener reads the item from the tag and never
			// from a captured variable, so it always updates the item currently shown.
			_selector.setTag(itemData);
			_selector.setOnCheckListener(new OnMCheckListener(){
				@Override
				public void OnCheck(View view) {
					// getSelectedCount is read before this item is marked. With 9 already
					// selected, checking a tenth shows the dialog and unchecks it, while the ninth
					// still passes because 8 < 9.
					int MAX_SELECT = 9;
					if(AlbumProxy.get().getSelectedCount() >= MAX_SELECT){
						MyDialog.showSimpleDialogYellowBtn(view.getContext(),
								String.format(view.getContext().getString(R.string.photo_preview_send_most_photos), MAX_SELECT),
								view.getContext().getString(R.string.common_confirm));
						((MultiFunctionImageView)view).setCheckIgnoreAction(false);
					}else{
						//notify select
						MultiFunctionImageView selector = ((MultiFunctionImageView)view);
						AlbumItem item = (AlbumItem) selector.getTag();
						item.selected = true;
						// The item object is shared with AlbumProxy's opening list, so the flag
						// set here is what getSelectedCount and getSelectedItems see. The
						// notification lets other views redraw.
						MyFacade.get().sendUINotification("ALBUM_SELECTED_REFRESH");
					}
				}
				@Override
				public void OffCheck(View view) {
					//notify remove
					MultiFunctionImageView selector = ((MultiFunctionImageView)view);
					AlbumItem item = (AlbumItem) selector.getTag();
					item.selected = false;
					MyFacade.get().sendUINotification("ALBUM_SELECTED_REFRESH");
				}
			});
			break;
		// Adding to the photo wall allows at most the free slots, and only non-camera cells can be
		// checked.
		case PHOTO_WALL_ADD:
			if(position == 0){
				new ImageDisplayHelper().displayAlbumImageFromResource(R.drawable.ic_cover_camera_entry, _pict);
				int pad2 = (int) ((DeviceHelper.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(8))/7.2f);
				_pict.setPadding(pad2, pad2, pad2, pad2);
				// The check control is hidden inside this branch because a recycled cell may have
				// shown it for a photo.
				_selector.setVisibility(View.GONE);
				LayoutParams param1 = new LayoutParams(DeviceHelper.SCREEN_WIDTH_PIXELS/3, DeviceHelper.SCREEN_WIDTH_PIXELS/3);
				_pict.setLayoutParams(param1);
			}else{
				File thumb1 = ImageStorageProxy.get().getThumbnailFileAndAutoCreate(itemData.imagePath, itemData.ID, itemData.modifyDate);
	    		if(thumb1!=null && thumb1.exists()){
	    			new ImageDisplayHelper().displayAlbumImageFromFile(thumb1.getAbsolutePath(), _pict);
	    		}else{
	    			new ImageDisplayHelper().displayAlbumImageFromFile(itemData.imagePath, _pict);
	    		}
	    		LayoutParams param1 = new LayoutParams(DeviceHelper.SCREEN_WIDTH_PIXELS/3, DeviceHelper.SCREEN_WIDTH_PIXELS/3);
				_pict.setLayoutParams(param1);
				_selector.setVisibility(View.VISIBLE);
				boolean isSelected1 = itemData.selected;
				_selector.setCheckIgnoreAction(isSelected1);
				
				_selector.setTag(itemData);
				_selector.setOnCheckListener(new OnMCheckListener(){
					@Override
					public void OnCheck(View view) {
						// remaining free slots on the photo wall
						int most = 9 - PhotoWallProxy.get().getPhotoWallEntities(PlayerProxy.get().getUID()).size();
						// The free slots are 9 minus the current wall size. With 6 wall photos,
						// most is 3, so a fourth check is refused. With 9 wall photos, most is 0
						// and every check is refused.
						if(AlbumProxy.get().getSelectedCount() >= most){
							MyDialog.showSimpleDialogYellowBtn(view.getContext(),
									String.format(view.getContext().getString(R.string.photo_preview_send_most_photos), most),
									view.getContext().getString(R.string.common_confirm));
							((MultiFunctionImageView)view).setCheckIgnoreAction(false);
						}else{
							//notify select
							MultiFunctionImageView selector = ((MultiFunctionImageView)view);
							AlbumItem item = (AlbumItem) selector.getTag();
							item.selected = true;
							MyFacade.get().sendUINotification("ALBUM_SELECTED_REFRESH");
						}
						
					}
					@Override
					public void OffCheck(View view) {
						//notify remove
						MultiFunctionImageView selector = ((MultiFunctionImageView)view);
						AlbumItem item = (AlbumItem) selector.getTag();
						item.selected = false;
						MyFacade.get().sendUINotification("ALBUM_SELECTED_REFRESH");
					}
				});
			}
			break;
		// Modifying the photo wall keeps the camera entry but shows no check control in any cell.
		case PHOTO_WALL_MODIFY:
			if(position == 0){
				new ImageDisplayHelper().displayAlbumImageFromResource(R.drawable.ic_cover_camera_entry, _pict);
				int pad2 = (int) ((DeviceHelper.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(8))/7.2f);
				_pict.setPadding(pad2, pad2, pad2, pad2);
				_pict.setLayoutParams(new LayoutParams(DeviceHelper.SCREEN_WIDTH_PIXELS/3, DeviceHelper.SCREEN_WIDTH_PIXELS/3));
			}else{
				File thumb1 = ImageStorageProxy.get().getThumbnailFileAndAutoCreate(itemData.imagePath, itemData.ID, itemData.modifyDate);
	    		if(thumb1!=null && thumb1.exists()){
	    			new ImageDisplayHelper().displayAlbumImageFromFile(thumb1.getAbsolutePath(), _pict);
	    		}else{
	    			new ImageDisplayHelper().displayAlbumImageFromFile(itemData.imagePath, _pict);
	    		}
				_pict.setLayoutParams(new LayoutParams(DeviceHelper.SCREEN_WIDTH_PIXELS/3, DeviceHelper.SCREEN_WIDTH_PIXELS/3));
			}
			_selector.setVisibility(View.GONE);
			break;

		}
		
        
	}
}
