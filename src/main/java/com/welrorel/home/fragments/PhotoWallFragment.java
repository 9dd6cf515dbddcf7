/*
 * Shows a photo wall as a three-column grid in one of two modes: local mode uses a draggable grid
 * plus an add tile, and the other mode uses a plain read-only grid with a preview on tap. The
 * setters must run before onCreateView, which picks the adapter for the mode and then calls
 * refreshPhotos. refreshPhotos syncs the album list in PhotoWallProxy from PlayerProxy or
 * PeopleDownloader, reads it back and binds it to that adapter. Unless local-detail is set, a
 * PhotoWallVM keyed by uid is registered on create and resume and removed on destroy. The add tile
 * records a target index and opens the picker, whose result starts an upload.
 */
package com.welrorel.home.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.welrorel.album.model.AlbumItem;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.MyScrollView;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.activities.PhotoPreviewActivity;
import com.welrorel.home.adapters.PhotoWallAdapter;
import com.welrorel.home.model.AlbumOpenHelper;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.home.model.PeopleDownloader;
import com.welrorel.home.model.PhotoPreviewProxy;
import com.welrorel.home.model.PhotoWallProxy;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.permissions.PermissionController;
import com.welrorel.ui.DragGridView;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyPhotoView;
import com.melnedor.DeviceHelper;

import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;
import in.srain.cube.views.list.ViewHolderCreator;

