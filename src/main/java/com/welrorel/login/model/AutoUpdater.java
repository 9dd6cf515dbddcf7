/*
 * Checks once per registration whether the app should prompt for an upgrade. Registering starts a
 * thread that waits three seconds and, if the branch's interval since the last pull has passed,
 * downloads the server config into SettingProxy. It then compares the installed version with the
 * stored update and minimum versions, and sends UI notifications to show or hide an upgrade tip or
 * to force an upgrade. Every path ends by removing the mediator, and register skips creating a
 * second one while one is still registered.
 */
package com.welrorel.login.model;

import com.welrorel.branch.Branch;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class AutoUpdater extends Mediator implements Runnable {
    public static final String NAME = "AutoUpdater";

    public AutoUpdater() {
        super(NAME, null);
    }

    public static void register() {
        if (!MyFacade.get().hasMediator(NAME))
            MyFacade.get().registerMediator(new AutoUpdater());
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static AutoUpdater get() {
        return (AutoUpdater) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void run() {
        // Runs on the thread started in onRegister, so this delay does not block the registering
        // caller.
        ThreadHelper.sleep(3000);

        Branch br = Branch.get();
        final String auth = br.getCloudConfigAuth();
        LogUtil.d("进行版本检查...");
        final SettingProxy setting = SettingProxy.get();
        long last = setting.getPullTime();
        long elapse = br.getAutoUpgradeElapse();
        // Pulls only when the last pull is older than the branch interval; otherwise no request is
        // made and the mediator removes itself.
        if (System.currentTimeMillis() - last > elapse) {
            String url = br.getConfigServerUrl();
            RequestParams params = new RequestParams(url);
            params.addHeader("Cache-Control", "no-store");
            params.addHeader("Authorization", auth);
            params.setConnectTimeout(20000);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    if (setting.inputSettingFromString(s)) {
                        setting.setPullTime(System.currentTimeMillis());
                        setting.print();
                        LogUtil.i(NAME + ": 导入服务器配置-成功");
                    } else {
                        LogUtil.e(NAME + ": 导入服务器配置-失败");
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    LogUtil.e(NAME + ": 从服务器下载配置出现错误, " + throwable.getMessage());

                    remove();
                }

                @Override
                public void onCancelled(CancelledException e) {
                    LogUtil.e(NAME + ": 从服务器下载配置出现错误, " + e.getMessage());

                    remove();
                }

                // xUtils calls onFinished after success, error or cancel, so the version check
                // also runs on whatever update versions SettingProxy already held when the
                // download or import failed.
                @Override
                public void onFinished() {
                    String version = DeviceHelper.getVersion();
                    String svrVersion = setting.getUpdateVersion();
                    String svrMinVersion = setting.getUpdateMinVersion();
                    LogUtil.d(String.format("version=%s server=%s min=%s", version, svrVersion, svrMinVersion));

                    if (checkVersion(version, svrVersion)) {
                        SettingProxy.get().setNewVersion(true);
                        MyFacade.get().sendUINotification("UpgradeUiShowTip", svrVersion);
                    } else {
                        SettingProxy.get().setNewVersion(false);
                        MyFacade.get().sendUINotification("UpgradeUiHideTip");
                    }

                    // A current version below the server minimum triggers a forced upgrade in
                    // addition to the tip sent above.
                    if (checkVersion(version, svrMinVersion)) {
                        MyFacade.get().sendUINotification("UiAutoUpgradeForce");
                    }

                    remove();
                }
            });
        } else {
            remove();
        }
    }

    @Override
    public void handleNotification(INotification notification) {
        super.handleNotification(notification);
    }

    @Override
    public String[] listNotificationInterests() {
        return super.listNotificationInterests();
    }

    @Override
    public void onRegister() {
        new Thread(this).start();
    }

    @Override
    public void onRemove() {

    }

    /**
     * Returns true only when current is strictly lower than version, comparing the first three
     * dot-separated numbers in order: 1.2.9 against 1.3.0 ties at the first part and has 2 < 3 at
     * the second, so true. Equal versions give false, and parts after the third are ignored. Both
     * strings need at least three numeric parts, or indexing or Integer.valueOf throws.
     */
    public static boolean checkVersion(String current, String version) {
        String[] curr = current.split("\\.");
        String[] ver = version.split("\\.");

        for (int i = 0; i < 3; i++) {
            int c = Integer.valueOf(curr[i]);
            int v = Integer.valueOf(ver[i]);
            if (c < v)
                return true;
            if (c > v)
                return false;
        }
        return false;
    }
}
