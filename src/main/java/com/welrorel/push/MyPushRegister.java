/*
 * Registers the app with Xiaomi push from the main process only, then routes the push library's
 * logging into LogUtil debug output. The instance is reached through get(). register calls
 * doMiUiRegister, which checks the process and reads the app id and key from string resources.
 */
package com.welrorel.push;

import android.app.ActivityManager;
import android.content.Context;

import com.welrorel.host.R;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class MyPushRegister {

    private static MyPushRegister sInstance;

    public static MyPushRegister get() {
        return sInstance;
    }

    static {
        // Created when the class loads, so get() never returns null.
        sInstance = new MyPushRegister();
    }

    private MyPushRegister() { }

    public void register(Context appContext) {
        doMiUiRegister(appContext);
    }

    private void doMiUiRegister(Context appContext) {

        if (shouldMiUiInit()) {
            String APP_ID = appContext.getString(R.string.xiaomi_id);
            String APP_KEY = appContext.getString(R.string.xiaomi_key);
            LogUtil.i("注册小米Push:" + APP_ID + " | key:" + APP_KEY);

            MiPushClient.registerPush(appContext, APP_ID, APP_KEY);
        }

        // 打开log
        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                LogUtil.d(content, t);
            }

            @Override
            public void log(String content) {
                LogUtil.d(content);
            }
        };
        // The logger is installed in every process, because this step sits outside the
        // main-process check.
        Logger.setLogger(appContext, newLogger);
    }

    /**
     * 判断当前进程是否为主进程
     */
    private boolean shouldMiUiInit() {
        // Returns true only when the running-process entry with this pid has the package name as
        // its process name, the default name of the main process.
        ActivityManager am = ((ActivityManager) x.app().getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = x.app().getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

}
