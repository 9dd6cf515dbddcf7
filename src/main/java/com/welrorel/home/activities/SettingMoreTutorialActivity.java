/*
 * Shows a tutorial menu whose rows each open one explanatory screen, while its back control
 * finishes the activity. Like the other setting screens, it sets MyFacade's context in onCreate
 * and again in onResume, where it also sends the PlayerCheckAccount notification.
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

public class SettingMoreTutorialActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_more_tutorial);
		// This injection also binds the @Event methods below; without it, no tap would reach them.
		x.view().inject(this);
		MyFacade.setContext(this);
		DefaultRegister.registerAll(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		MyFacade.setContext(this);
		// Sent on every resume, matching the settings and privacy screens.
		MyFacade.get().sendNotification("PlayerCheckAccount");
	}

	@Event(value = R.id.setting_tutorial_back, type = View.OnClickListener.class)
	private void onTapBack(View v)
	{
		finish();
	}

	@Event(value = R.id.setting_tutorial_play, type = View.OnClickListener.class)
	private void onTapHowToPlay(View v)
	{
		Intent intent = new Intent(this, PlayTutorialActivity.class);
		startActivity(intent);
	}

	@Event(value = R.id.setting_tutorial_charm_and_sincerity, type = View.OnClickListener.class)
	private void onTapUserScoresTutorial(View v)
	{
		Intent intent = new Intent(this, CharmAndSincerityUsefulActivity.class);
		startActivity(intent);
	}

	@Event(value = R.id.setting_tutorial_how_to_meet, type = View.OnClickListener.class)
	private void onTapHowToMeet(View v)
	{
		Intent intent = new Intent(this, HowToMeetActivity.class);
		startActivity(intent);
	}
}
