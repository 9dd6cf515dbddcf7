/*
 * Manages the preset topic covers used for random events. On registration it registers
 * RandomEventAccessor and starts a thread that writes a default cover, fetches the topic list from
 * the server with retries, stores it, and downloads every missing cover into the cover pool. The
 * public random methods build Bundles of topic or cover data for the UI and start a Downloader
 * thread for the images not yet on disk. The downloading list keeps two threads from fetching the
 * same cover at once, and the downloaded list records covers present on disk for randomCover; each
 * list is guarded by its own monitor.
 */
package com.welrorel.event.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.RandomEventEntity;
import com.welrorel.host.R;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.PresetActivity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.TargetGender;
import com.welrorel.thrift.requests.TopicsGetRequest;
import com.melnedor.FileHelper;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 随机事件控制器
 */
public class RandomEventController extends Mediator implements Runnable
{
    /**
     * Downloads the covers named in a list of Bundles on its own thread, sending
     * UiRefreshRandomCover after each successful download so the UI can swap in the image.
     */
    private class Downloader implements Runnable
    {
        private List<Bundle> _list;
        public Downloader(List<Bundle> list)
        {
            _list = list;
        }

        @Override
        public void run()
        {
            for (Bundle bundle : _list)
            {
                String cover = bundle.getString("url");
                String path = bundle.getString("path");
                // Bundles without a "path" entry are skipped.
                if (path == null) { continue; }
                File file = new File(path);
                if (!file.exists()) // 文件不存在
                {
                    // A cover another thread is already fetching is skipped rather than waited
                    // for.
                    if (isDownloading(cover)) { continue; }
                    addDownloading(cover); // 增加入下载列表
                    String host = SettingProxy.get().getImageUrlBase(); // 图片服务器地址
                    String uri = host + cover + "/small.jpg";
                    LogUtil.d("优先下载:" + cover);
                    if (ImageDownloader.get().download(uri, file))
                    {
                        addDownloaded(cover);
                        MyFacade.get().sendUINotification("UiRefreshRandomCover");
                    }
                    // Removed whether or not the download succeeded, so a failed cover can be
                    // tried again by a later call.
                    removeFromDownloading(cover);
                }
                else
                {
                    addDownloaded(cover);
                }
            }
        }
    }

    public static final String NAME = "RandomEventController";

    public static void register()
    {
        if (MyFacade.get().hasMediator(NAME)) { return; }
        MyFacade.get().registerMediator(new RandomEventController());
    }

