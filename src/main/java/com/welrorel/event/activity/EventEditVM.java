/*
 * Bridges the event edit screen to the app facade: one mediator registered under NAME holds the
 * current EventEditActivity, forwards the location-refresh notification to it, and runs the edit
 * upload. fetchData and uploadData both read the event entity held by the MyPublishedEventVM
 * mediator, so that mediator must be registered first. uploadData reports the start at once, then
 * success or failure on the activity's UI thread, and it writes the new values into the shared
 * entity only after the server accepts them.
 */
package com.welrorel.event.activity;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gift;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateUploadRequest;

import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class EventEditVM extends Mediator {
    public static final String NAME = "DateEditVM";
    /**
     * Public and reassigned by register, so a recreated activity replaces the old reference
     * instead of a second mediator being added.
     */
    public EventEditActivity _activity;

    public static void register(EventEditActivity activity) {
        if (MyFacade.get().hasMediator(NAME)) {
            EventEditVM.get()._activity = activity;
        } else {
            MyFacade.get().registerMediator(new EventEditVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static EventEditVM get() {
        return (EventEditVM) MyFacade.get().retrieveMediator(NAME);
    }

    public EventEditVM(EventEditActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UiRefreshLocation",
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "UiRefreshLocation":
                // LocationSearchVM lists the same notification, so while both mediators are
                // registered one broadcast refreshes both screens.
                _activity.refreshLocations();
                break;
        }
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    public void fetchData() {
        MyEventEntity entity = MyPublishedEventVM.get().getEntity();
        if (null == entity) {
            LogUtil.e("无法获取有效约会数据...");
        } else {
            _activity.notifyDataChanged(entity);
        }
    }

    public void uploadData(final String place, final String desc, final String placeDetail,
                           final double lat, final double lng, int rose) {
        LogUtil.d("更新约会数据...");
        _activity.notifyUploadStarting();

        // With no entity the request is never built, but the activity still gets
        // notifyUploadFailure after notifyUploadStarting, so its start and end states stay paired.
        final MyEventEntity entity = MyPublishedEventVM.get().getEntity();
        if (null == entity) {
            LogUtil.e("无法获取有效约会数据...");
            _activity.notifyUploadFailure();
        } else {
            PlayerProxy player = PlayerProxy.get();
            // Only the place, description, place detail, place coordinates and gift change. The
            // event ID, the event's own longitude and latitude, and its duration are copied from
            // the entity unchanged. Both coordinate pairs are passed longitude first, so lng comes
            // before lat here even though the method takes lat first.
            DateUploadRequest request = new DateUploadRequest(
                    player.getUID(),
                    player.getToken(),
                    entity.getEventID(),
                    null,
                    desc,
                    null,
                    null,
                    place,
                    entity.getLongitude(),
                    entity.getLatitude(),
                    entity.getDuration(),
                    lng,
                    lat,
                    placeDetail,
                    new Gift(rose),
                    new RequestBase.OnResultListener() {
                        @Override
                        public void onSuccess(HashMap<String, Object> results) {
                            LogUtil.i("更新约会数据...OK");

                            // The shared entity is updated only here, so after a failure it still
                            // holds the previous values and a later fetchData shows those.
                            entity.setPlace(place);
                            entity.setPlaceDetail(placeDetail);
                            entity.setDescription(desc);
                            entity.setPlaceLatitude(lat);
                            entity.setPlaceLongitude(lng);

                            // Activity calls go through runOnUiThread because the request runner,
                            // not this method, decides which thread the listener runs on.
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _activity.notifyUploadSuccess();
                                }
                            });
                        }

                        @Override
                        public void onFailure(ReturnCode code) {
                            LogUtil.e("更新约会数据..." + code);
                            _activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _activity.notifyUploadFailure();
                                }
                            });
                        }
                    }
            );
            // Queued on the xUtils task runner; uploadData returns before any result arrives.
            x.task().run(request);
        }
    }
}
