/*
 * Collects a new player's photo, nickname, gender and birthday, checks them, and hands them to
 * SetPlayerDataVM for upload. onCreate registers that mediator, each field change is forwarded to
 * it through its setters, and onDestroy removes it, so handlers check SetPlayerDataVM.get() for
 * null before using it. A photo goes from the album through onActivityResult to FaceDetectHelper,
 * and the outcome comes back through the mediator as detectSucceed or detectFailure. Done shows a
 * confirmation sheet and then a progress dialog while the mediator uploads. notifyUploadOkay or
 * notifyUploadFail end the flow, and they share the _progress field with the face-detect step.
 */
package com.welrorel.login.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.welrorel.album.FaceDetectHelper;
import com.welrorel.album.LocalAlbumActivity;
import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.HomeActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.model.player.PlayerKey;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.welrorel.ui.SheetAction;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.KeyboardHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SetPlayerDataActivity extends AppCompatActivity {
    @ViewInject(R.id.set_player_name)
    private EditText _nameEditor;
    @ViewInject(R.id.set_player_name_count)
    private TextView _nameCount;
    @ViewInject(R.id.set_player_photo)
    private ImageView _photoView;
    @ViewInject(R.id.set_player_birthday)
    private TextView _birthdayView;
    @ViewInject(R.id.set_player_info_tips_3)
    private TextView _tips3;
    @ViewInject(R.id.set_player_top)
    private View _top;
    @ViewInject(R.id.set_player_male_text)
    private TextView _maleText;
    @ViewInject(R.id.set_player_female_text)
    private TextView _femaleText;
    @ViewInject(R.id.face_detect_tips)
    private TextView _faceDetectTips;

    /**
     * The chosen image file and its decoded bitmap are held between onActivityResult and the
     * face-detect callback. Both are cleared on failure, and the bitmap reference is dropped once
     * it is shown.
     */
    private File uploadFile;
    private Bitmap uploadBitmap;

    /**
     * Request code for the album activity, matched again in onActivityResult.
     */
    private static final int AlbumCode = 200;
    /**
     * One progress dialog is shared by face detection and upload. Callbacks touch it only when it
     * is non-null, and the upload callbacks reset it to null when they finish.
     */
    private MyProgressDialog _progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_player_info);
        // Binds the @ViewInject fields and the @Event handlers; the listeners below use those
        // fields, so injection must come first.
        x.view().inject(this);

        // These registrations must run before the listeners and setBirthday below, because those
        // read SetPlayerDataVM.get(), which returns null until register has run.
        MyFacade.setContext(this);
        DefaultRegister.registerAll(this);
        SetPlayerDataVM.register(this);
        PlayerKey.register(this);

        _nameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The remaining-character counter is shown only while the name field has focus.
                _nameCount.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
                refreshNameCount();
            }
        });

        _nameEditor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Text changes made while no mediator is registered are ignored, and the counter
                // is not refreshed either.
                if (SetPlayerDataVM.get() != null) {
                    SetPlayerDataVM.get().setNickname(s.toString());
                    refreshNameCount();
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Seeds a default birthday of 1 January 1990 so the field starts filled in; setBirthday
        // also pushes this value to the mediator.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DATE, 1);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.YEAR, 1990);
        setBirthday(calendar.getTime());
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Passes the result to the shared controller so that the IPermission callbacks given in
        // onTapPlayerPhoto can fire.
        PermissionController pick = PermissionController.get();
        pick.checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Shows how much of the 10-unit limit is left, using CommonUtils.calculateChar. A count of 12
     * shows -2/10 in red, and a count of 10 shows 0/10 in gray.
     */
    private void refreshNameCount() {
        int userWrote  = CommonUtils.calculateChar(_nameEditor.getText().toString());
        int countTemp  = 10 - userWrote;
        _nameCount.setText(countTemp + "/10");
        if (userWrote > 10) {
            _nameCount.setTextColor(Color.RED);
        }
        else {
            _nameCount.setTextColor(ContextCompat.getColor(this, R.color.afs_gray_font));
        }
    }

    private void setBirthday(Date time) {
        if (SetPlayerDataVM.get() != null) {
            // The yyyy/MM/dd format must match the '/' split in onTapPlayerBirthday, which expects
            // exactly three parts; for example, 1 January 1990 becomes 1990/01/01.
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            String birth = df.format(time);
            SetPlayerDataVM.get().setBirthday(birth);

            // Fills the age-and-constellation template with values that PlayerProxy derives from
            // the same formatted string. Locale.ENGLISH fixes how the numbers are formatted.
            String ageAndConstellation = String.format(Locale.ENGLISH, getString(R.string.age_and_constellation),
                    PlayerProxy.get().getAge(birth),
                    PlayerProxy.get().getConstellation(birth));

            _birthdayView.setText(birth);
            _birthdayView.setTextColor(ContextCompat.getColor(this, R.color.afs_black_font));
            _tips3.setText(ageAndConstellation);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Posts UiPhoneInputRestart on every call to finish, including the one from the back
        // button.
        MyFacade.get().sendUINotification("UiPhoneInputRestart");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the mediator, so later callbacks that check get() for null do nothing.
        SetPlayerDataVM.remove();
    }

    @Event(value = R.id.set_player_info_gender, type = RadioGroup.OnCheckedChangeListener.class)
    private void onCheckedChanged(RadioGroup group, int checkedId) {
        if (SetPlayerDataVM.get() != null) {
            // Takes focus off the name field and hides the keyboard; the focus listener then hides
            // the counter as well.
            _top.requestFocus();
            KeyboardHelper.get(this).hide(_nameEditor);
            switch (checkedId) {
                case R.id.set_player_male:
                    _maleText.setTextColor(ContextCompat.getColor(this, R.color.afs_black_font));
                    // The unselected option is grayed with a fixed color, while the selected one
                    // uses the theme's black font color.
                    _femaleText.setTextColor(Color.parseColor("#D7D7D7"));
                    SetPlayerDataVM.get().setGender(Gender.MALE.getValue());
                    break;
                case R.id.set_player_female:
                    _maleText.setTextColor(Color.parseColor("#D7D7D7"));
                    _femaleText.setTextColor(ContextCompat.getColor(this, R.color.afs_black_font));
                    SetPlayerDataVM.get().setGender(Gender.FEMALE.getValue());
                    break;
                // Any other id, such as the one reported when the group is cleared, stores the
                // value of Gender.UNSET.
                default:
                    SetPlayerDataVM.get().setGender(Gender.UNSET.getValue());
            }
        }
    }
    @Event(value = R.id.set_player_photo)
    private void onTapPlayerPhoto(View v) {
        PermissionController pick = PermissionController.get();
        pick.setPhotograph(true);
        // Only onGranted does anything: it opens the album in avatar mode. If permission is denied
        // or cancelled, the current photo stays as it is.
        pick.startCheck(this, false, new int[]{3002}, new IPermission() {
            @Override
            public void onGranted() {
                Intent albumIntent = new Intent(SetPlayerDataActivity.this, LocalAlbumActivity.class);
                albumIntent.putExtra("MODE", AlbumProxy.ALBUM_MODE.AVATAR.ordinal());
                startActivityForResult(albumIntent, AlbumCode);
            }
            @Override
            public void onDenied() {
                // do nothing
            }
            @Override
            public void onCancel() {
                // do nothing
            }
        });
    }
    @Event(value = R.id.set_player_birthday)
    private void onTapPlayerBirthday(View v) {
        _top.requestFocus();
        KeyboardHelper.get(this).hide(_nameEditor);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int currentYear = calendar.get(Calendar.YEAR);
        TimePickerView pvTime = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
        // Limits the selectable years to between 100 and 13 years before the current one. For a
        // current year Y, the picker offers Y-100 through Y-13.
        pvTime.setRange(currentYear - 100, currentYear - 13);
        pvTime.setCancelable(true);
        pvTime.setCyclic(false);
        // Preselects the birthday that is currently shown. The month is shifted to Calendar's
        // zero-based form, so 1990/01/01 sets month 0. If the text does not split into three
        // parts, today's date stays preselected.
        String[] birthday = _birthdayView.getText().toString().split("/");
        if (birthday.length == 3) {
            calendar.set(Integer.valueOf(birthday[0]), Integer.valueOf(birthday[1]) - 1, Integer.valueOf(birthday[2]));
        }
        pvTime.setTime(calendar.getTime());

        pvTime.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                // The date returned by CommonUtils.fixBirthday, rather than the raw pick, is what
                // gets stored and shown.
                setBirthday(CommonUtils.fixBirthday(date));
            }
        });
        pvTime.show();
    }
    @Event(value = R.id.set_player_top_back)
    private void onTapBack(View v) {
        finish();
    }
    @Event(value = R.id.set_player_top_done)
    private void onTapDone(View v) {
        // Checks run in order: first a name longer than 10 units, then the mediator's four-field
        // checkCondition. The confirmation sheet appears only when both pass.
        if (SetPlayerDataVM.get() != null) {
            if (CommonUtils.calculateChar(_nameEditor.getText().toString()) > 10) {
                MyDialog.showSimpleDialogYellowBtn(SetPlayerDataActivity.this, getString(R.string.name_can_not_more_then_10),
                                                   getString(R.string.okay), false);
            }
            else if (!SetPlayerDataVM.get().checkCondition()) {
                MyDialog.showSimpleDialogYellowBtn(SetPlayerDataActivity.this, getString(R.string.please_complete_info_and_submit),
                                                   getString(R.string.okay), false);
            }
            else {
                final SheetAction sheetAction = new SheetAction(SetPlayerDataActivity.this);
                sheetAction.setTitle(getString(R.string.login_set_player_sex_confirm_content));
                sheetAction.addButtonYellow(getString(R.string.common_done), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog cannot be cancelled, so it blocks input until
                        // notifyUploadOkay or notifyUploadFail closes it.
                        _progress = new MyProgressDialog(SetPlayerDataActivity.this);
                        _progress.setCancelable(false);
                        _progress.show();
                        SetPlayerDataVM.get().startUpload();
                        sheetAction.dismiss();
                    }
                });
                sheetAction.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AlbumCode:
                // A result code of 1002 carries an imagePath extra. Any other result, such as
                // backing out of the album, leaves the photo unchanged.
                if (resultCode == 1002) {
                    String imagePath = data.getStringExtra("imagePath");
                    uploadFile = new File(imagePath);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four. For example, a 1000×1000
                    // image needs about 2 MB rather than 4 MB.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    _progress = new MyProgressDialog(SetPlayerDataActivity.this);
                    _progress.setText(getString(R.string.face_detecting));
                    _progress.show();
                    uploadBitmap = BitmapFactory.decodeFile(uploadFile.getAbsolutePath(), options);
                    // No result is returned here. The face-detecting dialog stays up until
                    // detectSucceed or detectFailure dismisses it.
                    FaceDetectHelper.get().detect(uploadBitmap, true);
                }
                break;
        }
    }

    /**
     * Reached from the mediator on UI_DETECT_SUCCEED. It shows the accepted bitmap, records the
     * file's path as the photo, and then drops the bitmap reference while keeping uploadFile.
     */
    public void detectSucceed() {
        if (_progress != null) {
            _progress.dismiss();
        }
        _photoView.setImageBitmap(uploadBitmap);
        SetPlayerDataVM.get().setPhotoPath(uploadFile.getAbsolutePath());
        uploadBitmap = null;
    }
    /**
     * isNone picks the no-face message, and false picks the many-faces message. The tip becomes
     * visible and then fades out through alphaDismiss. The mediator keeps whatever photo path it
     * already had.
     */
    public void detectFailure(boolean isNone) {
        if (_progress != null) {
            _progress.dismiss();
        }
        uploadFile   = null;
        uploadBitmap = null;
        _faceDetectTips.setText(isNone ? getString(R.string.face_detect_failure_none) : getString(R.string.face_detect_failure_many));
        _faceDetectTips.setVisibility(View.VISIBLE);
        MyAnimatorSetHelper.alphaDismiss(_faceDetectTips, 3000L, 100L);
    }
    /**
     * If a progress dialog exists, navigation waits for its done listener after progressDone;
     * otherwise it happens at once. In both cases Home starts with NEW_TASK and CLEAR_TASK, which
     * removes this screen from the back stack, and a welcome message is added. _progress is
     * cleared so that later callbacks do not reuse the dialog.
     */
    public void notifyUploadOkay() {
        if (_progress != null) {
            _progress.progressDone("");
            _progress.setOnDoneListener(new MyProgressDialog.OnDoneListener() {
                @Override
                public void onDone() {
                    Intent intent = new Intent(SetPlayerDataActivity.this, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    AdminMessageDataProxy.get().addWelcomeMessage();
                }
            });
            _progress = null;
        }
        else {
            Intent intent = new Intent(SetPlayerDataActivity.this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            AdminMessageDataProxy.get().addWelcomeMessage();
        }
    }
    /**
     * Closes the upload dialog and reports a connection failure. The entered fields stay in the
     * mediator, so pressing Done again starts a new upload.
     */
    public void notifyUploadFail() {
        if (_progress != null) {
            _progress.dismiss();
            _progress = null;
        }
        MyDialog.showSimpleDialogBlueBtn(SetPlayerDataActivity.this, getString(R.string.connection_failure), getString(R.string.common_confirm), false);
    }
}
