/*
 * Feeds a draggable grid of the player's photo-wall images. Each cell is a square a third of the
 * screen wide and shows either a downloaded thumbnail or a progress indicator while the file is
 * fetched. The DragGridBaseAdapter callbacks drive reordering: setHideItem hides the dragged cell,
 * reorderItems moves items in the list, and finishRecorderItems compares the final order with the
 * player's stored wall and syncs only when it differs. Tapping a cell opens a preview over the
 * whole list, starting at that cell's index.
 */
package com.welrorel.home.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.welrorel.album.model.AlbumItem;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.model.ImageDisplayHelper;
import com.welrorel.home.activities.PhotoPreviewActivity;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.home.model.PhotoPreviewProxy;
import com.welrorel.home.model.PhotoWallProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.ui.DragGridBaseAdapter;
import com.welrorel.ui.MyPhotoView;
import com.melnedor.DeviceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class PhotoWallAdapter extends BaseAdapter implements DragGridBaseAdapter
{

    private Activity _activity;

    private LayoutInflater _Inflater;
    /**
     * Position of the cell currently being dragged; -1 means no cell is hidden.
     */
    private int _hidePosition = -1;
    
    /**
     * The adapter owns this list. setPhotos copies into it, so later changes to the caller's list
     * do not affect the grid.
     */
    private ArrayList<AlbumItem> _photos = new ArrayList<>();

    public PhotoWallAdapter(Activity activity)
    {
        _activity = activity;
        _Inflater = LayoutInflater.from(_activity);
    }

    /**
     * 设置照片集
     * @param photos
     */
    public void setPhotos(ArrayList<AlbumItem> photos)
    {
        _photos.clear();
        _photos.addAll(photos);
        
        notifyDataSetChanged();
    }   //  setPhotos()

    @Override
    public int getCount()
    {
        return _photos.size();
    }

    @Override
    public AlbumItem getItem(int position)
    {
        return _photos.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A new cell is inflated on every call and convertView is never reused, so each bind
        // starts from a clean view.
        View view = _Inflater.inflate(R.layout.photo_wall_item, null);

        final AlbumItem item = _photos.get(position);

        MyPhotoView photo = (MyPhotoView) view.findViewById(R.id.photo_wall_item_img);

        photo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hands the whole current list to the preview proxy before starting the activity,
                // which receives the mode ordinal and this cell's index.
                PhotoPreviewProxy.get().setAlbumItems(_photos);

                Intent intent = new Intent(_activity, PhotoPreviewActivity.class);
                intent.putExtra("MODE", AlbumProxy.PREVIEW_MODE.PHOTO_WALL_LOCAL.ordinal());
                intent.putExtra("INDEX", position);
                _activity.startActivity(intent);
            }
        });

        File thumbFile = ImageStorageProxy.get().getUrlFileAndAutoDownload(
                item.url,
                "UiRefreshPhotoWallPhoto",
                ImageStorageProxy.ImageSize.SMALL,
                "GROUP_PHOTO_WALL");

        // The returned file may be null or may not exist yet. In either case a progress indicator
        // is shown, padded by a twelfth of the screen width on each side, for example 90 px on a
        // 1080 px-wide screen.
        if (null != thumbFile && thumbFile.exists())
        {
            new ImageDisplayHelper().displayAlbumImageFromFile(thumbFile.getAbsolutePath(), photo.getPhotoView());
        }
        else
        {
            int paddingWidth = DeviceHelper.SCREEN_WIDTH_PIXELS / 12;

            photo.startProgress();
            photo.setProgressPadding(paddingWidth, paddingWidth, paddingWidth, paddingWidth);
        }

        // Makes the cell square at a third of the screen width, for example 360 x 360 on a 1080
        // px-wide screen.
        photo.setLayoutParams(
                new RelativeLayout.LayoutParams(
                        DeviceHelper.SCREEN_WIDTH_PIXELS / 3,
                        DeviceHelper.SCREEN_WIDTH_PIXELS / 3));

        //  如果不是被拖拽放入的那个item，那么要显示出来
        if (position == _hidePosition)
        {
            // INVISIBLE rather than GONE keeps the hidden cell's space in the grid.
            view.setVisibility(View.INVISIBLE);
        }
        else
        {
            view.setVisibility(View.VISIBLE);
        }
        
        return view;
    }   //  getView()

    /**
     * reorderItems
     * @param oldPosition
     * @param newPosition
     */
    @Override
    public void reorderItems(int oldPosition, int newPosition)
    {
        // Moves one item by bubbling it through adjacent swaps, which shifts everything in between
        // by one place. For example, [A,B,C,D] with 0→2 gives [B,A,C,D] and then [B,C,A,D], and
        // the final set writes A at index 2 again. Equal positions leave the list unchanged. This
        // method does not notify the view; setHideItem does.
        AlbumItem temp = _photos.get(oldPosition);
        if (oldPosition < newPosition)
        {
            for (int i = oldPosition; i < newPosition; i++)
            {
                Collections.swap(_photos, i, i + 1);
            }
        }
        else if (oldPosition > newPosition)
        {
            for (int i = oldPosition; i > newPosition; i--)
            {
                Collections.swap(_photos, i, i - 1);
            }
        }
        _photos.set(newPosition, temp);
    }   //  reorderItems()

    /**
     * hideItem
     * @param hidePosition
     */
    @Override
    public void setHideItem(int hidePosition)
    {
        _hidePosition = hidePosition;
        notifyDataSetChanged();
    }   //  setHideItem()

    /**
     * 完成数据的交换，更新到服务器
     */
    @Override
    public void finishRecorderItems()
    {
        //  I 收集当前现存的照片集
        ArrayList<String> photoUrls = new ArrayList<>();
        // A size difference alone forces an update. Otherwise each url is compared with the stored
        // wall entry at the same index.
        boolean needUpdate = _photos.size() != PlayerProxy.get().getPhotoWall().size();

        int i;
        for (i = 0; i < _photos.size(); i++)
        {
            AlbumItem item = _photos.get(i);
            if (null == item.url)
            {
                //  照片刚刚放上来
                continue;
            }

            // Items without a url are left out of the upload, but i still counts them. Later urls
            // are therefore compared against the stored entry at their grid position.
            photoUrls.add(item.url);
            if (PlayerProxy.get().getPhotoWall().size() > i)
            {
                if (!PlayerProxy.get().getPhotoWall().get(i).equals(item.url))
                {
                    needUpdate = true;
                }
            }
        }

        // Sends the collected urls under the player's uid, then refreshes the local copy of the
        // wall.
        if (needUpdate)
        {
            //  II 同步到本地和服务器
            PhotoWallProxy.get().synchronousPhotoWall(PlayerProxy.get().getUID(),
                    photoUrls);
            //  III 只更新自己的相册
            PhotoWallProxy.get().updateLocalPhotoWallI();
        }
    }   //  finishRecorderItems()
}   //  class PhotoWallAdapter{}
