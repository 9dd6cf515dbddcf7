/*
 * A PureMVC mediator that uploads a local image as a multipart POST to one of the image servers
 * configured in SettingProxy, sending the player's uid and token. upload picks a random starting
 * server and moves round-robin through the servers for at most three attempts. It blocks the
 * caller by polling a finish flag every 500 ms. It returns the JSON "image_path" from the server,
 * or "" when nothing succeeded.
 */
package com.welrorel.host.model.picture;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.model.player.PlayerProxy;
import com.melnedor.ThreadHelper;

import java.io.File;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.Callback;
import org.xutils.common.util.LogUtil;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class ImageUploader extends Mediator {
    public static final String NAME = "ImageUploader";

    public static void register() {
        if (!MyFacade.get().hasMediator(NAME))
            MyFacade.get().registerMediator(new ImageUploader());
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Does not register, so register() has to be called first.
     */
    public static ImageUploader get() {
        return (ImageUploader) MyFacade.get().retrieveMediator(NAME);
    }

    public ImageUploader() {
        super(NAME, null);
    }

    @Override
    public void handleNotification(INotification notification) {

    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
        };
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    private String concatUrl(String a, String b) {
        boolean bA = a.endsWith("/");
        boolean bB = b.startsWith("/");
        if (bA && bB) {
            return a + b.substring(1);
        }
        if ((!bA) && (!bB)) {
            return a + "/" + b;
        }
        return a + b;
    }

    /**
     * 上传图片到图片服务器
     *
     * @param localPath:  本地图片路径
     * @param serverPath: 图片服务器对应路径
     * @return 服务器相对路径
     */
    public String upload(String localPath, String serverPath) {
        // Returns "" at once when no image server is configured or the player has an empty uid or
        // token.
        int imgServerCount = SettingProxy.get().getImageServerCount();
        if (imgServerCount == 0) {
            return "";
        }
        PlayerProxy _player = PlayerProxy.get();
        if (_player.getUID().isEmpty() || _player.getToken().isEmpty()) {
            LogUtil.e("没有登录服务器.");
            return "";
        }
        // One-element arrays let the anonymous callback write values that the waiting loop reads.
        final String[] result = new String[]{""};
        Random r = new Random();
        // A random start spreads load across the servers. With 3 servers and a start of 2, the
        // indexes tried are 2, 0 and 1.
        int beginIndex = r.nextInt(imgServerCount);
        int tryCount = 3;
        while (result[0].isEmpty()) {
            // Counted before the URL check, so a server with an empty URL still uses up one of the
            // three attempts.
            if (tryCount-- <= 0) {
                break;
            }
            File imgFile = new File(localPath);
            int index = beginIndex % imgServerCount;
            SettingProxy settingProxy = SettingProxy.get();
            String imgServerUrl = settingProxy.getImageServerUrl(index);
            beginIndex++;
            if (imgServerUrl.isEmpty()) {
                LogUtil.e("the url is empty.");
                continue;
            }
            imgServerUrl = concatUrl(imgServerUrl, serverPath);
            RequestParams requestParams = new RequestParams(imgServerUrl);
            requestParams.addHeader("Connection", "keep-alive");
            requestParams.addBodyParameter("uid", _player.getUID());
            requestParams.addBodyParameter("token", _player.getToken());
            requestParams.addBodyParameter("image", imgFile);
            LogUtil.d(String.format("%s \nupload %s() to %s", _player.getUID(), localPath, imgServerUrl));
            final boolean[] finish = new boolean[]{false};
            x.http().post(requestParams, new Callback.ProgressCallback<String>() {
                @Override
                public void onWaiting() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onLoading(long total, long current, boolean isDownloading) {
                    LogUtil.d(String.format("%d, %d, download:%b", total, current, isDownloading));
                }

                @Override
                public void onSuccess(String resultString) {
                    LogUtil.d("上传成功, " + resultString);
                    try {
                        JSONObject obj = new JSONObject(resultString);
                        // Success requires "image_path" in the response. A parse error or a
                        // missing key leaves "" so that the next server is tried.
                        result[0] = obj.getString("image_path");
                    } catch (JSONException exception) {
                        LogUtil.e(exception.getMessage());
                        result[0] = "";
                    }

                }

                @Override
                public void onError(Throwable ex, boolean isOnCallback) {
                    // Errors and cancellations leave result empty, so the outer loop moves on to
                    // the next server.
                    result[0] = "";
                }

                @Override
                public void onCancelled(Callback.CancelledException cex) {
                    result[0] = "";
                }

                @Override
                public void onFinished() {
                    LogUtil.d("上传结束");
                    // The only place that releases the wait loop below.
                    finish[0] = true;
                }
            });
            // After the wait, the while condition on result decides whether another server is
            // tried.
            while (!finish[0]) {
                ThreadHelper.sleep(500);
            }
        }
        return result[0];
    }

}
