/*
 * Mediator that backs one SubDateListFragment per user id, turning server requests into cache
 * updates and UI notifications. Requests run through x.task(); their callbacks update managers
 * such as ExpectingUserManager and then either call the fragment or broadcast a UI notification,
 * which handleNotification routes back to the fragment. The expecting and refreshing flags are
 * shared by the callbacks and keep a second request of the same kind from starting while one is in
 * flight. The static helpers key the facade registry by NAME plus the uid, so register must come
 * before get, and remove drops only that uid's mediator.
 */
package com.welrorel.home.fragments;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.DateByUserEntity;
import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.DateByUserProxy;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetByUserRequest;
import com.welrorel.thrift.requests.DateGetRequest;
import com.welrorel.thrift.requests.ExpectUserRequest;
import com.welrorel.thrift.requests.IsExpectingUserRequest;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.Encrypt;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class SubDateListVM extends Mediator
{
    public static final String NAME = "SubDateListVM";

    /**
     * Registers at most one mediator per uid: for uid "42" the key is "SubDateListVM42", and a
     * second call with the same uid keeps the first instance and the fragment it was built with.
     */
    public static void register(final SubDateListFragment fragment, String uid)
    {
        if(!MyFacade.get().hasMediator(NAME + uid))
        {
            MyFacade.get().registerMediator(new SubDateListVM(fragment, uid));
        }
    }
    public static void remove(String uid)
    {
        MyFacade.get().removeMediator(NAME + uid);
    }
    /**
     * Casts whatever the facade holds under NAME plus uid, so callers must have called register
     * with the same uid first.
     */
    public static SubDateListVM get(String uid)
    {
        return (SubDateListVM) MyFacade.get().retrieveMediator(NAME + uid);
    }

    /**
     * Set while an expectOthersToPublishEvent flow is running; each way that flow finishes clears
     * it so the next request can start.
     */
    private boolean expecting = false;
    /**
     * Blocks overlapping IsExpectingUserRequest calls; it is cleared on success and before each
     * retry.
     */
    private boolean refreshing = false;
    /**
     * Counts failed expecting-state refreshes; reset to 0 on success or once the limit of 10 is
     * reached.
     */
    private int retryCount = 0;

    private SubDateListFragment _fragment;

    public SubDateListVM(SubDateListFragment fragment, String uid) {
        // The view component is null; the fragment is kept in _fragment and called directly by the
        // handlers.
        super(NAME + uid, null);
        _fragment = fragment;
    }

    @Override
    public void handleNotification(final INotification notification)
    {
        switch (notification.getName())
        {
            // Both refresh-view notifications lead to a full refreshData on the fragment.
            case "UIRefreshMyExpectingView":
                _fragment.refreshData();
                break;

            case "UIRefreshOthersExpectingView":
                _fragment.refreshData();
                break;
            // The body of the success and failure notifications is the uid that was expected, as
            // sent by expectOthersToPublishEvent.
            case "UIRefreshOthersExpectingSuccess":
                _fragment.refreshOthersExpectingSuccess((String)notification.getBody());
                break;
            case "UIRefreshOthersExpectingFailure":
                _fragment.refreshOthersExpectingFailure((String)notification.getBody());
                break;
            case "UiRefreshExpectedPhoto":
                _fragment.refreshExpectedPhoto();
                break;



        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UIRefreshOthersExpectingView",
                "UIRefreshMyExpectingView",
                "UIRefreshOthersExpectingSuccess",
                "UIRefreshOthersExpectingFailure",
                "UiRefreshExpectedPhoto"
        };
    }

    @Override
    public void onRegister() {
        super.onRegister();
        LogUtil.d("SubDateListVM:注册");
    }

    @Override
    public void onRemove() {
        super.onRemove();
        LogUtil.d("SubDateListVM:注销");
    }

    public SubDateListFragment getFragment() {
        return _fragment;
    }

    /**
     * NOW from the response goes to EventBuilder.refreshTimeDiff before the activity is stored
     * through GhostEventManager, and only then is the fragment asked to start it by its aid;
     * fragment calls from both callbacks go through ThreadHelper.run.
     */
    public void fetchEvent(final String eventID)
    {
        x.task().run(new DateGetRequest(eventID, PlayerProxy.get().getUID(), false, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> response)
            {
                final Activity activity = (Activity) response.get("DATE");
                long now = (long) response.get("NOW");
                EventBuilder.get().refreshTimeDiff(now);
                GhostEventManager.get().updateOrCreate(activity, 0, 0);
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run()
                    {
                        _fragment.startEvent(activity.getAid());
                    }
                });
            }

            @Override
            public void onFailure(ReturnCode errorCode) {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run()
                    {
                        _fragment.fetchEventFailure();
                    }
                });
            }
        }));
    }

    /**
     * Linear scan of HomeEventManager's cache by event id; returns false for an empty cache and
     * true at the first match, so duplicates do not matter.
     */
    public boolean existEvent(final String eventID)
    {
        List<HomeEventEntity> array = HomeEventManager.get().cache;
        for (int i = 0; i < array.size(); i++)
        {
            HomeEventEntity e = array.get(i);
            if(e.getEventID().equals(eventID))
            {
                return true;
            }
        }
        return false;
    }

    public void refreshExpectingState(final String uid)
    {
        HumanEntity user = PeopleAccessor.get().find(uid);
        // Users not found locally or of type 3 skip the server: their count is set to 0, the uid
        // is marked as expected and the view refresh is broadcast at once.
        if(user == null || user.getType() == 3)
        {
            ExpectingUserManager.get().setExpectingUserCount(uid, 0);
            ExpectingUserManager.get().addMyExpecting(uid);
            MyFacade.get().sendUINotification("UIRefreshOthersExpectingView");
            return;
        }
        //重试机制
        if(!refreshing)
        {
            // Only one IsExpectingUserRequest runs at a time; calls made while refreshing is true
            // are dropped, not queued.
            refreshing = true;
            x.task().run(new IsExpectingUserRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), uid, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> response)
                {
                    // USER_COUNT becomes the stored expecting count, and IS_EXPECTING decides
                    // whether the uid is added to or removed from this player's expectations
                    // before the flags reset and the refresh goes out.
                    int totoalExpecting = (Integer) response.get("USER_COUNT");
                    boolean isExpect = (boolean) response.get("IS_EXPECTING");
                    expecting = false;
                    ExpectingUserManager.get().setExpectingUserCount(uid, totoalExpecting);
                    if(isExpect)
                    {
                        ExpectingUserManager.get().addMyExpecting(uid);
                    }
                    else
                    {
                        ExpectingUserManager.get().removeMyExpecting(uid);
                    }
                    retryCount = 0;
                    refreshing = false;
                    MyFacade.get().sendUINotification("UIRefreshOthersExpectingView");
                }

                @Override
                public void onFailure(ReturnCode errorCode) {
                    // On failure the callback waits one second, clears refreshing so the retry is
                    // not blocked, and retries with the same uid; once retryCount reaches 10 it is
                    // reset and retrying stops without any notification.
                    ThreadHelper.sleep(1000);
                    refreshing = false;
                    if(retryCount>=10)
                    {
                        retryCount = 0;
                        return;
                    }
                    refreshExpectingState(uid);
                    retryCount++;
                }
            }));
        }
    }

    /**
     * Asks the server whether the target user already has events; if so they are synced locally
     * and the expectation is dropped, otherwise an ExpectUserRequest records the player's
     * expectation and the outcome is broadcast with the uid as body.
     */
    public void expectOthersToPublishEvent(final String uid)
    {
        final HumanEntity user = PeopleAccessor.get().find(uid);
        // Same local shortcut as refreshExpectingState for unknown or type 3 users, reported as an
        // expect success.
        if(user == null || user.getType() == 3)
        {
            ExpectingUserManager.get().setExpectingUserCount(uid, 0);
            ExpectingUserManager.get().addMyExpecting(uid);
            MyFacade.get().sendUINotification("UIRefreshOthersExpectingSuccess", uid);
            return;
        }
        if(!expecting)
        {
            // The stat is recorded once per accepted request, before any server call, so it counts
            // attempts that later fail too.
            StatUtils.wantTargetPublishEvent(user.getUid(), user.getGender());
            expecting = true;
            // The chain runs inside one background task; both requests in it are started by
            // calling run() on them directly instead of being submitted to x.task() again.
            x.task().run(new Runnable() {
                @Override
                public void run()
                {
                    final DateByUserProxy dateByUserProxy = DateByUserProxy.get();
                    final List<DateByUserEntity> entities = new ArrayList<>();
                    DateGetByUserRequest request = new DateGetByUserRequest(uid, false, new RequestBase.OnResultListener() {
                        @Override
                        public void onSuccess(HashMap<String, Object> response)
                        {
                            final List<Activity> list = (List<Activity>) response.get("LIST");
                            for(Activity e : list)
                            {
                                DateByUserEntity entity = dateByUserProxy.createDateEntity(e, uid);
                                entities.add(entity);
                                String url = entity.getCoverURL();
                                // Each cover URL maps to a folder named by its MD5, so the same
                                // cover always resolves to the same cover.jpg path; only the
                                // folder is created here, no image is written.
                                String folderName = Encrypt.md5(url);

                                File dirFile = new File(ImageDirectory.MY_EVENT_DIR, folderName);
                                File photoFile = new File(dirFile, "cover.jpg");
                                entity.setThumbFilePath(photoFile.getAbsolutePath());

                                dirFile.mkdirs();
                            }
                            // The collected entities are synced for this uid even when the list is
                            // empty.
                            dateByUserProxy.synchronousDate(entities, uid);
                            // A non-empty list means the user already has events, so the
                            // expectation is removed, the count set to 0 and UiRefreshDateByUser
                            // sent instead of an expect request.
                            if(entities.size()!=0)
                            {
                                expecting = false;
                                ExpectingUserManager.get().setExpectingUserCount(uid, 0);
                                ExpectingUserManager.get().removeMyExpecting(uid);
                                MyFacade.get().sendUINotification("UiRefreshDateByUser");
                            }
                            else
                            {
                                ExpectUserRequest request = new ExpectUserRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), uid, new RequestBase.OnResultListener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> response)
                                    {
                                        // TOTAL_EXPECTING from the expect response becomes the
                                        // stored count for this uid.
                                        int totalExpecting = (Integer) response.get("TOTAL_EXPECTING");
                                        expecting = false;
                                        ExpectingUserManager.get().setExpectingUserCount(uid, totalExpecting);
                                        ExpectingUserManager.get().addMyExpecting(uid);
                                        MyFacade.get().sendUINotification("UIRefreshOthersExpectingSuccess", uid);
                                    }

                                    @Override
                                    public void onFailure(ReturnCode errorCode) {
                                        expecting = false;
                                        MyFacade.get().sendUINotification("UIRefreshOthersExpectingFailure", uid);
                                    }
                                });
                                request.run();
                            }
                        }

                        @Override
                        public void onFailure(ReturnCode errorCode) {
                            expecting = false;
                            MyFacade.get().sendUINotification("UIRefreshOthersExpectingFailure", uid);
                        }
                    });
                    request.run();
                }
            });

        }
    }
}
