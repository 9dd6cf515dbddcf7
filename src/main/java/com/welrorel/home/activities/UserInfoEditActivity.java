/*
 * Lets the user edit name, bio and birthday, comparing each field with the stored PlayerProxy
 * values after every text or date change. The comparison colors changed fields black and unchanged
 * ones gray, and gives the done button its enabled color only when something differs. Both system
 * back and the back button ask before discarding changes. On done, length rules are checked, the
 * new values are written into PlayerProxy, and a background task uploads through PlayerKey.
 * Success refreshes settings and closes the screen; failure writes the old values back and shows
 * an error.
 */
package com.welrorel.home.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.welrorel.chat.model.AdminMessageReceiver;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.model.player.PlayerKey;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.melnedor.KeyboardHelper;
import com.melnedor.ThreadHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class UserInfoEditActivity extends AppCompatActivity
{
	@ViewInject(R.id.setting_edit_info_bio)
	private EditText _bio;
	/**
	 * Shows the bio characters remaining, such as 70/100, and only while the bio has focus.
	 */
	@ViewInject(R.id.setting_edit_info_bio_count)
	private TextView _bioCount;
	@ViewInject(R.id.setting_edit_info_birthday)
	private TextView _birthday;
	@ViewInject(R.id.setting_edit_info_done)
	private Button _done;
	@ViewInject(R.id.setting_edit_info_name)
	private EditText _name;
	@ViewInject(R.id.setting_edit_info_name_count)
	private TextView _nameCount;
	@ViewInject(R.id.setting_edit_info_top)
	private View _top;
	/**
	 * Hint shown only while the bio text is empty.
	 */
	@ViewInject(R.id.setting_edit_info_bio_tips)
	private TextView _bioTips;

	@Override
	public void onBackPressed()
	{
		// System back mirrors onTapBack. With unsaved changes a dialog appears whose blue button
		// finishes and whose yellow button only dismisses; with no change the screen finishes at
		// once.
		if (this.hasAnyChanged()) {
			final MyDialog myDialog = new MyDialog(this);
			myDialog.setTitle(getString(R.string.ask_if_give_up_modify));
			myDialog.setTitleBold(true);
			myDialog.setBlueOnTheLeft();
			myDialog.setBlueBtnText(getString(R.string.common_confirm));
			myDialog.setYellowBtnText(getString(R.string.common_cancel));
			myDialog.setBlueBtnListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					myDialog.dismiss();
					finish();
				}
			});
			myDialog.setYellowBtnListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					myDialog.dismiss();
				}
			});
			myDialog.show();
		}
		else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_edit_info);

		x.view().inject(this);
		MyFacade.setContext(this);
		// Registered here because the upload in onTapChange calls PlayerKey.get().
		PlayerKey.register(this);
		PlayerProxy player = PlayerProxy.get();

		// A null stored name becomes empty text. This runs before the watchers are added, so it
		// triggers no change check.
		_name.setText(player.getName() == null ? "" : player.getName());
		_name.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				// The name sits right-aligned when idle and moves to the start while being edited;
				// its counter is visible only with focus.
				_name.setGravity(hasFocus ? Gravity.START | Gravity.CENTER_VERTICAL :
						Gravity.END | Gravity.CENTER_VERTICAL);
				_nameCount.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
				UserInfoEditActivity.this.refreshNameCount();
			}
		});
		_bio.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				_bioCount.setVisibility(hasFocus ? View.VISIBLE : View.INVISIBLE);
				UserInfoEditActivity.this.refreshBioCount();
			}
		});
		// Each edit reruns the counter and the change check, so the done color tracks the text as
		// it is typed.
		_name.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				UserInfoEditActivity.this.refreshNameCount();
				UserInfoEditActivity.this.notifyDataValid();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
		_bio.addTextChangedListener(new TextWatcher()
		{
			public void afterTextChanged(Editable s)
			{
				UserInfoEditActivity.this.refreshBioCount();
				UserInfoEditActivity.this.notifyDataValid();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});

		// The bio is set after its watcher is added, so this already triggers the bio watcher; the
		// notifyDataValid below then colors every field once.
		_bio.setText(player.getBio() == null ? "" : player.getBio());
		_birthday.setText(player.getBirthdayYMD());
		notifyDataValid();
		_bioTips.setVisibility(_bio.getText().toString().length() > 0 ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MyFacade.get().sendNotification("PlayerCheckAccount");
	}

	@SuppressWarnings("deprecation")
	@Event(value = R.id.setting_edit_info_birthday, type = View.OnClickListener.class)
	private void onTapPlayerBirthday(View v)
	{
		// Focus moves to the top view and both keyboards are hidden before the picker opens.
		_top.requestFocus();
		KeyboardHelper.get(this).hide(_name);
		KeyboardHelper.get(this).hide(_bio);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date());
		int year = calendar.get(Calendar.YEAR);
		TimePickerView timePicker = new TimePickerView(this, TimePickerView.Type.YEAR_MONTH_DAY);
		// Offered years run from 100 years ago to 13 years ago: for a current year Y, that is
		// Y-100 through Y-13.
		timePicker.setRange(year - 100, year - 13);
		timePicker.setCancelable(true);
		timePicker.setCyclic(false);
		// A three-part yyyy/MM/dd text seeds the picker. The month is lowered by one because
		// Calendar months start at 0, so 05 becomes 4. Any other shape leaves the picker on
		// today's date.
		String[] splits = _birthday.getText().toString().split("/");
		if (splits.length == 3)
			calendar.set(Integer.valueOf(splits[0]), Integer.valueOf(splits[1]) - 1, Integer.valueOf(splits[2]));
		timePicker.setTime(calendar.getTime());
		timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener()
		{
			@Override
			public void onTimeSelect(Date date)
			{
				// The picked date passes through CommonUtils.fixBirthday before it is shown.
				setBirthday(CommonUtils.fixBirthday(date));
			}
		});
		timePicker.show();
	}

	private void setBirthday(Date date)
	{
		// Uses the same yyyy/MM/dd layout that onTapPlayerBirthday splits and that
		// checkIfBirthdayChanged compares with getBirthdayYMD.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		_birthday.setText(df.format(date));
		notifyDataValid();
	}

	@Event(value = R.id.setting_edit_info_back, type = View.OnClickListener.class)
	private void onTapBack(View v)
	{
		if (this.hasAnyChanged()) {
			final MyDialog myDialog = new MyDialog(this);
			myDialog.setTitle(getString(R.string.ask_if_give_up_modify));
			myDialog.setTitleBold(true);
			myDialog.setBlueOnTheLeft();
			myDialog.setBlueBtnText(getString(R.string.common_confirm));
			myDialog.setYellowBtnText(getString(R.string.common_cancel));
			myDialog.setBlueBtnListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					myDialog.dismiss();
					finish();
				}
			});
			myDialog.setYellowBtnListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					myDialog.dismiss();
				}
			});
			myDialog.show();
		}
		else {
			finish();
		}
	}

	@Event(value = R.id.setting_edit_info_done, type = View.OnClickListener.class)
	private void onTapChange(View v)
	{
		// Done does nothing unless some field changed and every length rule passes;
		// notifyDataValid also repaints the colors on the way.
		if (this.notifyDataValid() && checkIfLegal()) {
			PlayerProxy player = PlayerProxy.get();
			// Old values are captured before being overwritten so they can be written back if the
			// upload fails.
			final String bio = player.getBio();
			final String name = player.getName();
			final String birthday = player.getBirthdayYMD();

			player.setBio(_bio.getText().toString());
			player.setName(_name.getText().toString());
			player.setBirthday(_birthday.getText().toString());
			final MyProgressDialog networkProgressView = new MyProgressDialog(this);
			networkProgressView.setText(getString(R.string.common_updating));
			networkProgressView.show();
			// The upload runs on the xUtils task executor; the dialog work inside is handed to
			// ThreadHelper.run.
			x.task().run(new Runnable()
			{
				@Override
				public void run()
				{
					if (PlayerKey.get().uploadPlayerInfo()) {
						// On success, other screens are told to refresh, the progress dialog shows
						// success, and its done listener closes this screen.
						MyFacade.get().sendUINotification("UiRefreshSetting");
						ThreadHelper.run(new Runnable()
						{
							@Override
							public void run()
							{
								AdminMessageReceiver.userInfoFetch();
								networkProgressView.progressDone(getString(R.string.common_update_success));
								networkProgressView.setOnDoneListener(new MyProgressDialog.OnDoneListener()
								{
									@Override
									public void onDone()
									{
										finish();
									}
								});
							}
						});
					}
					else {
						// Upload failed: restore the previous values
						PlayerProxy player = PlayerProxy.get();
						player.setBio(bio);
						player.setName(name);
						player.setBirthday(birthday);
						ThreadHelper.run(new Runnable()
						{
							@Override
							public void run()
							{
								// Shows the failure dialog and drops the progress view once the
								// old values are back in place.
								MyDialog.showSimpleDialogBlueBtn(UserInfoEditActivity.this,
										getString(R.string.update_failure),
										getString(R.string.common_confirm), true);
								networkProgressView.dismiss();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Returns true only when some field differs from the stored values, and colors the done button
	 * to match.
	 */
	private boolean notifyDataValid()
	{
		boolean valid;
		if (this.hasAnyChanged()) {
			this._done.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_able));
			valid = true;
		}
		else {
			this._done.setTextColor(ContextCompat.getColor(this, R.color.afs_action_button_font_disable));
			valid = false;
		}
		return valid;
	}

	private boolean hasAnyChanged()
	{
        // These three calls recolor every field first. The return expression short-circuits, so on
        // its own it would skip the later checks once one returns true.
        this.checkIfNameChanged();
        this.checkIfBioChanged();
        this.checkIfBirthdayChanged();
        return this.checkIfNameChanged() || this.checkIfBioChanged() || this.checkIfBirthdayChanged();
	}

	private boolean checkIfNameChanged()
	{
        boolean changed;
        // Equality with the stored name decides the result: gray text means unchanged, black means
        // edited.
        if (this._name.getText().toString().equals(PlayerProxy.get().getName())) {
            this._name.setTextColor(ContextCompat.getColor(this, R.color.afs_gray_font));
            changed = false;
        }
        else {
            this._name.setTextColor(ContextCompat.getColor(this, R.color.afs_black_font));
            changed = true;
        }
        return changed;
	}

	private boolean checkIfBioChanged()
	{
        boolean changed;
        if (this._bio.getText().toString().equals(PlayerProxy.get().getBio())) {
            this._bio.setTextColor(ContextCompat.getColor(this, R.color.afs_gray_font));
            changed = false;
        }
        else {
            this._bio.setTextColor(ContextCompat.getColor(this, R.color.afs_black_font));
            changed = true;
        }
        return changed;
	}

	private boolean checkIfLegal()
	{
		boolean legal = false;
		// Checks run in order (empty name, name over 10, bio over 100), and only the first failure
		// shows a dialog. Lengths come from CommonUtils.calculateChar, not String.length.
		if (CommonUtils.calculateChar(this._name.getText().toString()) <= 0) {
			MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.name_can_not_empty),getString(R.string.okay),true);
		}
		else if (CommonUtils.calculateChar(this._name.getText().toString()) > 10) {
			MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.name_can_not_more_then_10),getString(R.string.okay),true);
		}
		else if (CommonUtils.calculateChar(this._bio.getText().toString()) > 100) {
			MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.bio_can_not_more_then_100),getString(R.string.okay),true);
		}
		else {
			legal = true;
		}
		return legal;
	}

	private boolean checkIfBirthdayChanged()
	{
        boolean changed;
        // The displayed yyyy/MM/dd text is compared with getBirthdayYMD, so a changed date shows
        // black.
        if (this._birthday.getText().toString().equals(PlayerProxy.get().getBirthdayYMD())) {
            this._birthday.setTextColor(ContextCompat.getColor(this, R.color.afs_gray_font));
            changed = false;
        }
        else {
            this._birthday.setTextColor(ContextCompat.getColor(this, R.color.afs_black_font));
            changed = true;
        }
        return changed;
	}

	private void refreshBioCount()
	{
        int length = CommonUtils.calculateChar(this._bio.getText().toString());
        // Shows the remaining count: 30 used gives 70/100, and 105 used gives -5/100 in red.
        this._bioCount.setText(100 - length + "/100");
        if (length > 100) {
            this._bioCount.setTextColor(Color.RED);
        }
        else {
            this._bioCount.setTextColor(ContextCompat.getColor(this, R.color.afs_gray_font));
        }
        // Kept in sync here because refreshBioCount runs on every bio edit and focus change.
        this._bioTips.setVisibility(_bio.getText().toString().length() > 0 ? View.INVISIBLE : View.VISIBLE);
	}

	private void refreshNameCount()
	{
		int length = CommonUtils.calculateChar(this._name.getText().toString());
		// Same scheme for the name with a limit of 10: 4 used shows 6/10, and over 10 turns red.
		this._nameCount.setText(10 - length + "/" + 10);
		if (length > 10) {
			this._nameCount.setTextColor(Color.RED);
		}
		else {
			this._nameCount.setTextColor(ContextCompat.getColor(this, R.color.afs_gray_font));
		}
	}
}
