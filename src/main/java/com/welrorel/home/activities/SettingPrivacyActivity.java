/*
 * Shows the privacy menu: two rows open the blocked-users and hidden-from list screens, and the
 * back control finishes. It resets MyFacade's context on create and resume and sends
 * PlayerCheckAccount on resume. onActivityResult passes every result straight to the superclass.
 */
package com.welrorel.home.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;

import org.xutils.view.annotation.Event;
import org.xutils.x;

public class SettingPrivacyActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_privacy);

		x.view().inject(this);
		MyFacade.setContext(this);
		DefaultRegister.registerAll(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MyFacade.setContext(this);

		MyFacade.get().sendNotification("PlayerCheckAccount");
	}

	@Event(value = R.id.privacy_back, type = View.OnClickListener.class)
	private void onTapBack(View v)
	{
		finish();
	}

	@Event(value = R.id.privacy_apply_for_visit, type = View.OnClickListener.class)
	private void onTapBlocked(View v)
	{
		// The privacy_apply_for_visit row opens the blocked-users list screen.
		Intent intent = new Intent(this, SettingBlockedUsersActivity.class);
		startActivity(intent);

	}

	@Event(value = R.id.privacy_hidden_me_from, type = View.OnClickListener.class)
	private void onTapHiddenFrom(View v)
	{
		Intent intent = new Intent(this, SettingHiddenFromActivity.class);
		startActivity(intent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// No request code has its own case, so the superclass handles all results.
		switch (requestCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
