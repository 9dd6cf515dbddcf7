/*
 * Keeps the account screen's shared state as a PureMVC mediator held in MyFacade under NAME: the
 * bound activity and which kind of info, password or phone, the user is changing. The static
 * register, get and remove go through the facade. A second register rebinds _activity instead of
 * adding another mediator. It lists no notification interests, so handleNotification receives
 * nothing.
 */
package com.welrorel.home.activities.account;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

/**
 *设置中的个人账号VM
 */
public class MyAccountVM extends Mediator{
	public static final String NAME = "MyAccountVM";
	public MyAccountActivity _activity;

	public MyAccountVM(final MyAccountActivity activity) {
		super(NAME, null);
		_activity = activity;
	}

	public static void register(MyAccountActivity activity) {
		if(MyFacade.get().hasMediator(NAME)) {
			get()._activity = activity;
		} else {
			MyFacade.get().registerMediator(new MyAccountVM(activity));
		}
	}

	public static void remove() {
		MyFacade.get().removeMediator(NAME);
	}

	public static MyAccountVM get() {
		return (MyAccountVM) MyFacade.get().retrieveMediator(NAME);
	}

	//更改个人信息或者绑定手机时状态，初始为更改密码
	private InfoType infoType = InfoType.PASSWORD;

	//要更改的信息类型
	enum InfoType{
		/**
		 * 更改密码
		 */
		PASSWORD,
		/**
		 * 绑定手机
		 */
		PHONE
	}

	@Override
	public void onRegister() {
		LogUtil.w("注册");
	}

	@Override
	public void onRemove() {
		LogUtil.w("注销");
	}

	@Override
	public String[] listNotificationInterests() {
		return new String[0];
	}

	@Override
	public void handleNotification(INotification notification) {

	}

	public InfoType getInfoType() {
		return infoType;
	}

	public void setInfoType(InfoType infoType) {
		this.infoType = infoType;
	}
}
