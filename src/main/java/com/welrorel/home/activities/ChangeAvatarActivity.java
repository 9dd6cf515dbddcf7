/*
 * Screen that shows the user's avatar at screen width and lets the user save it to the album,
 * close the screen, or pick a new image that is face-checked and then uploaded. A picked image
 * comes back through onActivityResult, is decoded on the xUtils task pool and is passed to
 * FaceDetectHelper; ChangeAvatarVM then calls detectSucceed or detectFailure. detectSucceed runs
 * upload in the background. upload sends the file to the server and updates the profile through
 * PlayerKey; on failure it rolls PlayerProxy back and lets uploadFail offer a retry. uploadFile
 * and uploadBitmap carry the picked image between these steps, and _progress holds the one
 * progress dialog they share.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.album.FaceDetectHelper;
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
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.LocalDisplay;

import java.io.File;

import org.xutils.common.util.FileUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ChangeAvatarActivity extends AppCompatActivity
{
    @ViewInject(R.id.change_avatar_photo)
    private ImageView _photo;
    @ViewInject(R.id.change_avatar_btn_change)
    private TextView _btnChange;
    @ViewInject(R.id.change_avatar_btn_save)
    private TextView _btnSave;
    @ViewInject(R.id.change_avatar_btn_cancel)
    private TextView _btnCancel;
    @ViewInject(R.id.change_avatar_content_layout)
    private RelativeLayout _contentLayout;
    @ViewInject(R.id.face_detect_tips)
    private TextView _faceDetectTips;

    /**
     * Shared progress dialog. Each step that ends a phase dismisses or finishes it and sets the
     * field back to null, and upload creates a new one only when the field is null.
     */
    private MyProgressDialog _progress;
    /**
     * The decoded picked image and its file. Both are set in onActivityResult and cleared by
     * detectFailure.
     */
    private Bitmap uploadBitmap;
    private File uploadFile;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_avatar);

        x.view().inject(this);

        MyFacade.setContext(this);

        DefaultRegister.registerAll(this);

        // Registering the mediator lets the face-detection notifications reach this activity. It
        // is removed again in onDestroy.
        ChangeAvatarVM.register(this);

        //头像高度设为屏幕宽度
        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) _photo.getLayoutParams();
        rl.height = DeviceHelper.SCREEN_WIDTH_PIXELS;
        _photo.setLayoutParams(rl);

        //加载头像
        PlayerProxy player = PlayerProxy.get();


        // Requests the large photo. The listener decodes whatever file the download step reports
        // and puts it into the view.
        File file = ImageStorageProxy.get().getUserPhotoAndAutoDownload(player.getPhotoUrl(), ImageStorageProxy.ImageSize.LARGE, new ImageDownloadHelper.OnDownloadFinishListener()
        {
            @Override
            public void onDownLoadFinish(final File photo, boolean result)
            {
                ThreadHelper.run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _photo.setImageBitmap((BitmapFactory.decodeFile(photo.getAbsolutePath())));
                    }
                });
            }
        });

        // If the large file is not on disk yet, the small one is shown when present, so the view
        // is not empty until the listener sets the large image.
        if (file == null || !file.exists())
        {
            file = ImageStorageProxy.get().getUserPhotoAndAutoDownload(player.getPhotoUrl(), null, ImageStorageProxy.ImageSize.SMALL);

            if (file != null && file.exists())
            {
                _photo.setImageBitmap((BitmapFactory.decodeFile(file.getAbsolutePath())));
            }
        } else
        {
            _photo.setImageBitmap((BitmapFactory.decodeFile(file.getAbsolutePath())));
        }

        //设置按钮
        _contentLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                // This code runs in a Runnable posted to the layout, so it executes after layout
                // and getHeight returns the measured height. The three buttons share the content
                // height minus 60dp, and they are shrunk only when that share is under 46dp. For
                // example, if dp2px maps 60dp to 120px and 46dp to 92px, a 380px layout gives
                // (380-120)/3 = 86px, which is below 92, so each button becomes 86px. A 500px
                // layout gives 126px, and nothing changes.
                int contentHeight = _contentLayout.getHeight();
                int btnHeight = (contentHeight - LocalDisplay.dp2px(60f)) / 3;

                if (btnHeight < LocalDisplay.dp2px(46f))
                {
                    View[] btns = {_btnCancel, _btnChange, _btnSave};
                    for (View btn : btns)
                    {
                        LinearLayout.LayoutParams rl = (LinearLayout.LayoutParams) btn.getLayoutParams();
                        rl.height = btnHeight;

                        btn.setLayoutParams(rl);
                    }
                }

            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removing the mediator here pairs with the register calls in onCreate and onResume.
        ChangeAvatarVM.remove();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // register does nothing while the mediator exists, so this only re-adds it after a
        // removal. Each resume also points the facade context back at this activity and requests
        // an account check.
        ChangeAvatarVM.register(this);
        MyFacade.setContext(this);

        MyFacade.get().sendNotification("PlayerCheckAccount");
    }

    @Event(R.id.change_avatar_btn_cancel)
    private void onTapBack(View v)
    {
        finish();
    }

    @Event(R.id.change_avatar_btn_change)
    private void onTapChange(View v)
    {
        // Starts the picker. The chosen image comes back through onActivityResult.
        AlbumOpenHelper.changeAvatarOperation(this);
    }

    @Event(R.id.change_avatar_btn_save)
    private void onTapSave(View v)
    {
        //保存头像到本地相册
        _progress = new MyProgressDialog(this);
        _progress.forceShowDelay();
        _progress.show();

        // The file lookup and the save run on the task pool, and all dialog changes go back
        // through ThreadHelper.run. Saving works only when the large photo is already on disk;
        // otherwise the progress dialog closes and an operation-failed dialog appears.
        x.task().run(new Runnable()
        {
            @Override
            public void run()
            {
                PlayerProxy player = PlayerProxy.get();
                File file = ImageStorageProxy.get().getUserPhotoFile(player.getPhotoUrl(), ImageStorageProxy.ImageSize.LARGE);

                if (file != null && file.exists())
                {
                    ImageStorageProxy.get().saveFile(file.getAbsolutePath());

                    ThreadHelper.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _progress.progressDone(getString(R.string.save_success));
                            _progress = null;
                        }
                    });
                } else
                {
                    ThreadHelper.run(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _progress.dismiss();
                            _progress = null;

                            MyDialog.showSimpleDialogBlueBtn(ChangeAvatarActivity.this, getString(R.string.common_operation_fail), getString(R.string.common_confirm), true);
                        }
                    });

                }

            }
        });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Switches on resultCode, not requestCode. Only 1002 is handled, and any other result is
        // ignored.
        switch (resultCode)
        {
            case 1002:

                _progress = new MyProgressDialog(this);
                _progress.setText(getString(R.string.face_detecting));
                _progress.show();

                final Intent myData = data;

                x.task().run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Assumes the data carries an imagePath extra. Decoding with RGB_565 uses
                        // 2 bytes per pixel instead of the 4 used by ARGB_8888, which halves the
                        // bitmap's memory.
                        uploadFile = new File(myData.getStringExtra("imagePath"));

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        uploadBitmap =  BitmapFactory.decodeFile(uploadFile.getAbsolutePath(), options);

                        // The flow continues in detectSucceed or detectFailure, which
                        // ChangeAvatarVM calls when it receives the UI_DETECT_ notifications.
                        FaceDetectHelper.get().detect(uploadBitmap,false);
                    }
                });



                break;
        }
    }

    /**
     * Swaps the face-detection dialog for an updating dialog, then runs upload on the task pool
     * using the fields set in onActivityResult.
     */
    public void detectSucceed()
    {
        if(_progress != null)
            _progress.dismiss();

        _progress = new MyProgressDialog(this);
        _progress.setText(getString(R.string.common_updating));
        _progress.show();

        x.task().run(new Runnable()
        {
            @Override
            public void run()
            {
                upload(uploadBitmap,uploadFile);
            }
        });

        uploadBitmap = null;
    }

    /**
     * Drops the picked image so nothing gets uploaded, then shows a tip. When isNone is true the
     * no-face text is chosen, and when it is false the too-many-faces text; the tip is then handed
     * to alphaDismiss.
     */
    public void detectFailure(boolean isNone)
    {
        if(_progress != null)
            _progress.dismiss();

        uploadFile = null;
        uploadBitmap = null;

        _faceDetectTips.setText(isNone?getString(R.string.face_detect_failure_none):getString(R.string.face_detect_failure_many));
        _faceDetectTips.setVisibility(View.VISIBLE);

        MyAnimatorSetHelper.alphaDismiss(_faceDetectTips,3000L,100L);
    }

    /**
     * Called off the UI thread, and waits synchronously for both the image upload and the profile
     * update. bitmap may be null, in which case the view keeps its current image; uploadFile must
     * not be null. On a retry from uploadFail, _progress is null, so a new updating dialog is
     * posted first.
     */
    public void upload(final Bitmap bitmap, final File uploadFile)
    {
        if (_progress == null)
        {
            ThreadHelper.run(new Runnable()
            {
                @Override
                public void run()
                {
                    _progress = new MyProgressDialog(ChangeAvatarActivity.this);
                    _progress.setText(getString(R.string.common_updating));
                    _progress.show();
                }
            });
        }

        PlayerProxy player = PlayerProxy.get();

        String url = ImageUploader.get().upload(uploadFile.getAbsolutePath(), "upload/avatar");//返回url

        // An empty URL counts as a failed upload, and PlayerProxy is not touched on that path.
        if (url.isEmpty())
        {
            uploadFail(bitmap, uploadFile);
        } else
        {
            // Keeps the old photo path and URL so they can be restored if the profile update
            // fails.
            String tempPhoto = player.getPhoto();
            String tempPhotoUrl = player.getPhotoUrl();

            player.setPhoto(uploadFile.getAbsolutePath());
            final String beforeUrl = url;
            player.setPhotoUrl(beforeUrl);

            PlayerKey.register(this);
            // The Boolean is unboxed in the if, so a null result would throw NullPointerException.
            Boolean isSuccess = PlayerKey.get().uploadPlayerInfo();

            if (isSuccess)
            {
                ThreadHelper.run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        //成功
                        _progress.setOnDoneListener(new MyProgressDialog.OnDoneListener()
                        {
                            @Override
                            public void onDone()
                            {
                                // Runs only once the progress dialog reports done, so the success
                                // state shows before the screen closes.
                                finish();
                            }
                        });

                        _progress.progressDone(getString(R.string.common_update_success));

                        //替换
                        if (bitmap != null)
                            _photo.setImageBitmap(bitmap);

                        // Copies the uploaded file into both the small and the large cache paths
                        // for the new URL, so later loads of this avatar find it on disk.
                        FileUtil.copy(uploadFile.getAbsolutePath(), ImageStorageProxy.get().getUserPhotoFile(beforeUrl, ImageStorageProxy.ImageSize.SMALL).getAbsolutePath());
                        FileUtil.copy(uploadFile.getAbsolutePath(), ImageStorageProxy.get().getUserPhotoFile(beforeUrl, ImageStorageProxy.ImageSize.LARGE).getAbsolutePath());

                        // HomeVM lists UiRefreshSetting and answers it with notifySettingBadge.
                        MyFacade.get().sendUINotification("UiRefreshSetting");
                        AdminMessageReceiver.userInfoFetch();


                        _progress = null;
                    }
                });
            } else
            {
                // Rolls back to the values saved above, so PlayerProxy does not keep a URL the
                // server did not accept.
                player.setPhoto(tempPhoto);
                player.setPhotoUrl(tempPhotoUrl);

                uploadFail(bitmap, uploadFile);

            }
        }

    }

    /**
     * Posts through ThreadHelper and needs _progress to be set, because it dismisses that dialog.
     * Confirm retries upload on the task pool with the same bitmap and file, and because _progress
     * is then null a fresh dialog is created. Cancel only closes the dialog and leaves the screen
     * open.
     */
    public void uploadFail(final Bitmap bitmap, final File uploadFile)
    {
        ThreadHelper.run(new Runnable()
        {
            @Override
            public void run()
            {
                _progress.dismiss();
                _progress = null;

                final MyDialog dialog = new MyDialog(ChangeAvatarActivity.this);
                dialog.setBlueOnTheLeft();
                dialog.setTitle(getString(R.string.update_failure_tips));
                dialog.setBlueBtnText(x.app().getResources().getString(R.string.common_confirm));
                dialog.setYellowBtnText(x.app().getResources().getString(R.string.common_cancel));


                dialog.setBlueBtnListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        x.task().run(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                upload(bitmap, uploadFile);
                            }
                        });
                    }
                });
                dialog.setYellowBtnListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });
                dialog.setCancelable(false);
                dialog.show();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Permission results are forwarded only to PermissionController, and super is not called.
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
