/*
 * Connects SetPWActivity to the password request as a PureMVC mediator registered in MyFacade
 * under NAME; register rebinds _activity when one already exists. uploadPassword tells the
 * activity to show progress, then runs a PasswordSetRequest with the player's UID, token and the
 * new password. It reports the outcome back to the activity. It lists no notification interests.
 */
package com.welrorel.home.activities.account;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.PasswordSetRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 设置密码VM
 */
public class SetPWVM extends Mediator {
	public static final String NAME = "SetPWVM";
	public SetPWActivity _activity;

	public static void register(SetPWActivity activity) {
		if (MyFacade.get().hasMediator(NAME)) {
			get()._activity = activity;
		} else {
			MyFacade.get().registerMediator(new SetPWVM(activity));
		}
	}

	public static void remove() {
		MyFacade.get().removeMediator(NAME);
	}

	public static SetPWVM get() {
		return (SetPWVM) MyFacade.get().retrieveMediator(NAME);
	}

	public SetPWVM(final SetPWActivity activity) {
		super(NAME, null);
		_activity = activity;
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[] {

		};
	}

	@Override
	public void handleNotification(INotification notification) {

	}

	@Override
	public void onRegister() {
		LogUtil.w("注册");
	}

	@Override
	public void onRemove() {
		LogUtil.w("注销");
	}

	/**
	 * 上传用户密码
	 */
	public void uploadPassword(final String password) {
		LogUtil.d("uploadPassword...");
		// Called on the caller's thread before the task is queued, so the progress view appears at
		// once.
		_activity.notifyWillSetPassword();
		x.task().run(new Runnable() {
			@Override
			public void run() {
				PlayerProxy player = PlayerProxy.get();
				PasswordSetRequest request;
				request = new PasswordSetRequest(player.getUID(), player.getToken(), password,
						new RequestBase.OnResultListener() {
							@Override
							public void onSuccess(HashMap<String, Object> results) {
								// hadPassword is set before the success callback, so when
								// SetPWActivity closes and MyAccountActivity handles SetPWCode,
								// its label switches to the change-password text.
								PlayerProxy.get().setHadPassword(true);
								ThreadHelper.run(new Runnable() {
									@Override
									public void run() {
										_activity.notifySetPasswordSuccess();
									}
								});
								LogUtil.i("uploadPassword...OK");
								StatUtils.postPassword(0);//0是设置密码
							}

							@Override
							public void onFailure(ReturnCode errorCode) {
								LogUtil.e("uploadPassword..."+errorCode);
								ThreadHelper.run(new Runnable() {
									@Override
									public void run() {
										// The callback uses _activity as it is when it runs, which
										// register may have pointed at a newer instance.
										_activity.notifySetPasswordFail();
									}
								});
							}
						});
				request.run();
			}
		});
	}
}
