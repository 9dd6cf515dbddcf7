/*
 * Drives the screen for one event the user published, as a PureMVC mediator kept under a single
 * name and bound to the current MyPublishedEventActivity. fetchData(eID) loads the event from
 * local storage into _entity and shows it at once. It then queues a fan pull and reloads
 * missed-call data, and refreshes the event from the server on a background thread. Close, remove
 * and republish update local state first or send a request on a new thread, then report back
 * through activity callbacks and UI notifications. _entity, _state and _activity are shared by all
 * these paths, so fetchData must run before any method that reads _entity.
 */
package com.welrorel.event.activity;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.CallLossEntity;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.FanAccessor;
import com.welrorel.model.accessor.FanNotificationProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.tasks.fan.PullNewFanTask;
import com.welrorel.model.tasks.fan.PullOldFanTask;
import com.welrorel.session.model.CallLossProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateCloseRequest;
import com.welrorel.thrift.requests.DateCreateRequest;
import com.welrorel.thrift.requests.DateGetRequest;
import com.welrorel.thrift.requests.DateRemoveRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class MyPublishedEventVM extends Mediator {

    public static final String NAME = "MyPublishedEventVM";

    private MyEventEntity _entity;
    private MyPublishedEventActivity _activity;
    private String _state;
    private Timer _timer;

    /**
     * Only one mediator exists under NAME; when it is already registered, only its activity
     * reference is swapped, so _entity and _state carry over to the new activity instance.
     */
    public static void register(MyPublishedEventActivity activity) {
        if(MyFacade.get().hasMediator(NAME)) {
            get()._activity = activity;
        } else {
            MyFacade.get().registerMediator(new MyPublishedEventVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static MyPublishedEventVM get() {
        return (MyPublishedEventVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * The null view component passes nothing to the superclass; the activity is kept in _activity
     * and used for every callback.
     */
    public MyPublishedEventVM(MyPublishedEventActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public void handleNotification(final INotification notification) {
        // Each case name must also appear in listNotificationInterests, or PureMVC never delivers
        // that notification here.
        switch (notification.getName()) {
            case "FanUiUpdate":
                _activity.notifyFanDataChanged(FanAccessor.get().cache);
                break;
            case "LossUiRefresh":
                // The activity is told first, then the missed-call counts are reloaded, which also
                // marks the unread entries as read.
                _activity.notifyCallMissChanged();
                fetchLossData();
                break;
            case "LossUiHidePanel":
                _activity.notifyLossHide();
                break;
            case "UiWillPublish":
                _activity.notifyShowProgress();
                break;
            case "UiPublishEventOkay":
                // This arrives as the last step of republishing, with the new entity as body, and
                // is rebroadcast so the other event lists refresh too.
                MyEventEntity entity = (MyEventEntity) notification.getBody();
                _activity.notifyPublishOkay(entity);
                MyFacade.get().sendUINotification("EventUiChangedForce");
                MyFacade.get().sendUINotification("MyEventUiChanged");
                MyFacade.get().sendUINotification("FollowEventUiChanged");
                break;
            case "UiPublishEventFail":
                _activity.notifyPublishFail();
                break;
            case "FanUiLoadMore":
                // The body must be a Boolean, or the cast throws.
                _activity.onLoadMore((Boolean) notification.getBody());
                break;
            default:
                break;
        }


    }

    @Override
    public String[] listNotificationInterests() {
        return new String[] {
                "FanUiLoadMore",
                "FanUiUpdate",
                "LossUiRefresh",
                "LossUiHidePanel",
                "UiWillPublish",
                "UiPublishEventOkay",
                "UiPublishEventFail"
        };
    }

    @Override
    public void onRegister() {
        // Registers the event manager when this mediator is registered, before fetchData calls
        // MyEventManager.get().
        MyEventManager.register();
    }

    @Override
    public void onRemove() {
        // Stops any running timer so nothing fires after the mediator is gone.
        cancelTimer();
    }

    public MyEventEntity getEntity() {
        return _entity;
    }

    /**
     * Reads the total missed list, the latest entry's nickname and the unread list, then marks
     * those unread entries read after reporting them. For example, 3 entries with 1 unread give
     * updateMissFrame(3, nickname, 1), and the next call reports 0 unread unless new ones arrive.
     */
    private void fetchLossData() {
        List<CallLossEntity> list = CallLossProxy.get().findSIList(_entity.getEventID());
        int count = list.size();
        String name = "";
        // The name stays empty when there are no entries, so no latest entry is looked up.
        if(list.size() > 0) {
            String targetID = CallLossProxy.get().findLatestSI(_entity.getEventID());
            HumanEntity target = PeopleAccessor.get().find(targetID);
            name = target.getNickname();
        }
        list = CallLossProxy.get().findSIUnread(_entity.getEventID());
        _activity.updateMissFrame(count, name, list.size());
        CallLossProxy.get().setSIRead(list);
    }

    /**
     * Replaces _entity with the stored event for eID; if none is found, fetchData() below does
     * nothing.
     */
    public void fetchData(String eID) {
        _entity = MyEventManager.get().findBySQL(eID);
        fetchData();
    }

    public String getEventID() {
        return _entity == null ? "" : _entity.getEventID();
    }

    /**
     * Local data is shown before the server round trip, so the screen fills at once and is redrawn
     * only if the refresh succeeds.
     */
    public void fetchData() {
        if(_entity != null) {
            // Queues the newest-fans pull on the "requirement" channel ahead of ordinary tasks.
            ChannelEngine.find("requirement").executePriority(new PullNewFanTask(_entity.getEventID()));

            buildStateString(ActivityState.findByValue(_entity.getState()));
            //告诉会员管理器, 这是当前需要管理的会员数据集
            FanNotificationProxy.get().loadFanFromSQL(_entity.getEventID());
            // Clears pending fan notifications for this event, since its fans are now on screen.
            FanNotificationProxy.get().removeBy(_entity.getEventID());

            _activity.notifyDataChanged(_entity, _state);
            //加载失约信息
            fetchLossData();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(fetchEventOnServer()) {
                        // The state string is rebuilt from the server's state before the redraw,
                        // because the refresh may have closed or expired the event.
                        buildStateString(ActivityState.findByValue(_entity.getState()));
                        // notifyDataChanged touches views, and Android only allows that on the
                        // main thread, hence runOnUiThread.
                        _activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifyDataChanged(_entity, _state);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    public void updateFans() {
        ChannelEngine.find("requirement").executePriority(new PullNewFanTask(_entity.getEventID()));
    }

    public void loadMoreFans() {
        ChannelEngine.find("requirement").executePriority(new PullOldFanTask(_entity.getEventID()));
    }

    /**
     * The one-element array lets the anonymous listener set a result, since a plain local captured
     * by an inner class cannot be reassigned; the value is read right after request.run() returns.
     */
    private boolean fetchEventOnServer() {
        final boolean[] ret = { false };
        LogUtil.d("获取服务器上的约会信息...");

        PlayerProxy player = PlayerProxy.get();
        DateGetRequest request = new DateGetRequest(_entity.getEventID(), player.getUID(), false,
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        Activity activity = (Activity) results.get("DATE");
                        long now = (long)results.get("NOW");
                        // Passes the server's current time to EventBuilder, which stores it
                        // through refreshTimeDiff.
                        EventBuilder.get().refreshTimeDiff(now);
                        _entity.setDuration(activity.getDuration());
                        _entity.setState(activity.getState().getValue());
                        _entity.setTitle(activity.getTitle());
                        _entity.setDescription(activity.getDesc());
                        _entity.setSexual(activity.getTarget_gender().getValue());
                        _entity.setInterestCount(activity.getViews());
                        _entity.setLoveCount(activity.getLikes());
                        _entity.setLatitude(activity.getLatitude());
                        _entity.setLongitude(activity.getLongitude());
                        // A missing gift counts as zero roses.
                        _entity.setRose(activity.getGift() == null ? 0 : activity.getGift().getRoses());
                        MyEventManager myEventManager = MyEventManager.get();
                        // The server copy overwrites local fields and is saved, so the next local
                        // load matches the server.
                        myEventManager.saveEntity(_entity);
                        LogUtil.i("获取服务器上的约会信息...成功");
                        ret[0] = true;
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        //若要提示, 需要判断Server, 还是网络问题
                        LogUtil.e("获取服务器上的约会信息...失败");
                    }
                });
        request.run();
        return ret[0];
    }

    private void buildStateString(ActivityState state) {
        // A switch on a null enum throws a NullPointerException, so an unrecognised stored value
        // is mapped to UNKNOWN first.
        if (state == null) {
            state = ActivityState.UNKNOWN;
        }
        // Only the four finished states get a label and stop the timer; anything else, such as
        // PUBLISHED, leaves _state empty.
        switch (state) {
            case EXPIRED:
                _state = x.app().getString(R.string.event_expired);
                cancelTimer();
                break;
            case CLOSED:
                _state = x.app().getString(R.string.event_closed);
                cancelTimer();
                break;
            case PULLED:
                _state = x.app().getString(R.string.event_pulled);
                cancelTimer();
                break;
            case DELETED:
                _state = x.app().getString(R.string.event_deleted);
                cancelTimer();
                break;
            default:
                _state = "";
                break;
        }
    }

    private void cancelTimer() {
        // Clearing the field makes repeated calls harmless.
        if(_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    /**
     * Local removal runs first so the lists update at once; the stored row is deleted only after
     * the server confirms.
     */
    public void removeEvent() {
        FanNotificationProxy.get().removeBy(_entity.getEventID());
        FanNotificationProxy.get().reset();
        _activity.notifyDateWillRemove();
        final MyEventManager proxy = MyEventManager.get();
        // State -1 has no ActivityState constant in the shown code, so isPublished reports false
        // for it.
        _entity.setState(-1);
        proxy.removeCache(_entity);
        proxy.saveEntity(_entity);
        HomeEventManager.get().removeBy(_entity.getEventID());
        MyFacade.get().sendUINotification("EventUiChangedForce");
        // The removed callback and the my-events refresh follow one second after the local
        // removal.
        ThreadHelper.runDelay(1000, new Runnable() {
            @Override
            public void run() {
                _activity.notifyDateRemoved();
                MyFacade.get().sendUINotification("MyEventUiChanged");
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(removeDateOnServer()) {
                    // On server failure the entity stays saved with state -1 and is not deleted
                    // from storage.
                    proxy.removeEntity(_entity);
                }
            }
        }).start();
    }

    private boolean removeDateOnServer() {
        PlayerProxy player = PlayerProxy.get();
        String uid = player.getUID();
        String token = player.getToken();
        final boolean[] ret = {false};
        // Unlike the event fetch, removal sends the user's token with the uid.
        DateRemoveRequest request = new DateRemoveRequest(uid, token, _entity.getEventID(),
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        ret[0] = true;
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("在服务器上删除约会失败, " + code);
                    }
                });
        request.run();
        return ret[0];
    }

    /**
     * The fan notifications are cleared and the list refreshed before the server answers; the
     * CLOSED state is set only in onSuccess.
     */
    public void closeEvent() {
        cancelTimer();
        FanNotificationProxy.get().removeBy(_entity.getEventID());
        FanNotificationProxy.get().reset();
        MyFacade.get().sendUINotification("MyEventUiChanged");
        closeEventOnServer();
    }

    public void republishEvent() {
        republicEventToServer();
    }

    //--私有方法------------------------------------------------------------------------------------------------------
    private void closeEventOnServer() {
        LogUtil.d("关闭服务器上的约会...");

        PlayerProxy player = PlayerProxy.get();
        String uid = player.getUID();
        String token = player.getToken();
        DateCloseRequest request = new DateCloseRequest(uid, token, _entity.getEventID(),
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        LogUtil.i("关闭服务器上的约会成功");
                        _entity.setState(ActivityState.CLOSED.getValue());
                        // notifyStateChanged is handed to ThreadHelper.run rather than called on
                        // the request thread.
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifyStateChanged(_entity);
                            }
                        });
                        // The manager is told of the close before the entity is saved with its new
                        // state.
                        MyEventManager.get().closeEvent(_entity);
                        MyFacade.get().sendUINotification("MyEventUiChanged");
                        MyEventManager.get().saveEntity(_entity);
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("在服务器上关闭约会失败, " + code);
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifyCloseDateFail();
                            }
                        });
                    }
                });
        // The request is run on its own thread, so closeEvent returns before the server answers.
        new Thread(request).start();
    }

    private void republicEventToServer() {
        LogUtil.d("重新发布服务器上的约会...");
        // This mediator receives its own UiWillPublish and shows the progress indicator.
        MyFacade.get().sendUINotification("UiWillPublish");

        PlayerProxy player = PlayerProxy.get();
        String uid = player.getUID();
        String token = player.getToken();
        DateCreateRequest request = new DateCreateRequest(
                uid, token,
                _entity.getTitle(),
                _entity.getDescription(),
                _entity.getPosterDomain(),
                Gender.findByValue(_entity.getSexual()),
                _entity.getPlace(),
                _entity.getLongitude(),
                _entity.getLatitude(),
                _entity.getDurationMax(),
                _entity.getPlaceLongitude(),
                _entity.getPlaceLatitude(),
                _entity.getPlaceDetail(),
                _entity.getRose(),
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        String aid = (String) results.get("aid");
                        long now = (long)results.get("now");
                        EventBuilder.get().refreshTimeDiff(now);
                        LogUtil.i("重新发布服务器上的约会...OK");
                        MyEventManager myEventManager = MyEventManager.get();
                        // The old event is copied, not changed: the copy gets the new server ID,
                        // PUBLISHED state and a local create time.
                        MyEventEntity newEntity = myEventManager.copyEvent(_entity);
                        newEntity.setState(ActivityState.PUBLISHED.getValue());
                        newEntity.setCreateTime(System.currentTimeMillis());
                        newEntity.setEventID(aid);
                        // The server's create time is in microseconds; divided by 1000,
                        // 1700000000123456 becomes 1700000000123 ms, as the local create time.
                        newEntity.setServerTime((long)results.get("CREATE_TIME") / 1000L);
                        myEventManager.addPublished(newEntity);
                        myEventManager.saveEntity(newEntity);

                        // Later close, remove and fetch calls now act on the newly published
                        // event.
                        _entity = newEntity;
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifyStateChanged(_entity);
                            }
                        });
                        MyFacade.get().sendUINotification("MyEventUiChanged");
                        // Sending the new entity here leads this mediator's handler to call
                        // notifyPublishOkay and refresh the other lists.
                        MyFacade.get().sendUINotification("UiPublishEventOkay", newEntity);
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        LogUtil.e("重新发布服务器上的约会..." + code);
                        // Delivered back to this mediator, which calls notifyPublishFail.
                        MyFacade.get().sendUINotification("UiPublishEventFail");
                    }
                });
        new Thread(request).start();
    }

    public void reset() {
        // Turns off the blink flag for this event's fans, then resets notifications and refreshes
        // the my-events and notification views.
        FanAccessor.get().setBlink(_entity.getEventID(), false);
        FanNotificationProxy.get().reset();
        MyFacade.get().sendUINotification("MyEventUiChanged");
        MyFacade.get().sendUINotification("UiNotificationComing");
    }

    public boolean isPublished() {
        // findByValue returns null for values with no constant, such as -1 after removal, and that
        // case counts as not published.
        ActivityState state = ActivityState.findByValue(_entity.getState());
        return state != null && state == ActivityState.PUBLISHED;
    }

    public List<CallLossEntity> getSIMiss() {
        return CallLossProxy.get().findSILossBy(_entity.getEventID());
    }
}
