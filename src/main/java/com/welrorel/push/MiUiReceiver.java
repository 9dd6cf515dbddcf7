package com.welrorel.push;

import android.content.Context;
import android.content.Intent;

import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.push.PushService;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.UploadDeviceRequest;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;

public class MiUiReceiver extends PushMessageReceiver {

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        super.onReceiveMessage(context, message);
        LogUtil.w("onReceiveMessage" + message);

        // Every received message starts PushService; the message content is not passed in the
        // intent.
        Intent aIntent = new Intent(context,PushService.class);
        context.startService(aIntent);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        super.onCommandResult(context, message);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        super.onNotificationMessageArrived(context, message);
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        super.onNotificationMessageClicked(context, message);
    }

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        super.onReceivePassThroughMessage(context, message);
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        super.onReceiveRegisterResult(context, message);

        // A failed registration (result code other than 0) or a missing or empty argument list
        // ends the handling here; otherwise the first command argument is the token.
        List<String> c_list = message.getCommandArguments();
        if (message.getResultCode() != 0 || c_list == null || c_list.isEmpty() || c_list.get(0) == null) {
            LogUtil.e("小米Token注册失败, " + message.getResultCode());
            return;
        }
        String UUID = SettingProxy.get().getDeviceUUID();
        final String MiUIToken = c_list.get(0);
        String token = SettingProxy.get().getMiToken();

        // If the token equals the stored one, nothing is stored or uploaded, which avoids
        // repeating the upload on each registration.
        if (MiUIToken.equals(token)) {
            LogUtil.w("小米Token还没有过期..");
            return;
        }
        // Before sign-in the token is only stored: bindPhone in PlayerKey uploads the stored token
        // at login. Once signed in it is stored only after the upload succeeds, so a failed upload
        // is retried on the next identical token.
        if (!PlayerProxy.get().isPlayer()) {
            SettingProxy.get().setMiToken(MiUIToken);
            return;
        }

        // The empty string is passed in the slot between the device UUID and the Mi token.
        UploadDeviceRequest request = new UploadDeviceRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), UUID, "", MiUIToken, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                SettingProxy.get().setMiToken(MiUIToken);
                LogUtil.i("上传小米token: " + SettingProxy.get().getMiToken());
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("上传小米token-失败, " + code);
            }
        });
        // The request runs on its own thread so the receiver callback does not block on the
        // network.
        Thread t = new Thread(request);
        t.start();
    }
}
