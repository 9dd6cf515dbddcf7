/*
 * Opens the local album picker in one of four modes once a permission check passes. Each method
 * asks PermissionController to check permission 3002. Only on grant does it start
 * LocalAlbumActivity for a result with request code 0, passing the chosen AlbumProxy.ALBUM_MODE as
 * its ordinal under the MODE extra. Denial and cancellation do nothing, so the caller gets no
 * result in those cases.
 */
package com.welrorel.home.model;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.welrorel.album.LocalAlbumActivity;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;

public class AlbumOpenHelper {
    public static void changeCoverOperation(final Activity activity) {
        PermissionController.get().startCheck(activity, false, new int[]{3002}, new IPermission() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(activity, LocalAlbumActivity.class);
                // The mode travels as an ordinal int, so it keeps its meaning only while the order
                // of ALBUM_MODE's constants stays the same on both sides.
                intent.putExtra("MODE", AlbumProxy.ALBUM_MODE.COVER.ordinal());
                // Request code 0 is used for every mode, so the code alone does not tell the modes
                // apart when the result comes back.
                activity.startActivityForResult(intent, 0);
            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    public static void changeAvatarOperation(final Activity activity) {
        PermissionController.get().startCheck(activity, false, new int[]{3002}, new IPermission() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(activity, LocalAlbumActivity.class);
                intent.putExtra("MODE", AlbumProxy.ALBUM_MODE.AVATAR.ordinal());
                activity.startActivityForResult(intent, 0);
            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    public static void photoWallModifyOperation(final Activity activity) {
        PermissionController.get().startCheck(activity, false, new int[]{3002}, new IPermission() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(activity, LocalAlbumActivity.class);
                intent.putExtra("MODE", AlbumProxy.ALBUM_MODE.PHOTO_WALL_MODIFY.ordinal());
                activity.startActivityForResult(intent, 0);
            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onCancel() {

            }
        });
    }

    public static void photoWallAddOperation(final Fragment fragment) {
        // The permission is checked against the fragment's host activity, but the album is started
        // from the fragment so the result is delivered to the fragment's onActivityResult.
        PermissionController.get().startCheck(fragment.getActivity(), false, new int[]{3002}, new IPermission() {
            @Override
            public void onGranted() {
                Intent intent = new Intent(fragment.getActivity(), LocalAlbumActivity.class);
                intent.putExtra("MODE", AlbumProxy.ALBUM_MODE.PHOTO_WALL_ADD.ordinal());
                fragment.startActivityForResult(intent, 0);
            }

            @Override
            public void onDenied() {

            }

            @Override
            public void onCancel() {

            }
        });
    }
}
