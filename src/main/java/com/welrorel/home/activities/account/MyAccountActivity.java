/*
 * Runs the account settings screen, where the user sets or changes the password, changes the phone
 * number, logs out or deletes the account. MyAccountVM is registered on create and resume and
 * removed in finish. The password and phone taps store in it which kind of info is about to change
 * before they start the next screen. Log out and delete share one path: a confirm dialog, a
 * progress dialog, and a network request with the player's UID and token. On success it wipes
 * local player state and opens a fresh login screen; on failure it shows a connection error
 * dialog. The password row text follows PlayerProxy.hadPassword and is refreshed when
 * SetPWActivity returns.
 */
package com.welrorel.home.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.welrorel.branch.Branch;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.NameValueDBHelper;
import com.welrorel.host.R;
import com.welrorel.host.model.PlayerGPS;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.push.PushService;
import com.welrorel.login.activity.entry.LoginEntryActivity;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.AccountDeleteRequest;
import com.welrorel.thrift.requests.LogoutRequest;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 设置中的个人账号页面
 */
public class MyAccountActivity extends AppCompatActivity {
	//帐号密码
	@ViewInject(R.id.setting_my_account_change_password)
	private TextView _password;
	/**
	 * Request code for SetPWActivity; onActivityResult matches it to refresh the password row
	 * text.
	 */
	private static final int SetPWCode = 10001;
	/**
	 * Request code for ChangeInfoByPWActivity; onActivityResult has no case for it, so a return
	 * from there falls to the default branch.
	 */
	private static final int ChangePWCode = 10002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_my_account);
		x.view().inject(this);
		MyFacade.setContext(this);
		// Creates the VM or, if one is already registered under its name, points that one at this
		// activity instead.
		MyAccountVM.register(this);
		//账号密码文字
		if(PlayerProxy.get().hadPassword()){
			_password.setText(R.string.change_password);
		}else {
			_password.setText(R.string.set_password);
		}
	}

	/**
	 * 返回页面
	 */
	@Event(R.id.btn_setting_my_account_back)
	private void onTapBack(View view) {
		finish();
	}

	/**
	 * 跳转到修改手机号
	 */
	@Event(R.id.setting_my_account_reset_phone)
	private void onTapResetPhone(View view) {
		// The VM exists here because it is registered in onCreate and onResume and is only removed
		// in finish.
		MyAccountVM.get().setInfoType(MyAccountVM.InfoType.PHONE);
		// A user with a password confirms the change by password; one without confirms by
		// verification code.
		if(PlayerProxy.get().hadPassword()){
			startActivity(new Intent(this,ChangeInfoByPWActivity.class));
		}else {
			startActivity(new Intent(this, ChangeInfoByCodeActivity.class));
		}
	}

	/**
	 * 跳转到修改密码
	 */
	@Event(R.id.setting_my_account_change_password)
	private void onTapChangePassword(View view) {
		MyAccountVM.get().setInfoType(MyAccountVM.InfoType.PASSWORD);
		// Without a password the user sets one first; only this request code triggers a label
		// refresh when the screen returns.
		if(!PlayerProxy.get().hadPassword()){
			Intent intent = new Intent(MyAccountActivity.this, SetPWActivity.class);
			startActivityForResult(intent,SetPWCode);
		}else{
			Intent intent = new Intent(this, ChangeInfoByPWActivity.class);
			startActivityForResult(intent,ChangePWCode);
		}
	}

	/**
	 * 跳转到设置包含的登出
	 */
	@Event(R.id.setting_my_account_change_log_out)
	private void onTapLogOut(View view) {
		final MyDialog dialog = new MyDialog(this);
		dialog.setTitle(this.getResources().getString(R.string.my_account_log_out_title));
		dialog.setBlueBtnText(this.getResources().getString(R.string.my_account_log_out));
		dialog.setYellowBtnText(this.getResources().getString(R.string.common_cancel));
		dialog.setYellowBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		//点击登出进行通信
		dialog.setBlueBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm dialog is closed before the request starts, so only the progress
				// dialog stays on screen while it runs.
				dialog.dismiss();
				final MyProgressDialog networkProgressView = new MyProgressDialog(MyAccountActivity.this);
				networkProgressView.show();
				x.task().run(new LogoutRequest(
						PlayerProxy.get().getUID(),
						PlayerProxy.get().getToken(),
						new RequestBase.OnResultListener() {
					@Override
					public void onSuccess(HashMap<String, Object> results) {
						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								//数据模型试图状态
								PlayerProxy.get().setPlayerMode(PlayerProxy.PlayerMode.UNSET);
								//停止推送消息服务
								stopService(new Intent(MyAccountActivity.this, PushService.class));
								//玩家GPS
								PlayerGPS.remove();
								//通用数据存储对象
								new NameValueDBHelper(MyFacade.getDB()).clear();
								Intent intent = new Intent(MyAccountActivity.this, LoginEntryActivity.class);
								// CLEAR_TASK works only together with FLAG_ACTIVITY_NEW_TASK, so
								// both are set to remove earlier screens from the back stack.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								PlayerProxy.get().setPhotoWall(null);
							}
						});
					}
					@Override
					public void onFailure(ReturnCode errorCode) {
						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								// On failure nothing local is cleared, so the player stays logged
								// in and this screen remains usable.
								networkProgressView.dismiss();
								MyDialog.showSimpleDialogBlueBtn(
										MyAccountActivity.this,
										CommonUtils.getString(R.string.common_connect_failure),
										CommonUtils.getString(R.string.common_confirm),
										false);
							}
						});
					}
				}));
			}
		});
		dialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Registering again here makes sure a VM bound to this instance exists whenever the screen
		// is in front, even if it was removed in between.
		MyAccountVM.register(this);
		// Posted each time the screen comes to the front; MyAccountVM lists no interests, so it
		// does not receive this notification itself.
		MyFacade.get().sendNotification(
				"PlayerCheckAccount"
				);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
		// The VM is removed after the activity finishes, so MyAccountVM.get() no longer finds it
		// until a register call runs again.
		MyAccountVM.remove();
	}

	/**
	 * 删除账号
	 */
	@Event(R.id.setting_my_account_change_delete_account)
	private void onTapDeleteAccount(View view) {
		final MyDialog dialog = new MyDialog(this);
		dialog.setTitle(this.getResources().getString(R.string.my_account_delete_account_title));
		dialog.setContent(this.getResources().getString(R.string.my_account_delete_account_content));
		dialog.setBlueBtnText(this.getResources().getString(R.string.common_yes));
		dialog.setYellowBtnText(this.getResources().getString(R.string.common_no));
		dialog.setYellowBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setBlueBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//注销提示正在请求
				final MyProgressDialog networkProgressView = new MyProgressDialog(MyAccountActivity.this);
				networkProgressView.show();
				// Unlike logout, the delete request also carries the deletion time taken from
				// Branch.
				x.task().run(new AccountDeleteRequest(PlayerProxy.get().getUID()
						, PlayerProxy.get().getToken()
						, Branch.get().getDelAccountTime()
						, new RequestBase.OnResultListener() {
					@Override
					public void onSuccess(HashMap<String, Object> results) {
						// The statistic is recorded before the cleanup is queued; the cleanup
						// itself matches the logout success path step for step.
						StatUtils.deleteAccount();
						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								PlayerProxy playerData = PlayerProxy.get();
								playerData.setPlayerMode(PlayerProxy.PlayerMode.UNSET);
								stopService(new Intent(MyAccountActivity.this, PushService.class));
								PlayerGPS.remove();
								new NameValueDBHelper(MyFacade.getDB()).clear();
								Intent intent = new Intent(MyAccountActivity.this, LoginEntryActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								PlayerProxy.get().setPhotoWall(null);
							}
						});
					}
					@Override
					public void onFailure(ReturnCode errorCode) {
						ThreadHelper.run(new Runnable() {
							@Override
							public void run() {
								networkProgressView.dismiss();
								MyDialog.showSimpleDialogBlueBtn(
										MyAccountActivity.this,
										CommonUtils.getString(R.string.common_connect_failure),
										CommonUtils.getString(R.string.common_confirm),
										false);
							}
						});
					}
				}));
			}
		});
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only SetPWCode refreshes the label, and resultCode is ignored: the text is read again
		// from hadPassword, so a cancelled set-password screen leaves the set-password text in
		// place.
		switch (requestCode) {
			case SetPWCode:
				if(PlayerProxy.get().hadPassword()){
					_password.setText(R.string.change_password);
				}else {
					_password.setText(R.string.set_password);
				}
				break;
            default:
                break;
		}
	}
}