import java.io.File;
import java.util.ArrayList;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PhotoWallFragment extends Fragment {
    @ViewInject(R.id.photos_grid_add)
    private MyPhotoView _photoGridAdd;
    @ViewInject(R.id.photos_grid)
    private GridView _photoGrid;
    @ViewInject(R.id.photos_grid_drag_able)
    private DragGridView _photoDragGrid;
    @ViewInject(R.id.photo_wall_none)
    private View _none;
    @ViewInject(R.id.photo_wall_progress)
    private View _progress;
    private MyScrollView _scrollView;

    /**
     * Chooses the grid, the adapter and the add tile; only the adapter for the mode set when
     * onCreateView runs is created.
     */
    private boolean isLocal = false;
    /**
     * When true, this fragment never registers or removes a PhotoWallVM.
     */
    private boolean isLocalDetail = false;
    /**
     * The value "-1" selects the fixed admin photo set instead of a user's albums.
     */
    private String _uid;
    private ListViewDataAdapter<AlbumItem> _adapter;
    private PhotoWallAdapter _adapterLocal;
    /**
     * Replaced on every refresh and read by the add tile click and by each view holder when it is
     * tapped.
     */
    private ArrayList<AlbumItem> _photos = new ArrayList<AlbumItem>();

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    public void setLocalDetail(boolean localDetail) {
        isLocalDetail = localDetail;
    }

    public void setUid(String uid) {
        _uid = uid;
    }

    public void setScrollView(MyScrollView scrollView){
        _scrollView = scrollView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only isLocal and uid survive recreation; isLocalDetail and the scroll view return to
        // their defaults.
        outState.putBoolean("isLocal", isLocal);
        outState.putString("uid", _uid);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            _uid = savedInstanceState.getString("uid");
            isLocal = savedInstanceState.getBoolean("isLocal");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_photo_wall, container, false);
        x.view().inject(this, rootView);
        // Restored here as well because onViewStateRestored runs after onCreateView, too late for
        // the adapter choice and the mediator key below.
        if (savedInstanceState != null) {
            _uid = savedInstanceState.getString("uid");
            isLocal = savedInstanceState.getBoolean("isLocal");
        }

        if (!isLocalDetail) {
            // register skips uids that already have a mediator, so the repeat call in onResume
            // adds no duplicate.
            PhotoWallVM.register(this, _uid);
        }

        if (isLocal) {
            _adapterLocal = new PhotoWallAdapter(getActivity());
        } else {
            _adapter = new ListViewDataAdapter<AlbumItem>(new ViewHolderCreator<AlbumItem>() {
                @Override
                public ViewHolderBase<AlbumItem> createViewHolder() {
                    return new AFAlbumViewHolder();
                }
            });
        }

        // Only set by a host that scrolls; drag events are routed to the drag grid, whose offset
        // is its on-screen Y.
        if(_scrollView != null){
            _scrollView.setDragGridView(_photoDragGrid);
            _photoDragGrid.setOffsetY((int)CommonUtils.getRealY(_photoDragGrid));
        }

        // Sizes the add tile to one grid cell; on a 1080px screen the tile is 360px with 120px
        // padding on each side, leaving 120px for the icon.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _photoGridAdd.getLayoutParams();
        layoutParams.width = DeviceHelper.SCREEN_WIDTH_PIXELS / 3;
        layoutParams.height = DeviceHelper.SCREEN_WIDTH_PIXELS / 3;
        _photoGridAdd.setLayoutParams(layoutParams);
        _photoGridAdd.setImageResource(R.drawable.ic_photo_wall_take_photo);
        _photoGridAdd.setPadding(DeviceHelper.SCREEN_WIDTH_PIXELS / 9, DeviceHelper.SCREEN_WIDTH_PIXELS / 9,
                DeviceHelper.SCREEN_WIDTH_PIXELS / 9, DeviceHelper.SCREEN_WIDTH_PIXELS / 9);

        refreshPhotos();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isLocalDetail) {
            PhotoWallVM.register(this, _uid);
        }
        if (_adapterLocal != null) {
            _adapterLocal.notifyDataSetChanged();
        }
        if (_adapter != null) {
            _adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (!isLocalDetail) {
            PhotoWallVM.remove(_uid);
        }
    }

    /**
     * 刷新相册
     */
    public void refreshPhotos() {
        // A fetch may answer before the pager builds this view; onCreateView refreshes then.
        if (_photoGrid == null) return;
        PlayerProxy playerDataProxy = PlayerProxy.get();
        // The admin set comes straight from the proxy with no sync step.
        if ((_uid != null) && (_uid.equals("-1"))) {
            _photos = PhotoWallProxy.get().getAdminPhotoWalls();
        } else {
            // Local mode syncs from the player's own wall, other modes from the downloaded wall
            // for this uid; getAlbums then returns the synced list.
            PhotoWallProxy.get().synchronousPhotoWall(_uid, isLocal ? playerDataProxy.getPhotoWall() : PeopleDownloader.get().getPhotoWall(_uid));
            _photos = PhotoWallProxy.get().getAlbums(_uid);
        }
        _photoGrid.setVisibility(isLocal ? View.GONE : View.VISIBLE);
        _photoDragGrid.setVisibility(isLocal ? View.VISIBLE : View.GONE);
        if (isLocal) {
            int itemWidth = DeviceHelper.SCREEN_WIDTH_PIXELS / 3;
            // At nine photos the tile is hidden but keeps its space; otherwise it moves to the
            // next free cell, e.g. 4 photos at 360px cells give row 1 and column 1, so it sits at
            // (360, 360).
            _photoGridAdd.setVisibility(_photos.size() >= 9 ? View.INVISIBLE : View.VISIBLE);
            _photoGridAdd.setTranslationY((_photos.size() / 3) * itemWidth);
            _photoGridAdd.setTranslationX((_photos.size() % 3) * itemWidth);
            _photoGridAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The size at click time is the index just past the last photo.
                    takePhoto(_photos.size());
                }
            });
            // Dragging shakes the lifted cell and broadcasts start and end so other views can
            // react.
            _photoDragGrid.setOnDrawingViewListener(new DragGridView.OnDrawingViewListener() {
                @Override
                public void OnDrawingStart(View v) {
                    MyAnimatorSetHelper.startShaking(v);
                    MyFacade.get().sendUINotification("PHOTO_WALL_DRAGGING");
                }

                @Override
                public void OnDrawingEnd(View v) {
                    MyAnimatorSetHelper.endShaking(v);
                    MyFacade.get().sendUINotification("PHOTO_WALL_DRAGGING_END");
                }
            });
            _photoDragGrid.setAdapter(_adapterLocal);
            _adapterLocal.setPhotos(_photos);
            // A refresh already under way elsewhere shows the spinner again after the view is
            // rebuilt.
            if (SettingVM.get().isPhotoWallRefreshing()) {
                showProgress();
            }
        } else {
            _photoGridAdd.setVisibility(View.GONE);
            // The list is cleared and refilled rather than replaced, because the adapter owns its
            // data list.
            _adapter.getDataList().clear();
            _adapter.getDataList().addAll(_photos);
            _photoGrid.setAdapter(_adapter);
            _adapter.notifyDataSetChanged();
            // The empty placeholder is only used outside local mode.
            if (_photos.size() == 0) {
                _none.setVisibility(View.VISIBLE);
            } else {
                _none.setVisibility(View.GONE);
            }
        }
        // Sent after every refresh, in both modes.
        MyFacade.get().sendUINotification("UiRefreshPhotoWallLayout");
    }

    /**
     * Builds cells for the non-local grid; each cell reads the fragment's current _photos and
     * _uid.
     */
    public class AFAlbumViewHolder extends ViewHolderBase<AlbumItem> {
        @ViewInject(R.id.photo_wall_item_img)
        private MyPhotoView _pict;

        @Override
        public View createView(LayoutInflater inflater) {
            View view = inflater.inflate(R.layout.photo_wall_item, null);
            x.view().inject(this, view);
            return view;
        }

        @Override
        public void showData(final int position, AlbumItem itemData) {
            _pict.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preview receives the whole list and starts at the tapped position.
                    PhotoPreviewProxy.get().setAlbumItems(_photos);
                    Intent intent = new Intent(getActivity(), PhotoPreviewActivity.class);
                    intent.putExtra("MODE", AlbumProxy.PREVIEW_MODE.PHOTO_WALL.ordinal());
                    intent.putExtra("INDEX", position);
                    intent.putExtra("ADMIN_PHOTOS", _uid.equals("-1"));
                    startActivity(intent);
                }
            });

            if(_uid.equals("-1")){
                // Admin cells use bundled drawables indexed by position, so the admin list is
                // expected to hold at most six items.
                final int[] photos = {R.drawable.ic_admin_photo_wall_1, R.drawable.ic_admin_photo_wall_2, R.drawable.ic_admin_photo_wall_3,
                        R.drawable.ic_admin_photo_wall_4, R.drawable.ic_admin_photo_wall_5, R.drawable.ic_admin_photo_wall_6};
                _pict.setImageResource(photos[position]);
            }else{
                // Gets the local file for the small thumbnail and starts a download if needed;
                // until the file exists the cell shows a spinner padded by width/12, 90px on a
                // 1080px screen.
                File thumbFile = ImageStorageProxy.get().getUrlFileAndAutoDownload(itemData.url, "UiRefreshPhotoWallPhoto",
                        ImageStorageProxy.ImageSize.SMALL, "GROUP_PHOTO_WALL");
                if (thumbFile.exists()) {
                    x.image().bind(_pict.getPhotoView(), thumbFile.getAbsolutePath());
                } else {
                    int padding = DeviceHelper.SCREEN_WIDTH_PIXELS / 12;
                    _pict.startProgress();
                    _pict.setProgressPadding(padding, padding, padding, padding);
                }
            }

            // Forces every cell to a square one third of the screen width.
            _pict.setLayoutParams(new RelativeLayout.LayoutParams(DeviceHelper.SCREEN_WIDTH_PIXELS / 3,
                    DeviceHelper.SCREEN_WIDTH_PIXELS / 3));
        }
    }

    /**
     * 拍照或者从相册上传
     */
    public void takePhoto(int selectedIndex) {
        // Stores the slot so the later upload knows which index it fills.
        PhotoWallProxy.get().setActingIndex(selectedIndex);
        AlbumOpenHelper.photoWallAddOperation(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1001 starts an upload; every other result is ignored.
        switch (resultCode) {
            case 1001:
                // Multiple selections come from AlbumProxy, either the Facebook album picks or the
                // local picks; a single pick arrives as a file path extra.
                if (data.getBooleanExtra("multiple", false)) {
                    if (data.getBooleanExtra("isFbAlbum", false)) {
                        PhotoWallProxy.get().startUploadFromFBAlbum(AlbumProxy.get().getFBSelectedItems());
                    } else {
                        PhotoWallProxy.get().startUpload(AlbumProxy.get().getSelectedItems());
                    }
                } else {
                    PhotoWallProxy.get().startUpload(new File(data.getStringExtra("imagePath")));
                }
                break;
            default:
                break;
        }
    }

    public void showProgress() {
        // Checked because this may be called before the view is injected.
        if (_progress != null) {
            _progress.setVisibility(View.VISIBLE);
        }
    }

    public void dismissProgress() {
        _progress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are handed to the shared controller, which matches them by request
        // code.
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
