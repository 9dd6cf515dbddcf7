/*
 * Builds the more-settings screen: xUtils injects the annotated views and binds each @Event method
 * as a click handler, and most handlers just open another screen. onCreate fills in the version
 * text and shows the earnings row only when the settings proxy's withdraw entry equals 1. onResume
 * re-reads SettingVM to show or hide the location and upgrade rows and the separators around them.
 * The contact and rate handlers ask PackageManager which apps can take an intent before launching
 * it. The location handler either opens the system location settings or starts a check through
 * PermissionController, whose results come back through onRequestPermissionsResult.
 */
package com.welrorel.home.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.welrorel.branch.Branch;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.giftshop.activities.CoinRechargeActivity;
import com.welrorel.giftshop.activities.MyEarningsActivity;
import com.welrorel.giftshop.activities.MyScoresActivity;
import com.welrorel.home.activities.account.MyAccountActivity;
import com.welrorel.home.fragments.SettingVM;
import com.welrorel.host.R;
import com.welrorel.host.ShareUtil;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class SettingMoreActivity extends AppCompatActivity
{
	/**
	 * Separator between the location and upgrade rows; onResume shows it only when both rows are
	 * visible.
	 */
	@ViewInject(R.id.setting_more_line_1)
	private View line;
	/**
	 * Spacer that onResume shows when at least one of the location or upgrade rows is visible.
	 */
	@ViewInject(R.id.setting_more_empty)
	private View empty;

	@ViewInject(R.id.setting_location_frame)
	private View locationFrame;
	@ViewInject(R.id.setting_upgrade_frame)
	private View upgradeFrame;
	@ViewInject(R.id.setting_upgrade_title)
	private TextView upgradeText;
	@ViewInject(R.id.version_tips)
	private TextView versionTips;
	/**
	 * This and myCreditLayout are made visible in onCreate only when the withdraw entry is 1;
	 * otherwise they keep the visibility the layout gives them.
	 */
	@ViewInject(R.id.setting_my_scores_line)
	private View scoresLine;
	@ViewInject(R.id.setting_my_rose)
	private View myCreditLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_more);
		// Injection must follow setContentView so the @ViewInject fields are non-null before the
		// code below touches them, and it also binds the @Event handlers.
		x.view().inject(this);
		// Set again in onResume, so the facade points back at this activity after another screen
		// has replaced it.
		MyFacade.setContext(this);
		DefaultRegister.registerAll(this);
		String versionName = CommonUtils.getAppVersionName(this);
		// An empty version name hides the tip instead of formatting an empty value into the
		// string.
		if (versionName.isEmpty())
			versionTips.setVisibility(View.GONE);
		else
			versionTips.setText(String.format(getResources().getString(R.string.setting_more_activity_version_tips),
					versionName));
		// The proxy is registered before get() is called on the next line.
		SettingProxy.register();
		if (SettingProxy.get().getWithdrawEntry() == 1) {
			scoresLine.setVisibility(View.VISIBLE);
			myCreditLayout.setVisibility(View.VISIBLE);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		super.onResume();
		MyFacade.setContext(this);
		// Sent on every resume, as the other setting screens do.
		MyFacade.get().sendNotification("PlayerCheckAccount");
		// When SettingVM has no instance, all four views keep whatever visibility they already
		// had.
		if (SettingVM.get() != null) {
			locationFrame.setVisibility(SettingVM.get().isLocationVisible() ? View.VISIBLE : View.GONE);
			upgradeFrame.setVisibility(SettingVM.get().isUpgradeVisible() ? View.VISIBLE : View.GONE);
			{
				String format = getString(R.string.upgrade_message);
				String newVersion = SettingProxy.get().getUpdateVersion();
				String content = String.format(format, newVersion);
				upgradeText.setText(content);
			}
			// Example: with location shown and upgrade hidden, line is GONE and empty is VISIBLE;
			// with both hidden, both are GONE.
			line.setVisibility(SettingVM.get().isLocationVisible() && SettingVM.get().isUpgradeVisible() ? View.VISIBLE : View.GONE);
			empty.setVisibility(SettingVM.get().isLocationVisible() || SettingVM.get().isUpgradeVisible() ? View.VISIBLE : View.GONE);
		}
	}

	@Event(value = R.id.setting_my_scores)
	private void onTapMyScores(View v)
	{
		Intent intent = new Intent(SettingMoreActivity.this, MyScoresActivity.class);
		startActivity(intent);
	}

	@Event(value = R.id.setting_my_info, type = View.OnClickListener.class)
	private void onTapInfo(View v)
	{
		Intent intent = new Intent(this, UserInfoEditActivity.class);
		startActivity(intent);
	}

	@Event(value = R.id.chats_title_back, type = View.OnClickListener.class)
	private void onTapBack(View v)
	{
		finish();
	}

	@Event(value = R.id.setting_my_privacy, type = View.OnClickListener.class)
	private void onTapPrivacy(View v)
	{
		Intent intent = new Intent(this, SettingPrivacyActivity.class);
		startActivity(intent);
	}

	@Event(value = R.id.setting_share, type = View.OnClickListener.class)
	private void onTapShare(View v)
	{
		new ShareUtil().showDialog(this);
	}

	@Event(value = R.id.setting_my_account, type = View.OnClickListener.class)
	private void onTapMyAccount(View v)
	{
		startActivity(new Intent(this, MyAccountActivity.class));
	}

	@Event(value = R.id.setting_my_rose, type = View.OnClickListener.class)
	private void onTapMyRose(View v)
	{
		startActivity(new Intent(this, MyEarningsActivity.class));
	}

	@Event(value = R.id.setting_my_coin, type = View.OnClickListener.class)
	private void onTapMyCoins(View v)
	{
		startActivity(new Intent(this, CoinRechargeActivity.class));
	}

	@Event(value = R.id.setting_tutorial, type = View.OnClickListener.class)
	private void onTapTutorial(View v)
	{
		Intent intent = new Intent(this, SettingMoreTutorialActivity.class);
		startActivity(intent);
	}

	@Event(value = R.id.setting_contact_us, type = View.OnClickListener.class)
	private void onTapContactUs(View v)
	{
		// ACTION_SENDTO with a mailto URI matches only apps that handle mail. Querying first
		// avoids the ActivityNotFoundException startActivity would throw when no such app exists;
		// in that case the no-app dialog is shown instead.
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse("mailto:support@app.example"));
		PackageManager pm = getPackageManager();
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (!(list == null || list.size() == 0))
			startActivity(intent);
		else
			ShareUtil.showNoAppDialog(this, getString(R.string.app_name_email));
	}

	// Offers the known market apps in a chooser; falls back to the market web page.
	@Event(value = R.id.setting_rate_us, type = View.OnClickListener.class)
	private void onTapRate(View v)
	{
		String package_name = "cc.sachsen.YiJian";
		// The two arrays are parallel. Index 0 of the URL array is the web fallback, used whenever
		// no matching market app is found.
		String[] specificMarkets = {"com.tencent.android.qqdownloader"};
		String[] specificMarkets_url = {"http://android.myapp.com/myapp/detail.htm?apkName=" + package_name};

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=" + package_name));
		List<ResolveInfo> resInfo = this.getPackageManager().queryIntentActivities(intent, 0);
		if (!resInfo.isEmpty()) {
			List<Intent> targetShareIntents = new ArrayList<Intent>();
			for (ResolveInfo info : resInfo) {
				CharSequence label = info.loadLabel(this.getPackageManager());
				String packageName = info.activityInfo.packageName;
				String packageNameLowerCase = packageName.toLowerCase();
				// A match is a case-insensitive substring test on the package name. The break
				// stops at the first matching market, so each resolved app adds at most one
				// intent.
				for (String marketPackageName : specificMarkets) {
					marketPackageName = marketPackageName.toLowerCase();
					if (packageNameLowerCase.contains(marketPackageName)) {
						Intent mIntent = new Intent(Intent.ACTION_VIEW);
						mIntent.setComponent(new ComponentName(packageName, info.activityInfo.name));
						mIntent.setData(Uri.parse("market://details?id=" + package_name));
						// LabeledIntent carries the app's own label and icon so the chooser can
						// show them.
						Intent targetMarketIntent = new LabeledIntent(mIntent, packageName, label, info.icon);
						targetShareIntents.add(targetMarketIntent);
						break;
					}
				}
			}
			if (!targetShareIntents.isEmpty()) {
				LogUtil.d("Have Market Intents");
				LogUtil.d("targetMarketIntents size: " + targetShareIntents.size());
				// The first intent becomes the chooser's main target and the rest go into
				// EXTRA_INITIAL_INTENTS. With three matches, one is the target and two are extras;
				// with one match, the extras array is empty.
				Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0),
						getString(R.string.setting_more_activity_rate_us));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[0]));
				startActivity(chooserIntent);
			}
			else {
				LogUtil.d("Have NO Market Intents");
				// Reached when market apps exist but none is on the list, so the web page opens
				// instead.
				Uri uri = Uri.parse(specificMarkets_url[0]);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);
			}
		}
		else {
			LogUtil.d("Have NO Market Intents");
			Uri uri = Uri.parse(specificMarkets_url[0]);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every request code falls to the default case, so each result goes straight to the
		// superclass.
		switch (requestCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults)
	{
		// Forwards every result to PermissionController, which started the request in
		// onTapLocation.
		PermissionController.get().checkRequestPermissionsResult(requestCode,permissions,grantResults);
	}

	@Event(value = R.id.setting_location_frame, type = View.OnClickListener.class)
	private void onTapLocation(View v)
	{
		LocationManager locationManager = (LocationManager) x.app().getSystemService(Context.LOCATION_SERVICE);
		// With the network location provider off, the user is sent to the system location
		// settings, and the intent gets FLAG_ACTIVITY_NEW_TASK.
		if (! locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		else {
			// Otherwise PermissionController runs a check with code 3001. All three callbacks are
			// empty, so this screen does nothing with the outcome.
			PermissionController.get().startCheck(this, false, new int[]{3001}, new IPermission() {
				@Override
				public void onGranted() {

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

	@Event(value = R.id.setting_upgrade_frame, type = View.OnClickListener.class)
	private void onTapUpgrade(View v)
	{
		// Branch runs the upgrade flow with this activity as its context.
		Branch.get().gotoUpgrade(this);
	}
}
