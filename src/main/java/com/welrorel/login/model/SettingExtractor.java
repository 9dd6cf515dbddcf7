/*
 * Loads the app settings into SettingProxy, preferring the branch's config server and falling back
 * to a bundled raw resource, and fetches emotion details with the bundled emoticons file as
 * fallback. pullSettingFromServer reports through an asynchronous PullSettingOkay or
 * PullSettingFail notification once settings are known, and skips the network when a config is
 * already marked present. A SignInByGuest notification applies the bundled defaults directly. The
 * raw resource ID comes from Branch at register time and is kept in _resourceID.
 */
package com.welrorel.login.model;

import android.content.Context;

import com.welrorel.branch.Branch;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.R;

import java.io.InputStream;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class SettingExtractor extends Mediator {
    public static final String NAME = "SettingExtractor";

    public SettingExtractor(int resourceID) {
        super(NAME, null);
        _resourceID = resourceID;
    }

    public static void register() {
        int raw = Branch.get().getDefaultSettingRawID();
        MyFacade.get().registerMediator(new SettingExtractor(raw));
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static SettingExtractor get() {
        return (SettingExtractor) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            // Guest sign-in uses the bundled defaults without a network request; the success flag
            // returned is ignored here.
            case "SignInByGuest":
                useDefaultSetting();
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "SignInByGuest"
        };
    }

    @Override
    public void onRegister() {
        LogUtil.d(NAME + ": 注册");
    }

    @Override
    public void onRemove() {
        LogUtil.w(NAME + ": remove");
    }

    public String readFileFromRaw(int resourceId) {
        Context context = x.app().getApplicationContext();
        // Returns null when no application context exists or the ID is negative, and also when
        // opening or reading throws, after logging the message.
        if (context == null || resourceId < 0)
            return null;

        String res = null;
        try {
            InputStream in = context.getResources().openRawResource(resourceId);
            // Reads the size available() reports in one read call and decodes those bytes as
            // UTF-8.
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            res = EncodingUtils.getString(buffer, "utf-8");
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
        return res;
    }

    public void pullEmotionDetailsFromServer() {
        Branch bra = Branch.get();
        String url = bra.getEmotionsUrl();
        String auth = bra.getCloudConfigAuth();
        RequestParams params = new RequestParams(url);
        params.addHeader("Cache-Control", "no-store");
        params.setConnectTimeout(20000);
        // getCloudConfigAuth must not return null here; an empty value just leaves the
        // Authorization header off.
        if (!auth.isEmpty())
            params.addHeader("Authorization", auth);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                LogUtil.i(NAME + ": 从服务器下载表情信息-成功");
                EmotionDataProxy.get().setEmotionDetails(s);
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                LogUtil.e(String.format(Locale.getDefault(), "从服务器下载表情信息-出现错误:%s, %s", throwable.getMessage(), throwable.getLocalizedMessage()));
            }

            @Override
            public void onCancelled(CancelledException e) {
                LogUtil.e(NAME + ": 从服务器下载表情信息-出现错误, " + e.getMessage());
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel alike, so details fetched from the server
                // are kept and only a still-missing value is filled from the bundled emoticons
                // resource.
                EmotionDataProxy emoData = EmotionDataProxy.get();
                if (emoData.getEmotionDetails() == null) {
                    String det = CommonUtils.readFileFromRaw(R.raw.emoticons);
                    emoData.setEmotionDetails(det);
                }
            }
        });
    }

    public void pullSettingFromServer() {
        final SettingProxy settingData = SettingProxy.get();
        // setConfig(true) follows each successful import here, so a config already present answers
        // at once without a request.
        if (settingData.hadConfig())
            MyFacade.get().sendAsyncNotification("PullSettingOkay");
        else {
            Branch bra = Branch.get();
            String url = bra.getConfigServerUrl();
            String auth = bra.getCloudConfigAuth();
            RequestParams params = new RequestParams(url);
            params.addHeader("Cache-Control", "no-store");
            params.setConnectTimeout(20000);
            if(!auth.isEmpty())
                params.addHeader("Authorization", auth);
            x.http().get(params, new Callback.CommonCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    LogUtil.i(NAME + ": 从服务器下载配置-成功");
                    if (settingData.inputSettingFromString(s)) {
                        settingData.setPullTime(System.currentTimeMillis());
                        // Marking the config present stops useDefaultSetting in onFinished from
                        // overwriting the downloaded values.
                        settingData.setConfig(true);
                        settingData.print();
                        LogUtil.i(NAME + ": 导入服务器配置-成功");
                    } else {
                        LogUtil.e(NAME + ": 导入服务器配置-失败");
                    }
                }

                @Override
                public void onError(Throwable throwable, boolean b) {
                    LogUtil.e(String.format(Locale.getDefault(),"下载配置出现错误:%s, %s", throwable.getMessage(), throwable.getLocalizedMessage()));
                }

                @Override
                public void onCancelled(CancelledException e) {
                    LogUtil.e(NAME + ": 从服务器下载配置出现错误, " + e.getMessage());
                }

                @Override
                public void onFinished() {
                    // Decides the outcome after every request: a successful import has already set
                    // the config flag, so this yields Okay. Otherwise the raw file is tried,
                    // giving Okay if it imports and Fail if it does not.
                    MyFacade.get().sendAsyncNotification(useDefaultSetting() ? "PullSettingOkay" : "PullSettingFail");
                }
            });
        }
    }

    /**
     * Returns false only when no config is present and importing the raw resource fails; a present
     * config, or a raw import that succeeds and sets the flag, returns true.
     */
    private boolean useDefaultSetting() {
        boolean code = true;
        SettingProxy settingData = SettingProxy.get();
        if (!settingData.hadConfig()) {
            String content = readFileFromRaw(_resourceID);
            if (!settingData.inputSettingFromString(content))
                code = false;
            else
                settingData.setConfig(true);
        }
        return code;
    }

    protected int _resourceID;
}
