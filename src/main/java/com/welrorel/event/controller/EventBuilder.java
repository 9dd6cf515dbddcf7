/*
 * Holds the draft of a new event (cover, text, place, gender, rose count, day offset and hour),
 * filled in by its setters, and publishes it with create(). create() runs on its own thread: it
 * uploads the cover if no domain is set, makes sure a local thumbnail exists, creates the event on
 * the server, then stores the entity, pulls fresh events, clears expecting users and notifies the
 * UI. Any failed step sends UiPublishEventFail instead. It also keeps the server-to-local clock
 * offset used to compute an event's remaining seconds.
 */
package com.welrorel.event.controller;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.model.EventTimeController;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.model.PlayerGPS;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.picture.ImageUploader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.model.tasks.event.PullNewEventTask;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateCreateRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 约会进度控制器
 */

public class EventBuilder extends Mediator {

    public static final String NAME = "EventBuilder";

    /*
     * 时间差: 服务器时间/1000 - 本地系统时间(毫秒)
     */
    private long timeDiff = 0;
    /**
     * Server-side cover path; while it is empty, create() must upload the source image first.
     */
    private String posterDomain = "";
    private String _sourcePath = "";
    private String _thumbnailPath = "";
    private String _title = "";
    private String _description = "";
    private String _place = "";     // 约会地点
    private String _defaultPlace = "";  // 初始地点, 用于判断用户是否修改约会点
    private String _placeDetail = "";
    private int _rose = 0;
    private Gender _sexual = Gender.UNSET;
    /**
     * Initial day and hour, which isChanged() compares with the chosen offset and hour.
     */
    private int _defaultDay;
    private int _defaultHour;
    private int _dayOffset; // 天数偏移
    private int _hourAbs; // 绝对小时
    /**
     * Set only by a successful createEventOnServer(), in milliseconds, and read by
     * generateEntity() right after.
     */
    private long _serverTime;   // 约会创建时的服务器时间
    private double _latitude;   // 约会点的纬度
    private double _longitude;  //约会点的经度

    public static void register() {
        MyFacade.get().registerMediator(new EventBuilder());
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static EventBuilder get() {
        return (EventBuilder) MyFacade.get().retrieveMediator(NAME);
    }

    public EventBuilder() {
        super(NAME, null);
    }

    @Override
    public String[] listNotificationInterests() {
        String[] intests = {
                "FetchGPSOkay",
        };
        return intests;
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "FetchGPSOkay":
                break;
            default:
                break;
        }
    }

