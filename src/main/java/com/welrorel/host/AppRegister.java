/*
 * Broadcast receiver that, on any broadcast it is subscribed to, creates a WeChat API object for
 * the context and registers the app id with it.
 */
package com.welrorel.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

//广播接受器  微信注册
public class AppRegister extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		//要在您的程序启动时将应用注册到微信，如果没有其它业务需要在此，可以将代码放在BroadcastReceiver中
		final IWXAPI msgApi = WXAPIFactory.createWXAPI(context, null);

		// 将该app注册到微信
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
	}
}