    public static void remove()
    {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Registers first, so it never returns an unregistered mediator; the first call also starts
     * the background sync.
     */
    public static RandomEventController get()
    {
        register();
        return (RandomEventController)MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * downloaded holds server-relative cover paths whose files exist locally, with no duplicates;
     * downloading holds covers currently being fetched.
     */
    private final ArrayList<String> downloaded = new ArrayList<>();
    private final ArrayList<String> downloading = new ArrayList<>();

    public RandomEventController()
    {
        super(NAME, null);
    }

    @Override
    public String[] listNotificationInterests() { return new String[0]; }

    @Override
    public void handleNotification(INotification notification)
    {
        String notificationName = notification.getName();
        switch (notificationName)
        {

        }
    }

    @Override
    public void onRegister() { LogUtil.d("注册");
        RandomEventAccessor.register();
        // The accessor is registered before the thread starts, because run calls
        // RandomEventAccessor.get().
        new Thread(this).start(); }

    @Override
    public void onRemove() { LogUtil.w("注销"); }

    /**
     * Kept as a field so the request listener can change it and end the retry loop in run.
     */
    private long tryCount;

    @Override
    public void run()
    {
        /** 制作默认封面 **/
        makeDefaultCover();

        /** 更新服务器数据 **/
        tryCount = 3; // 重新尝试3次
        // A success or InvalidParam ends the loop at once. Other failures repeat the request
        // every 5 s, up to 3 attempts in all.
        while (tryCount > 0)
        {
            TopicsGetRequest request = new TopicsGetRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), new RequestBase.OnResultListener()
            {
                @Override
                public void onSuccess(HashMap<String, Object> data)
                {
                    LogUtil.i("从服务器获取主题数据...OK");
                    List<PresetActivity> list = (List<PresetActivity>) data.get("LIST");
                    for (PresetActivity activity : list)
                    {
                        RandomEventAccessor.get().saveEntity(activity);
                    }
                    // Setting the counter to 0 after storing every topic ends the retry loop after
                    // a single success.
                    tryCount = 0;
                }

                @Override
                public void onFailure(ReturnCode code)
                {
                    LogUtil.e("从服务器获取主题数据..." + code);
                    // The 5 s pause comes before the InvalidParam check, so even that failure
                    // waits once before the loop ends.
                    ThreadHelper.sleep(5000); // 休息5秒
                    tryCount--;
                    if (code.equals(ReturnCode.InvalidParam))
                    {
                        tryCount = 0;
                    }
                }
            });
            request.run();
        }
        /** 下载所有封面图片 **/
        List<RandomEventEntity> list = RandomEventAccessor.get().getAll();
        for (RandomEventEntity e : list)
        {
            // Splits the comma-joined string built by RandomEventAccessor back into single
            // server-relative cover paths.
            String[] covers = e.getCovers().split(",");
            for (String cover : covers)
            {
                File file = makeFile(cover);
                if (!file.exists()) // 文件不存在
                {
                    if (isDownloading(cover)) { continue; }
                    addDownloading(cover); // 增加入下载列表
                    String host = SettingProxy.get().getImageUrlBase(); // 图片服务器地址
                    String uri = host + cover + "/small.jpg";
                    // Unlike Downloader, this bulk pass sends no UI notification; it only records
                    // the cover as downloaded.
                    if (ImageDownloader.get().download(uri, file))
                    {
                        addDownloaded(cover);
                    }
                    removeFromDownloading(cover);
                }
                else
                {
                    addDownloaded(cover);
                }
            }
        }
    }

    /**
     * Decodes the bundled default cover and writes it to default.jpg, but only when that file is
     * missing, so it is written once.
     */
    private void makeDefaultCover()
    {
        File file = makeDefaultFile();
        if (!file.exists())
        {
            Bitmap bmp = BitmapFactory.decodeResource(x.app().getResources(), R.mipmap.default_cover_0);
            FileHelper.write(bmp, file);
            LogUtil.i("创建默认封面...OK");
        }
        else
        {
            LogUtil.w("默认封面已经存在");
        }
    }

    private void addDownloading(String cover)
    {
        synchronized (downloading)
        {
            downloading.add(cover);
        }
    }

    private void removeFromDownloading(String cover)
    {
        synchronized (downloading)
        {
            downloading.remove(cover);
        }
    }

    private boolean isDownloading(String cover)
    {
        synchronized (downloading)
        {
            for (String item : downloading)
            {
                if (item.equals(cover))
                {
                    return true;
                }
            }
            return false;
        }
    }

    private void addDownloaded(String cover)
    {
        synchronized (downloaded)
        {
            for (String item : downloaded)
            {
                if (cover.equals(item)) { return; }
            }
            downloaded.add(cover);
        }
    }

    /**
     * The file name is the MD5 of the server-relative cover path, so run, Downloader and the
     * random methods all resolve the same cover to the same pool file.
     */
    public static File makeFile(String cover)
    {
        String fileName = Encrypt.md5(cover);
        File file = new File(ImageDirectory.COVER_POOL_DIR, fileName + ".jpg");
        return file;
    }

    public static File makeDefaultFile()
    {
        File file = new File(ImageDirectory.COVER_POOL_DIR, "default.jpg");
        return file;
    }

    /**
     * Picks one cover uniformly from the entity's comma-separated list.
     */
    private String getRandomCover(RandomEventEntity entity)
    {
        String[] covers = entity.getCovers().split(",");
        Random r = new Random();
        int id = r.nextInt(covers.length);
        return covers[id];
    }

