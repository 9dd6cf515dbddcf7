/*
 * Shows one zoomable photo chosen by the arguments given to newInstance, which onCreate reads
 * back. showPhoto picks the source: a drawable resource for admin photos, a stored file for URL
 * photos, or a local file path. User and other URL photos try the large size before the small one,
 * and the view is cleared when nothing is available. Taps and long presses go out as UI
 * notifications, the long press carrying the path of the file shown; onDestroyView detaches
 * drawables from the view.
 */
package com.welrorel.home.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.bumptech.glide.Glide;
import com.welrorel.chat.model.ImageDisplayHelper;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.R;

import java.io.File;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageFragment extends Fragment {

    /**
     * Bundle keys for the newInstance arguments; keeping the values in the arguments Bundle lets
     * them survive when the system recreates the fragment.
     */
    private final static String IMAGE_PATH = "IMAGE_PATH";
    private final static String ADMIN_PHOTO_ID = "ADMIN_PHOTO_ID";
    private final static String IS_ADMIN = "IS_ADMIN";
    private final static String IS_USER = "IS_USER";
    private final static String IS_URL = "IS_URL";
    private final static String IS_FACEBOOK = "IS_FACEBOOK";
    private String imagePath;
    /**
     * A drawable resource ID, used only when isAdminPhotos is true.
     */
    private int adminPhotoId = 0;
    private boolean isAdminPhotos = false;
    private boolean isUserPhotos = false;
    private boolean isUrl = false;

    private boolean isFaceBook = false;

    /**
     * Absolute path of the stored file currently shown; it stays null for admin and local-path
     * photos, so a long press then sends null.
     */
    private String realPath;


    @ViewInject(R.id.photo_preview)
    private PhotoView photoView;


    public static ImageFragment newInstance(String imagePath, int adminPhotoId, boolean isAdminPhoto, boolean isUserPhotos, boolean isUrl, boolean isFaceBook) {

        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_PATH, imagePath);
        args.putInt(ADMIN_PHOTO_ID, adminPhotoId);
        args.putBoolean(IS_ADMIN, isAdminPhoto);
        args.putBoolean(IS_USER, isUserPhotos);
        args.putBoolean(IS_URL, isUrl);
        args.putBoolean(IS_FACEBOOK, isFaceBook);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            imagePath = getArguments().getString(IMAGE_PATH);
            adminPhotoId = getArguments().getInt(ADMIN_PHOTO_ID);
            isAdminPhotos = getArguments().getBoolean(IS_ADMIN, false);
            isUserPhotos = getArguments().getBoolean(IS_USER, false);
            isUrl = getArguments().getBoolean(IS_URL, false);
            isFaceBook = getArguments().getBoolean(IS_FACEBOOK, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        x.view().inject(this, view);
        // Zoom is limited to between 1x and 3x.
        photoView.setMinimumScale(1);
        photoView.setMaximumScale(3);
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MyFacade.get().sendUINotification("ALBUM_PREVIEW_LONG_CLICK", realPath);
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float v, float v1) {
                MyFacade.get().sendUINotification("ALBUM_PREVIEW_CLICK");
            }
        });
        // Runs after injection because showPhoto needs photoView.
        showPhoto();

        return view;
    }

    private void showPhoto() {
        // This unbraced null check guards the whole if-else chain below.
        if (photoView != null)
            if (isAdminPhotos) {
                photoView.setImageResource(adminPhotoId);
            } else if (isUrl) {
                if (imagePath == null || imagePath.isEmpty()) {  //用户头像没图片
                    // Glide.clear drops any earlier load or image from the view.
                    Glide.clear(photoView);
                } else if (isFaceBook) {
                    // A null or not-yet-existing file leaves the view cleared.
                    File photo = ImageStorageProxy.get().getFacebookUrlFileAndAutoDownload(imagePath, "ALBUM_PREVIEW_REFRESH");

                    if (photo != null && photo.exists()) {
                        realPath = photo.getAbsolutePath();
                        new ImageDisplayHelper().displayAlbumImageFromFile(photo.getAbsolutePath(), photoView, ImageDisplayHelper.ScaleType.FIT_CENTER);
                    } else {
                        Glide.clear(photoView);
                    }
                } else if (isUserPhotos) {
                    // Large size first, falling back to the small size when the large file is null
                    // or missing.
                    File largePhoto = ImageStorageProxy.get().getUserPhotoAndAutoDownload(imagePath, "ALBUM_PREVIEW_REFRESH", ImageStorageProxy.ImageSize.LARGE);

                    if (largePhoto != null && largePhoto.exists() && null != photoView) {
                        realPath = largePhoto.getAbsolutePath();
                        new ImageDisplayHelper().displayAlbumImageFromFile(largePhoto.getAbsolutePath(), photoView, ImageDisplayHelper.ScaleType.FIT_CENTER);
                    } else {

                        File smallPhoto = ImageStorageProxy.get().getUserPhotoAndAutoDownload(imagePath, "ALBUM_PREVIEW_REFRESH", ImageStorageProxy.ImageSize.SMALL);

                        if (smallPhoto != null && smallPhoto.exists() && null != photoView) {
                            realPath = smallPhoto.getAbsolutePath();
                            new ImageDisplayHelper().displayAlbumImageFromFile(smallPhoto.getAbsolutePath(), photoView, ImageDisplayHelper.ScaleType.FIT_CENTER);
                        } else {
                            Glide.clear(photoView);
                        }
                    }
                } else {
                    // Same large-then-small order as user photos, but through the URL store with
                    // "GROUP_PREVIEW"; the small request passes null where the large one passes
                    // "ALBUM_PREVIEW_REFRESH".
                    File largePhoto = ImageStorageProxy.get().getUrlFileAndAutoDownload(imagePath, "ALBUM_PREVIEW_REFRESH", ImageStorageProxy.ImageSize.LARGE, "GROUP_PREVIEW");

                    if (largePhoto != null && largePhoto.exists() && null != photoView) {
                        realPath = largePhoto.getAbsolutePath();
                        new ImageDisplayHelper().displayAlbumImageFromFile(largePhoto.getAbsolutePath(), photoView, ImageDisplayHelper.ScaleType.FIT_CENTER);
                    } else {
                        File imageFile = ImageStorageProxy.get().getUrlFileAndAutoDownload(imagePath, null, ImageStorageProxy.ImageSize.SMALL, "GROUP_PREVIEW");

                        if (imageFile != null && imageFile.exists() && null != photoView) {
                            realPath = imageFile.getAbsolutePath();
                            new ImageDisplayHelper().displayAlbumImageFromFile(imageFile.getAbsolutePath(), photoView, ImageDisplayHelper.ScaleType.FIT_CENTER);
                        } else {
                            Glide.clear(photoView);
                        }
                    }
                }
            } else {
                // imagePath must be non-null here, since new File(null) throws
                // NullPointerException.
                final File imageFile = new File(imagePath);
                if (imageFile.exists()) {
                    new ImageDisplayHelper().displayAlbumImageFromFile(imagePath, photoView, ImageDisplayHelper.ScaleType.FIT_CENTER);
                } else {
                    Glide.clear(photoView);
                }
            }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the image and drawable callbacks so drawables do not keep the destroyed view
        // reachable.
        unbindDrawables(photoView);
    }

    private void unbindDrawables(View view) {
        // Always clears photoView, whichever view the recursion is visiting.
        Glide.clear(photoView);
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }


}
