/*
 * Keeps the local event store in step with the server's paged event lists and fetches the images
 * and place names that go with each event. As a PureMVC mediator it reacts to four download
 * notifications: a first-page refresh on its own thread, paging for newer or older events, and
 * paging for the player's liked events. Every fetched activity passes through saveSQL, which
 * writes the entity, sets its local image paths and queues a Decoder on the single decode thread.
 * After each pass a Downloader thread fetches missing images and the UI is notified. The passes
 * share the checkpoint and counter fields and lock this instance.
 */
package com.welrorel.event.controller;

import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.EventEntity;
import com.welrorel.event.model.EventProxy;
import com.welrorel.host.model.AddressDecoder;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetMyLikedRequest;
import com.welrorel.thrift.requests.DateGetPublishRequest;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class EventController extends Mediator implements Runnable {

    public static final String NAME = "EventController";
    /**
     * Paging cursor shared by every pass and written from the request callbacks. Each pass resets
     * it to -1 before its first request, and a value of zero stops the paging loops in
     * doDownloadFav.
     */
    private long checkpoint = -1;
    /**
     * Number of fetched events that come before the newest cached one in the downloadNew pass; -1
     * only until the first such pass.
     */
    private int newCount = -1;
    /**
     * Loop flag for downloadNew. It is set once the newest cached event is met, the server returns
     * checkpoint zero, or a request fails.
     */
    private boolean newFinished = false;
    /**
     * Number of older events found by the downloadOld pass. Its sign is sent with
     * UiFetchOldComplete.
     */
    private int oldCount = -1;
    /**
     * Created in onRegister from the decode thread's looper. saveSQL posts to it, so saving needs
     * the mediator to be registered first.
     */
    private Handler decodeHandler;
    private HandlerThread decodeThread;

    public EventController() {
        super(EventController.NAME, null);
        // The thread is only created here. It is started in startDecoder once the facade registers
        // this mediator.
        decodeThread = new HandlerThread("decodeThread");
    }

    /**
     * Registers one instance under NAME. The hasMediator check makes repeated calls do nothing.
     */
    public static void register() {
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new EventController());
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Registers first if needed, so callers always get the instance held by the facade.
     */
    public static EventController get() {
        register();
        return (EventController) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "DownloadEvents":
                (new Thread(this)).start();
                break;
            case "DownloadNewEvents":
                downloadNewEvents();
                break;
            case "DownloadOldEvents":
                downloadOldEvents();
                break;
            case "DownloadMyFavoriteEvents":
                downloadFavEvents();
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "DownloadEvents",
                "DownloadNewEvents",
                "DownloadOldEvents",
                "DownloadMyFavoriteEvents"
        };
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
        // The decode thread must be running before any saveSQL call posts a Decoder.
        startDecoder();
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    /**
     * Initial refresh. It shows up to 10 cached rows, fetches only the first server page, and
     * drops cached events missing from that page. It then reloads the view, starts image downloads
     * and registers EventCleaner.
     */
    @Override
    public synchronized void run() {
        LogUtil.w("Main Queue");
        EventProxy.get().readDataFromSQL(10);
        int size = EventProxy.get().getAll().size();
        // The UI is notified early only if cached rows exist, so stored events show before the
        // network reply.
        if (size > 0) {
            MyFacade.get().sendUINotification("UiEventChanged");
        }

        final PlayerProxy player = PlayerProxy.get();
        // Holds every cached event by id. Ids seen in the reply are removed from it, and whatever
        // is left is deleted afterwards as no longer listed.
        final HashMap<String, EventEntity> tempMap = EventProxy.get().buildCacheMap();
        final Gender gender = Gender.findByValue(player.getGender());
        final double lng = player.getLongitude();
        final double lat = player.getLatitude();
        final String uid = player.getUID();

        checkpoint = -1;

        DateGetPublishRequest request;
        request = new DateGetPublishRequest(gender, lng, lat, checkpoint, uid, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                // The reply values are unboxed with casts, so the server result must hold Long
                // values under CHECK_POINT and NOW and a list under LIST.
                long cp = (long) results.get("CHECK_POINT");
                long now = (long) results.get("NOW");
                EventBuilder.get().refreshTimeDiff(now);
                List<Activity> list = (List<Activity>) results.get("LIST");
                checkpoint = cp;

                // sn counts activities, including ones saveSQL skips. At the third one, for
                // example, 10 rows are reloaded and the UI is told once, so the list appears
                // before the whole page is saved.
                int sn = 0;
                for (Activity activity : list) {
                    tempMap.remove(activity.getAid());
                    saveSQL(activity, cp, now, false);
                    sn++;
                    if (sn == 3) {
                        EventProxy.get().readDataFromSQL(10);
                        MyFacade.get().sendUINotification("UiEventChanged");
                    }
                }
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("获取服务器约会列表...失败, " + code);
                ThreadHelper.sleep(1000);
                // Clearing tempMap on failure means removeInvalid deletes nothing when the server
                // could not be reached.
                checkpoint = 0;
                tempMap.clear();
            }
        });
        // Runs the request on this thread, so the callback has finished before removeInvalid uses
        // tempMap.
        request.run();

        // 移除无效的
        removeInvalid(tempMap);

        EventProxy.get().readDataFromSQL(10);
        MyFacade.get().sendUINotification("UiEventChanged");
        List<EventEntity> all = EventProxy.get().getAll();
        // Two image jobs per event, photo first and then cover; see buildDownloadParam.
        List<Bundle> args = buildDownloadParam(all);
        new Downloader(args, "UiEventChanged");

        LogUtil.w("Main Queue End -约会数: " + all.size());
        EventCleaner.register();
    }

    /**
     * Loads the liked events, tells the UI, then downloads their photos and covers and tells the
     * UI again for each image that arrives.
     */
    private Runnable downloadFav = new Runnable() {
        @Override
        public void run() {
            doDownloadFav();

            MyFacade.get().sendUINotification("UiUpdateMyFavoriteEvent");
            List<EventEntity> all = EventProxy.get().getFavorites();
            List<Bundle> args = buildDownloadParam(all);

            new Downloader(args, "UiUpdateMyFavoriteEvent");

            LogUtil.w("我感兴趣de约会总数: " + all.size());
        }
    };

    /**
     * An exception here is only logged, and decodeHandler is left unassigned.
     */
    private void startDecoder() {
        try {
            decodeThread.start();
            decodeHandler = new Handler(decodeThread.getLooper());
        } catch (Exception e) {
            LogUtil.e("startDecoder Fail:" + e.getMessage());
        }
    }

    /**
     * Deletes from the store each entity still left in the map, which are the cached events the
     * reply did not list.
     */
    private void removeInvalid(HashMap<String, EventEntity> map) {
        for (Map.Entry<String, EventEntity> entry : map.entrySet()) {
            EventEntity entity = entry.getValue();
            EventProxy.get().remove(entity);
        }
    }

    /**
     * Saves every page of liked events with the fav flag set, starting from checkpoint -1 and
     * passing each returned checkpoint to the next request.
     */
    private void doDownloadFav() {
        LogUtil.w("downloadFav Queue");
        PlayerProxy player = PlayerProxy.get();
        DateGetMyLikedRequest request;
        checkpoint = -1;

        // Paging continues until the server returns checkpoint zero. On failure the checkpoint
        // is set to zero after a one second pause, which ends the paging.
        while (checkpoint != 0) {
            request = new DateGetMyLikedRequest(player.getUID(), player.getToken(), checkpoint, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {
                    long cp = (long) results.get("CHECK_POINT");
                    long now = (long) results.get("NOW");
                    List<Activity> list = (List<Activity>) results.get("LIST");
                    checkpoint = cp; // 迭代用
                    for (Activity activity : list) {
                        saveSQL(activity, cp, now, true);
                    }
                }

                @Override
                public void onFailure(ReturnCode code) {
                    LogUtil.e("获取服务器约会列表...失败, " + code);
                    ThreadHelper.sleep(1000);
                    checkpoint = 0;
                }
            });
            request.run();
        }
    }

    /**
     * Fetches pages of newer events until it reaches the newest cached one. If the cache held A, B
     * and the reply lists X, Y, A, C, then newCount becomes 2 and the loop stops after that page.
     * C is still saved because the loop finishes the page.
     */
    private Runnable downloadNew = new Runnable() {
        @Override
        public void run() {
            LogUtil.w("downloadNew Queue");
            final PlayerProxy player = PlayerProxy.get();
            final HashMap<String, EventEntity> tempMap = EventProxy.get().buildCacheMap();
            final Gender gender = Gender.findByValue(player.getGender());
            final double lng = player.getLongitude();
            final double lat = player.getLatitude();
            final String uid = player.getUID();
            // May be null when nothing is cached; then only checkpoint zero or a failure ends the
            // loop.
            final EventEntity firstEntity = EventProxy.get().getFirst();

            newCount = 0;
            newFinished = false;
            checkpoint = -1;

            DateGetPublishRequest request;

            while (!newFinished) {
                request = new DateGetPublishRequest(gender, lng, lat, checkpoint, uid, new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        long cp = (long) results.get("CHECK_POINT");
                        long now = (long) results.get("NOW");
                        EventBuilder.get().refreshTimeDiff(now);
                        List<Activity> list = (List<Activity>) results.get("LIST");
                        checkpoint = cp; // 迭代用
                        for (Activity activity : list) {
                            tempMap.remove(activity.getAid());
                            // After the match, newFinished stays true, so later activities on the
                            // same page are saved but not counted.
                            if (firstEntity != null && firstEntity.getDateID().equals(activity.getAid())) {
                                newFinished = true;
                            }
                            if (!newFinished) {
                                newCount++;
                            }
                            saveSQL(activity, cp, now, false);
                        }
                        // Checks the field, which was just set to cp, so a last page ends the loop
                        // even without a match.
                        if (checkpoint == 0) {
                            newFinished = true;
                        }
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("获取服务器约会列表...失败, " + code);
                        ThreadHelper.sleep(1000);
                        newFinished = true;
                        // As in run, a failed fetch keeps every cached event by leaving nothing in
                        // tempMap for removeInvalid.
                        tempMap.clear();
                        MyFacade.get().sendUINotification("UiRefreshNewlyFail");
                    }
                });
                request.run();
            }

            // 移除无效的
            removeInvalid(tempMap);

            // all is read before the reload, so the image jobs cover only the events that were
            // listed before this pass.
            List<EventEntity> all = EventProxy.get().getAll();
            // Widens the view to hold the new events. With 10 listed and newCount 3, it reads 13
            // rows.
            int count = newCount + all.size();
            EventProxy.get().readDataFromSQL(count);
            MyFacade.get().sendUINotification("UiEventChanged");
            MyFacade.get().sendUINotification("UiRefreshNewlyComplete");
            List<Bundle> args = buildDownloadParam(all);
            new Downloader(args, "UiEventChanged");

            LogUtil.w("约会总数: " + count);
            EventCleaner.register();
        }
    };

    /**
     * Loads one more page of older events after a two-second pause. It uses rows already stored
     * locally if there are any, and otherwise makes one server request from the latest event's
     * stored checkpoint.
     */
    private Runnable downloadOld = new Runnable() {
        @Override
        public void run() {
            LogUtil.w("downloadOld Queue");

            ThreadHelper.sleep(2000);

            final PlayerProxy player = PlayerProxy.get();
            final Gender gender = Gender.findByValue(player.getGender());
            final double lng = player.getLongitude();
            final double lat = player.getLatitude();
            final String uid = player.getUID();
            // lastOne is used without a null check below, so this pass assumes at least one event
            // is stored.
            EventEntity lastOne = EventProxy.get().getLatestEvent();
            DateGetPublishRequest request;
            List<EventEntity> oldEntities;
            oldCount = 0;
            // If the store already holds rows older than lastOne's server time, their count is
            // used and no request is made.
            oldEntities = EventProxy.get().readOldDataFromSQL(lastOne.getServerTime());
            if (oldEntities.isEmpty()) {
                LogUtil.d("lastOne:" + lastOne.getDateID());
                checkpoint = lastOne.getCheckpoint();
                request = new DateGetPublishRequest(gender, lng, lat, checkpoint, uid, new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        long cp = (long) results.get("CHECK_POINT");
                        long now = (long) results.get("NOW");
                        EventBuilder.get().refreshTimeDiff(now);
                        List<Activity> list = (List<Activity>) results.get("LIST");
                        checkpoint = cp;
                        LogUtil.d("size:" + list.size() + ", cp:" + cp);
                        for (Activity activity : list) {
                            boolean success = saveSQL(activity, cp, now, false);
                            if (success) {
                                // Only activities that saveSQL stored add to oldCount; pulled and
                                // deleted ones do not.
                                oldCount++;
                            }
                        }
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("获取服务器约会列表...失败, " + code);
                    }
                });
                request.run();
            } else {
                oldCount = oldEntities.size();
            }

            List<EventEntity> all = EventProxy.get().getAll();
            int count = oldCount + all.size();
            EventProxy.get().readDataFromSQL(count);
            MyFacade.get().sendUINotification("UiEventChanged");
            // The boolean tells the UI whether any older event was found.
            MyFacade.get().sendUINotification("UiFetchOldComplete", 0 < oldCount);
            List<Bundle> args = buildDownloadParam(all);
            new Downloader(args, "UiEventChanged");

            LogUtil.w("约会总数: " + count);
            EventCleaner.register();
        }
    };

    /**
     * These three wrappers take this instance's lock, so a pass started by a notification waits
     * for any running pass.
     */
    private synchronized void downloadNewEvents() {
        downloadNew.run();
    }

    private synchronized void downloadOldEvents() {
        downloadOld.run();
    }

    private synchronized void downloadFavEvents() {
        downloadFav.run();
    }

    /**
     * Gives the cover cache file for a URL, named by the MD5 of the URL string plus .jpg, so the
     * same URL always maps to the same file.
     */
    public File makeFile(String cover) {
        final String coverMd5 = Encrypt.md5(cover);
        final File file = new File(ImageDirectory.COVER_POOL_DIR, coverMd5 + ".jpg");
        return file;
    }

    /**
     * Stores one activity and returns true. It returns false and writes nothing for PULLED,
     * SILENTLY_PULLED and DELETED activities. An existing entity with the same id is updated in
     * place, so fetching an event twice never duplicates it.
     */
    private boolean saveSQL(Activity activity, long checkpoint, long now, boolean fav) {
        switch (activity.getState()) {
            case PULLED:
            case SILENTLY_PULLED:
            case DELETED:
                return false;
            default:
                break;
        }
        final EventProxy eventProxy = EventProxy.get();
        EventEntity entity = eventProxy.findEntity(activity.getAid());
        if (entity == null) {
            entity = eventProxy.buildEventEntity(activity, fav, now, checkpoint);
        } else {
            eventProxy.updateEntity(entity, activity, fav, now, checkpoint);
        }

        final String url = entity.getCoverURL();
        final File coverPath = makeFile(url);
        entity.setCoverPath(coverPath.getAbsolutePath());

        // The photo thumbnail lives in a folder named by the MD5 of the photo URL. The folder is
        // created now so the Downloader can write into it later.
        final String md5 = Encrypt.md5(entity.getPhotoURL());
        final File dir = new File(ImageDirectory.EVENT_DIR, md5);
        final File avatarPath = new File(dir, "avatar_thumb.jpg");
        entity.setPhotoThumbPath(avatarPath.getAbsolutePath());
        dir.mkdirs();

        eventProxy.saveEntity(entity);
        // Address lookup runs later on the decode thread, after the entity has been saved.
        decodeHandler.post(new Decoder(entity));

        return true;
    }

    /**
     * Looks up country, province and city for one entity's coordinates and saves them. All
     * Decoders run one by one on the decode thread.
     */
    public class Decoder implements Runnable {

        private EventEntity entity;
        private ConditionVariable cv = new ConditionVariable();
        private int count = 0;

        public Decoder(EventEntity entity) {
            this.entity = entity;
        }

        @Override
        public void run() {

            // A value of 1 marks an entity that has already been decoded, so it is never looked up
            // again.
            if (entity.getDecode() == 1) {
                LogUtil.w("已经解码完成..");
                return;
            }

            double lat = entity.getLatitude();
            double lng = entity.getLongitude();

            // Closed before the lookup so the block below waits for this entity's callback.
            cv.close();

            AddressDecoder.get().decodeAddress(lng, lat, new AddressDecoder.OnGetGeoResult() {
                @Override
                public void onSuccessResult(String country, String province, String city) {
                    LogUtil.i(String.format(Locale.getDefault(), "活动: %s at %s, %s", entity.getTitle(), province, city));
                    entity.setProvince(province);
                    entity.setCountry(country);
                    entity.setCity(city);
                    entity.setDecode(1);
                    EventProxy.get().saveEntity(entity);
                    // The post-increment tests the old value. The view reload happens only once a
                    // single Decoder has counted more than five successes, and then the count
                    // starts again at zero.
                    if (count++ > 5) {
                        count = 0;
                        EventProxy.get().readDataFromSQL(EventProxy.get().getAll().size());
                        MyFacade.get().sendUINotification("UiEventChanged");
                    }
                    cv.open();
                }

                @Override
                public void onFailure() {
                    LogUtil.e("地理位置解码失败");
                }
            });

            // Waits for the success callback for up to ten seconds. onFailure does not open the
            // variable, so a failed lookup holds the decode thread the full ten seconds.
            cv.block(10 * 1000);
        }
    }

    /**
     * Downloads each missing image in its list on its own thread and sends the refresh command
     * after each download that succeeds. Each instance keeps its own downloading and downloaded
     * lists.
     */
    public class Downloader implements Runnable {

        public static final String DOMAIN = "DOMAIN";
        public static final String PATH = "PATH";
        private String command;
        private List<Bundle> list;
        private final ArrayList<String> downloaded = new ArrayList<>();
        private final ArrayList<String> downloading = new ArrayList<>();

        /**
         * Starts its thread at once, so creating the object is enough to begin downloading.
         */
        public Downloader(List<Bundle> list, String refreshCmd) {
            this.list = list;
            this.command = refreshCmd;
            (new Thread(this)).start();
        }

        @Override
        public void run() {
            for (Bundle map : list) {
                String cover = map.getString(DOMAIN);
                String path = map.getString(PATH);
                // Jobs with no local path are skipped without the one-second pause.
                if (path != null) {
                    File file = new File(path);
                    if (!file.exists()) {
                        if (!isDownloading(cover)) {
                            addDownloading(cover);
                            // The image URL is the configured base, then the photo or cover value,
                            // then /small.jpg.
                            String url = SettingProxy.get().getImageUrlBase() + cover + "/small.jpg";
                            if (ImageDownloader.get().download(url, file)) {
                                addDownloaded(cover);
                                MyFacade.get().sendUINotification(command);
                            }
                            // Taken off the downloading list whether the download worked or not.
                            removeFromDownloading(cover);
                        }
                    } else {
                        addDownloaded(cover);
                    }
                    // Paces requests at one per second for every job with a path, including files
                    // that already exist.
                    ThreadHelper.sleep(1000);
                }
            }
        }

        public void addDownloading(String cover) {
            synchronized (downloading) {
                downloading.add(cover);
            }
        }

        public void removeFromDownloading(String cover) {
            synchronized (downloading) {
                downloading.remove(cover);
            }
        }

        public boolean isDownloading(String cover) {
            synchronized (downloading) {
                for (String item : downloading) {
                    if (item.equals(cover)) {
                        return true;
                    }
                }
                return false;
            }
        }

        /**
         * Adds the cover at most once; repeated covers are ignored.
         */
        public void addDownloaded(String cover) {
            synchronized (downloaded) {
                for (String i : downloaded) {
                    if (cover.equals(i)) {
                        return;
                    }
                }
                downloaded.add(cover);
            }
        }
    } // Downloader

    /**
     * Turns each event into two jobs, photo and then cover, each holding the remote value under
     * DOMAIN and the local file under PATH. Three events give six bundles.
     */
    private List<Bundle> buildDownloadParam(List<EventEntity> list) {
        List<Bundle> ret = new ArrayList<>();
        for (EventEntity item : list) {
            Bundle photo = new Bundle();
            photo.putString(Downloader.DOMAIN, item.getPhotoURL());
            photo.putString(Downloader.PATH, item.getPhotoThumbPath());
            ret.add(photo);

            Bundle bundle = new Bundle();
            bundle.putString(Downloader.DOMAIN, item.getCoverURL());
            bundle.putString(Downloader.PATH, item.getCoverPath());
            ret.add(bundle);
        }
        return ret;
    }
}