    /**
     * Returns up to event_random_max distinct topics, each with one random cover. Removing each
     * pick from the list prevents repeats; example: with 5 topics and a maximum of 3, indices are
     * drawn from lists of size 5, 4 and 3.
     */
    public List<Bundle> randomEvents()
    {
        List<RandomEventEntity> list = RandomEventAccessor.get().getAll(); // 取所有事件
        List<Bundle> ret = new ArrayList<>();
        if (list.isEmpty()) { return ret; }
        Random r = new Random();
        int expectedAmount = x.app().getResources().getInteger(R.integer.event_random_max);
        int realAmount = expectedAmount < list.size() ? expectedAmount : list.size();
        for(int i = 0; i < realAmount; ++i) // 随机事件
        {
            int index = r.nextInt(list.size());
            RandomEventEntity e = list.get(index);
            int sexualLogic = e.getSexual();
            int sexual;

            // HOMOSEXUAL resolves to the player's own gender, HETEROSEXUAL to the opposite one
            // (any non-male player gets MALE), and any other value is passed through unchanged.
            if (sexualLogic == TargetGender.HOMOSEXUAL.getValue()) { sexual = PlayerProxy.get().getGender(); } // 同性
            else if (sexualLogic == TargetGender.HETEROSEXUAL.getValue()) // 异性
            {
                if (PlayerProxy.get().getGender() == Gender.MALE.getValue()) { sexual = Gender.FEMALE.getValue(); }
                else { sexual = Gender.MALE.getValue(); }
            }
            else { sexual = sexualLogic; }

            String cover = getRandomCover(e); // 获得路径
            File file = makeFile(cover);
            Bundle bundle = new Bundle();
            bundle.putString("url", cover); // 这里放入的不是路径, 而是在服务器上相对路径
            bundle.putString("topic", e.getTitle());
            bundle.putString("desc", e.getDescription());
            bundle.putString("place", e.getPlace());
            bundle.putInt("sexual", sexual);
            bundle.putInt("duration", e.getDuration());
            bundle.putString("path", file.getAbsolutePath());
            if (e.getRecommendedHours() != null && !e.getRecommendedHours().isEmpty())
            {
                bundle.putString("recommended_hours", e.getRecommendedHours());
            }

            ret.add(bundle);
            // 从列表中删除该主题
            list.remove(index);
        }

        // Started before returning, so the file at "path" may not exist yet; the UI learns of each
        // arrival through UiRefreshRandomCover.
        new Thread(new Downloader(ret)).start(); // 下载随机封面图片

        return ret;
    }

    /**
     * Returns at most 10 covers, one from each of up to 10 distinct topics, and stops early when
     * the topics run out; with no topics it returns an empty list.
     */
    public List<Bundle> randomCovers()
    {
        List<RandomEventEntity> list = RandomEventAccessor.get().getAll();
        List<Bundle> ret = new ArrayList<>();
        Random r = new Random();
        for (int i = 0; i< 10 && !list.isEmpty(); ++i) // 随机最多10个
        {
            int index = r.nextInt(list.size());

            RandomEventEntity e = list.get(index);
            String cover = getRandomCover(e); // 获得路径
            File file = makeFile(cover);
            Bundle bundle = new Bundle();
            bundle.putString("url", cover); // 这里放入的不是路径, 而是在服务器上相对路径
            bundle.putString("path", file.getAbsolutePath());

            ret.add(bundle);

            list.remove(index); // 删除该主题
        }

        new Thread(new Downloader(ret)).start();

        return ret;
    }

    /**
     * Draws only from covers already recorded as on disk; when none are, it returns the default
     * cover file with an empty "url".
     */
    public Bundle randomCover()
    {
        Bundle bundle;
        if (downloaded.size() > 0)
        {
            Random r = new Random();
            int count = downloaded.size();
            int index = r.nextInt(count);
            String cover = downloaded.get(index);
            File file = makeFile(cover);
            LogUtil.w(String.format("随机封面: {%s, %s}", cover, file.getAbsolutePath()));

            bundle = new Bundle();
            bundle.putString("url", cover);
            bundle.putString("path", file.getAbsolutePath());
        }
        else
        {
            File file = makeDefaultFile();
            bundle = new Bundle();
            bundle.putString("url", "");
            bundle.putString("path", file.getAbsolutePath());
        }
        return bundle;
    }
}
