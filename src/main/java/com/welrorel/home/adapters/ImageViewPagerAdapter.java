/*
 * Pages through a list of AlbumItem entries, one ImageFragment per entry, with the page count
 * equal to the list size. Each page uses the item's url when it is non-empty, and the item is then
 * flagged as a Facebook photo; otherwise it uses imagePath. When admin photos are on and the list
 * has exactly six items, the admin photo id is replaced per page by one of six drawables.
 */
package com.welrorel.home.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.welrorel.album.model.AlbumItem;
import com.welrorel.home.fragments.ImageFragment;
import com.welrorel.host.R;

import java.util.List;

public class ImageViewPagerAdapter extends FragmentStatePagerAdapter {
    private int _adminPhotoId = 0;
    private boolean _isAdminPhotos = false;
    private List<AlbumItem> _albums;
    private boolean _isUserPhotos = false;
    /**
     * Stays false when the five-argument constructor is used.
     */
    private boolean _isFaceBook = false;

    /**
     * The list is stored by reference, so later changes to it show up in getItem and getCount.
     */
    public ImageViewPagerAdapter(FragmentManager fm, List<AlbumItem> albums, boolean isAdminPhotos, boolean isUserPhotos, int adminPhotoId) {
        super(fm);
        this._albums = albums;
        this._adminPhotoId = adminPhotoId;
        this._isAdminPhotos = isAdminPhotos;
        this._isUserPhotos = isUserPhotos;
    }

    public ImageViewPagerAdapter(FragmentManager fm, List<AlbumItem> albums, boolean isAdminPhotos, boolean isUserPhotos, int adminPhotoId, boolean isFaceBook) {
        super(fm);
        this._albums = albums;
        this._adminPhotoId = adminPhotoId;
        this._isAdminPhotos = isAdminPhotos;
        this._isUserPhotos = isUserPhotos;
        this._isFaceBook = isFaceBook;
    }

    @Override
    public Fragment getItem(int i) {
        AlbumItem albumItem = _albums.get(i);
        boolean isFacebookPhoto = false;
        if (albumItem.url != null && !albumItem.url.isEmpty()) {
            isFacebookPhoto = true;
        }
        String imgUrl = isFacebookPhoto ? albumItem.url : albumItem.imagePath;
        // Example: with six admin items, page 2 gets the third wall drawable. With any other size,
        // every page gets the id passed to the constructor.
        if (this._isAdminPhotos && this._albums.size() == 6) {
            int[] _adminTop6 = {
                    R.drawable.ic_admin_photo_wall_1,
                    R.drawable.ic_admin_photo_wall_2,
                    R.drawable.ic_admin_photo_wall_3,
                    R.drawable.ic_admin_photo_wall_4,
                    R.drawable.ic_admin_photo_wall_5,
                    R.drawable.ic_admin_photo_wall_6
            };
            this._adminPhotoId = _adminTop6[i];
        }
        return ImageFragment.newInstance(imgUrl, this._adminPhotoId, _isAdminPhotos, _isUserPhotos, isFacebookPhoto, _isFaceBook);
    }

    @Override
    public int getCount() {
        return _albums.size();
    }

    public AlbumItem getAlbumItem(int pos) {
        return this._albums.get(pos);
    }
}
