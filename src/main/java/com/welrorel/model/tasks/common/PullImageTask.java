/*
 * Downloads one image to a local path unless that file already exists. On success it posts the
 * notification name the caller chose; on a failed download it hands the task back through
 * tryAgain. Each path through run() calls appEngine.onStop(this).
 */
package com.welrorel.model.tasks.common;

import com.welrorel.channel.ChannelTask;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.model.picture.ImageDownloader;

import java.io.File;
import java.util.Locale;

import org.xutils.common.util.LogUtil;

public class PullImageTask extends ChannelTask {
    private String domain;
    private String name;
    private String storePath;
    private String command;

    public PullImageTask(String name, String domain1, String store, String command) {
        this.name = name;
        this.domain = domain1;
        this.storePath = store;
        this.command = command;
    }

    @Override
    public boolean once() {
        return false;
    }

    @Override
    public void run() {
        try {
            File destFile = new File(storePath);
            if(destFile.exists()){
                LogUtil.v(String.format(Locale.getDefault(), "%s 已经下载!", name));
                appEngine.onStop(this);
            } else {
                // A null domain throws here instead and is handled by the catch below.
                if(this.domain.isEmpty()){
                    LogUtil.w("domain 参数是空值!!");
                    appEngine.onStop(this);
                    return;
                }
                LogUtil.d("下载开始: " + name + " " + domain);
                // The base is joined directly to the domain: a domain of "a1" gives base +
                // "a1/small.jpg", so any separator must come from the base.
                String url = SettingProxy.get().getImageUrlBase() + domain + "/small.jpg";
                if(ImageDownloader.get().download(url, new File(storePath), 15000)){
                    LogUtil.i("下载完成: " + name + " " + storePath);
                    MyFacade.get().sendUINotification(command);
                    appEngine.onStop(this);
                } else {
                    // onStop is called before this same instance is passed to tryAgain.
                    appEngine.onStop(this);
                    appEngine.tryAgain(this);
                }
            }
        } catch (Exception e) {
            // An exception here is printed and the engine is told this task ended.
            e.printStackTrace();
            appEngine.onStop(this);
        }
    }

    @Override
    public String getKey() {
        // The key is the domain alone, so poster and photo tasks with the same domain share a key
        // even when their store paths differ.
        return this.domain;
    }

    @Override
    public String toString() {
        return domain;
    }
}
