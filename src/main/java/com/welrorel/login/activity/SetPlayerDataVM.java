/*
 * Holds the player-data form state for SetPlayerDataActivity as a PureMVC mediator registered
 * under one fixed name, and relays facade notifications back to that activity. If an instance is
 * already registered, register only rebinds it to the new activity, so the earlier field values
 * carry over. startUpload copies the fields into PlayerProxy on a background task and uploads the
 * photo. It then either reports failure or posts UploadPlayerData asynchronously. Upload results
 * and face-detect results reach the activity through handleNotification.
 */
package com.welrorel.login.activity;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.picture.ImageUploader;
import com.welrorel.host.model.player.PlayerProxy;

import java.io.File;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class SetPlayerDataVM extends Mediator {
    public static final String  NAME = "SetPlayerDataVM";
    public static void register(SetPlayerDataActivity activity) {
        if (MyFacade.get().hasMediator(NAME)) {
            SetPlayerDataVM.get()._activity = activity;
        }
        else {
            MyFacade.get().registerMediator(new SetPlayerDataVM(activity));
        }
    }
    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }
    public static SetPlayerDataVM get() {
        return (SetPlayerDataVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * Empty strings and a gender of -1 mean "unset", and checkCondition treats them as missing.
     */
    private String _photoPath = "";
    private String _nickname  = "";
    private int    _gender    = -1;
    private String _birthday  = "";

    private SetPlayerDataActivity _activity;

    public SetPlayerDataVM(SetPlayerDataActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "UiUploadPlayerDataOkay":
                // 登录过程完成，该用户已经变成普通的 PLAYER
                PlayerProxy.get().setPlayerMode(PlayerProxy.PlayerMode.PLAYER);
                _activity.notifyUploadOkay();
                break;
            case "UiUploadPlayerDataFail":
                _activity.notifyUploadFail();
                break;
            case "UI_DETECT_FAILURE_NONE":
                // The detect notifications act only when their body is Boolean true; a null or
                // false body is ignored.
                if (notification.getBody() != null && (Boolean) notification.getBody()) {
                    _activity.detectFailure(true);
                }
                break;
            case "UI_DETECT_FAILURE_MANY":
                if (notification.getBody() != null && (Boolean) notification.getBody()) {
                    _activity.detectFailure(false);
                }
                break;
            case "UI_DETECT_SUCCEED":
                if (notification.getBody() != null && (Boolean) notification.getBody()) {
                    _activity.detectSucceed();
                }
                break;
        }
    }
    @Override
    public String[] listNotificationInterests() {
        return new String[]{ "UiUploadPlayerDataOkay", "UiUploadPlayerDataFail",
                             "UI_DETECT_FAILURE_NONE", "UI_DETECT_FAILURE_MANY",
                             "UI_DETECT_SUCCEED"};
    }
    @Override
    public void onRegister() {
        LogUtil.i("注册");
        // ImageUploader is registered together with this mediator so that startUpload can rely on
        // ImageUploader.get().
        ImageUploader.register();
    }
    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    /**
     * Restores the unset defaults, which checkCondition then rejects.
     */
    public void clear() {
        _photoPath = "";
        _nickname = "";
        _gender = -1;
        _birthday = "";
    }
    public void setPhotoPath(String path) {
        _photoPath = path;
        checkCondition();
    }
    public void setNickname(String nickname) {
        _nickname = nickname;
        checkCondition();
    }
    public void setGender(int gender) {
        _gender = gender;
        checkCondition();
    }
    public void setBirthday(String birthday) {
        _birthday = birthday;
        checkCondition();
    }
    public boolean checkCondition() {
        // Returns true only when the photo, nickname and birthday are all non-empty and gender is
        // 0 or more. With the default gender of -1 it returns false.
        return (!_photoPath.isEmpty() && !_nickname.isEmpty() && _gender >= 0 && !_birthday.isEmpty());
    }
    public void startUpload() {
        // The work runs as an xUtils task, and the activity learns the outcome only through
        // notifications.
        x.task().run(new Runnable() {
            @Override
            public void run() {
                PlayerProxy player = PlayerProxy.get();
                player.setGender(_gender);
                player.setName(_nickname);
                player.setBirthday(_birthday);
                player.setBio("");

                File file = new File(_photoPath);
                // The local photo path is set on PlayerProxy before the upload, so it stays set
                // even if the upload fails.
                player.setPhoto(file.getAbsolutePath());

                LogUtil.d("上传头像 ...");
                String photoUrl = ImageUploader.get().upload(file.getAbsolutePath(), "upload/avatar");
                // An empty URL from the uploader counts as failure, and then no data upload is
                // started.
                if (photoUrl.isEmpty()) {
                    LogUtil.d("上传头像失败");
                    MyFacade.get().sendUINotification("UiUploadPlayerDataFail");
                }
                else {
                    LogUtil.d("上传头像成功");
                    player.setPhotoUrl(photoUrl);
                    // The player data upload is requested only after the photo URL has been stored
                    // on PlayerProxy.
                    MyFacade.get().sendAsyncNotification("UploadPlayerData");
                }
            }
        });
    }
}