    @Override
    public void onRegister() {
        super.onRegister();
        ImageUploader.register();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    /**
     * Clears the draft fields; the default day and hour, the place detail and timeDiff keep their
     * values.
     */
    public void reset() {
        posterDomain = "";
        _sourcePath = "";
        _thumbnailPath = "";
        _title = "";
        _description = "";
        _place = "";
        _sexual = Gender.UNSET;
        _serverTime = 0;
        _hourAbs = 0;
        _dayOffset = 0;
        _defaultPlace = "";
        _latitude = 0;
        _longitude = 0;
        _rose = 0;

    }

    /**
     * A non-empty domain lets create() skip the upload; the thumb path is where create() looks for
     * the small cover, or downloads it when the file is absent.
     */
    public void setCover(final String domain, final String src, final String thumb) {
        _sourcePath = src;
        _thumbnailPath = thumb;
        posterDomain = domain;
    }

    // 同步本地时间与服务器时间的时差
    public void refreshTimeDiff(long serverTime) {
        // serverTime is divided by 1000 while local time stays in ms, as the field comment states;
        // getEventRemindTime() later divides the result by 1000 again.
        timeDiff = serverTime / 1000 - System.currentTimeMillis();
    }

    // 约会剩余时间
    public int getEventRemindTime(final GhostEventEntity ghostEventEntity) {
        // Remaining seconds = duration - (local now in s - server creation time in s) -
        // timeDiff/1000; e.g. a duration of 3600, created 600 s ago with timeDiff 0, gives 3000.
        // The result goes negative once the event has passed.
        int remindTime = (int) (ghostEventEntity.getDuration() - System.currentTimeMillis() / 1000 + ghostEventEntity.getServerTime() / 1000 - timeDiff / 1000);
        return remindTime;
    }

    /**
     * Same formula as the GhostEventEntity overload.
     */
    public int getEventRemindTime(final MyEventEntity eventEntity) {
        return (int) (eventEntity.getDuration() - System.currentTimeMillis() / 1000 + eventEntity.getServerTime() / 1000 - timeDiff / 1000);
    }

    public String getSourcePath() {
        return _sourcePath;
    }  //文件系统中原文件路径

    public String getThumbnailPath() {
        return _thumbnailPath;
    }     //在文件系统中缩略图路径

    public void setTitle(String title) {
        _title = title;
    }

    public String getTitle() {
        return _title;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public String getDescription() {
        return _description;
    }

    public void setPlace(String location) {
        _place = location;
    }

    public String getPlace() {
        return _place;
    }

    public void setSexual(Gender sexual) {
        _sexual = sexual;
    }

    public Gender getSexual() {
        return _sexual;
    }

    public void setHourAbs(int hourAbs) {
        _hourAbs = hourAbs;
    }

    public void setDayOffset(int dayOffset) {
        _dayOffset = dayOffset;
    }

    public void setDefaultDay(int defaultDay) {
        this._defaultDay = defaultDay;
    }

    public void setDefaultHour(int defaultHour) {
        this._defaultHour = defaultHour;
    }

    public void setDefaultPlace(String defaultPlace) {
        // Null becomes empty, so a draft whose place is still empty counts as unchanged.
        this._defaultPlace = defaultPlace == null ? "" : defaultPlace;
    }

    public void setLatitude(double latitude) {
        this._latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this._longitude = longitude;
    }

    public void setPlaceDetail(String placeDetail) {
        this._placeDetail = placeDetail;
    }

    public void setRose(int rose) {
        this._rose = rose;
    }

    public boolean isChanged() {
        // True when any draft field differs from its starting value: gender set, title or
        // description non-empty, place not equal to the default, day or hour moved, or a rose
        // count other than 0. E.g. place "A" with default "A" and nothing else set gives false.
        return _sexual != Gender.UNSET || _title.isEmpty() == false ||
                _description.isEmpty() == false ||
                _place.equals(_defaultPlace) == false ||
                _defaultDay != _dayOffset ||
                _defaultHour != _hourAbs ||
                _rose != 0;
    }

    public int getDayOffset() {
        return _dayOffset;
    }

    public int getHourAbs() {
        return _hourAbs;
    }

    public void clear() {
        // Deletes the thumbnail and source images cached by both the album and the camera flows,
        // then resets the draft.
        File cache = new File(ImageDirectory.MY_ALBUM_CACHE_DIR, "thumbnail.jpg");
        cache.delete();
        cache = new File(ImageDirectory.MY_ALBUM_CACHE_DIR, "source.jpg");
        cache.delete();
        cache = new File(ImageDirectory.MY_CAMERA_CACHE_DIR, "thumbnail.jpg");
        cache.delete();
        cache = new File(ImageDirectory.MY_CAMERA_CACHE_DIR, "source.jpg");
        cache.delete();
        reset();
    }


    /*
     * 提交, 提交的过程如下:
     * 上传图片 -> 获取封面路径 -> 下载封面到本地 -> 创建约会 -> 插入数据库 -> 从服务器拉最新约会
     */
    public void create() {
        // Each step returns its result directly, so the chain runs on its own thread and reports
        // through UI notifications rather than a return value.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyFacade.get().sendUINotification("UiWillPublish");
                PlayerGPS.register(x.app());

                SettingProxy setting = SettingProxy.get();

                // An empty result is treated as a failed upload below.
                if (posterDomain.isEmpty())
                    posterDomain = ImageUploader.get().upload(getSourcePath(), "upload/cover");

                if (posterDomain.isEmpty()) {   // 发布失败
                    LogUtil.e("发布约会, 上传封面失败!");
                    MyFacade.get().sendUINotification("UiPublishEventFail");
                    return;
                }


                File thumb = new File(getThumbnailPath());

                // A thumbnail already on disk is reused; otherwise the small.jpg version of the
                // uploaded cover is fetched from the image base URL into that file.
                if (!thumb.exists()) {
                    String domain64 = setting.getImageUrlBase() + posterDomain + "/small.jpg";
                    if (!ImageDownloader.get().download(domain64, thumb)) {     // 发布失败
                        LogUtil.e("发布约会, 下载封面失败!");
                        MyFacade.get().sendUINotification("UiPublishEventFail");
                        return;
                    }
                }


                // Must run before generateEntity(), because its success sets the _serverTime that
                // the entity uses.
                String aid = createEventOnServer(posterDomain);

                if (aid.isEmpty()) {     // 发布失败
                    LogUtil.e("发布约会, 提交服务器失败!");
                    MyFacade.get().sendUINotification("UiPublishEventFail");
                } else {
                    MyEventManager eventManager = MyEventManager.get();
                    MyEventEntity entity = generateEntity(aid, posterDomain);

                    //缓存约会
                    eventManager.addPublished(entity);
                    eventManager.saveEntity(entity);

                    //从服务拉取最新约会
                    new PullNewEventTask().run();

                    //发约会后，需要删除自己期望与人偶然相遇，由于自己的约会会被搜到
                    ExpectingUserManager.get().deleteMyExpectingUsersFromSQL();

                    MyFacade.get().sendUINotification("UiPublishEventOkay", entity);

                    // Stats are recorded, with the rose count, only after a successful publish.
                    StatUtils.publishEvent(aid, _rose);
                }
            }
        }).start();
    }


    /**
     * The player's position comes from the player proxy, while the meeting point uses the place
     * latitude and longitude set on the draft; the duration is the number of seconds for the
     * chosen day offset and hour.
     */
    private MyEventEntity generateEntity(final String eid, final String poster) {
        final PlayerProxy player = PlayerProxy.get();
        final String uid = player.getUID();
        final double longitude = player.getLongitude();
        final double latitude = player.getLatitude();
        MyEventEntity entity = new MyEventEntity();

        entity.setPlayerID(uid);
        entity.setEventID(eid);
        entity.setTitle(_title);
        entity.setDescription(_description);
        entity.setLongitude(longitude);
        entity.setLatitude(latitude);
        entity.setSexual(_sexual.getValue());
        // Local creation time in ms, kept apart from the server time recorded just below.
        entity.setCreateTime(System.currentTimeMillis());
        entity.setServerTime(_serverTime);
        entity.setDuration(EventTimeController.get().getTimeInSecondOfDayAndHours(_dayOffset, _hourAbs));
        entity.setInterestCount(0);
        entity.setLoveCount(0);
        entity.setPlace(_place);
        entity.setState(ActivityState.PUBLISHED.getValue());
        entity.setPosterThumbnail(_thumbnailPath);
        entity.setPoster(_sourcePath);
        entity.setPosterDomain(poster);

        entity.setPlaceLatitude(_latitude);
        entity.setPlaceLongitude(_longitude);
        entity.setPlaceDetail(_placeDetail);
        entity.setRose(_rose);

        return entity;
    }

    private String createEventOnServer(final String poster) {
        // A one-slot array lets the listener set the result; it stays empty unless onSuccess runs
        // before run() returns, and create() reads that empty value as a failure.
        final String[] ret = {""};
        final PlayerProxy player = PlayerProxy.get();
        final String uid = player.getUID();
        final String token = player.getToken();
        final double longitude = player.getLongitude();
        final double latitude = player.getLatitude();
        LogUtil.d(String.format(Locale.getDefault(), "在服务器上创建约会(%f, %f)", longitude, latitude));

        DateCreateRequest dateCreateRequest = new DateCreateRequest(
                uid, token, _title, _description, poster, _sexual,
                _place, longitude, latitude, EventTimeController.get().getTimeInSecondOfDayAndHours(_dayOffset, _hourAbs), _longitude, _latitude, _placeDetail, _rose, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                ret[0] = (String) results.get("aid");

                // The server's now value feeds both the local offset and the stored setting.
                refreshTimeDiff((long) results.get("now"));
                // CREATE_TIME (microseconds) is stored in milliseconds.
                _serverTime = (long) results.get("CREATE_TIME") / 1000;
                SettingProxy setting = SettingProxy.get();
                setting.setServerTime((long) results.get("now"));
                LogUtil.i("在服务器上创建约会:" + ret[0]);
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("在服务器上创建约会失败!");
            }
        });
        dateCreateRequest.run();

        return ret[0];
    }

}
