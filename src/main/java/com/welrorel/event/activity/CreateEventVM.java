/*
 * Connects the create-event screen to the PureMVC facade. A single mediator instance, registered
 * under NAME, holds the current CreateEventActivity and forwards six UI notifications to it. The
 * screen calls findSpecData or findDefaultData to fill the shared EventBuilder. fetchCoverData and
 * findEventData start pull tasks whose results come back as RandomPosterUiChanged and
 * RandomEventUiChanged. A successful publish is also broadcast as three list-refresh
 * notifications.
 */
package com.welrorel.event.activity;

import android.os.Bundle;

import com.welrorel.channel.ChannelEngine;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.event.model.RandomEventAccessor;
import com.welrorel.model.tasks.random.PullRandomEventTask;
import com.welrorel.model.tasks.random.PullRandomPosterTask;
import com.welrorel.thrift.Gender;

import java.util.ArrayList;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

/**
 * Mediator of the create-event screen: loads the form (a copied event or a random cover), pulls
 * random covers and topics through the "requirement" channel and passes publish and location
 * results on to the screen.
 */
public class CreateEventVM extends Mediator {
    public static final String NAME = "CreateEventVM";
    /**
     * Public and replaced in place by register, so after a second register the mediator talks to
     * the newest screen.
     */
    public CreateEventActivity _activity;

    /**
     * Registering twice only rebinds the screen.
     */
    public static void register(CreateEventActivity activity) {
        if (MyFacade.get().hasMediator(NAME)) {
            CreateEventVM.get()._activity = activity;
        } else {
            MyFacade.get().registerMediator(new CreateEventVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Returns null before register or after remove, because retrieveMediator then finds no
     * mediator under NAME.
     */
    public static CreateEventVM get() {
        return (CreateEventVM) MyFacade.get().retrieveMediator(NAME);
    }

    public CreateEventVM(CreateEventActivity activity) {
        // Passes null as the view component; the screen is held in _activity instead.
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public String[] listNotificationInterests() {
        // Each name here also needs a case in handleNotification. The switch has no default, so a
        // name without a case is received and silently ignored.
        return new String[]{
                "RandomEventUiChanged",
                "RandomPosterUiChanged",
                "UiRefreshLocation",
                "UiWillPublish",
                "UiPublishEventOkay",
                "UiPublishEventFail",
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "RandomEventUiChanged":
                // Hands the screen a new list copied from the accessor's list, so the two are
                // separate list objects.
                _activity.onRandomEventChanged(new ArrayList<>(RandomEventAccessor.get().getRandomEventList()));
                break;
            case "RandomPosterUiChanged":
                _activity.onRandomPosterChanged(buildPosterList());
                break;
            case "UiRefreshLocation":
                _activity.refreshLocations();
                break;
            case "UiWillPublish":
                _activity.notifyShowProgress();
                break;
            case "UiPublishEventOkay":
                // The body must be the published MyEventEntity; any other body type fails the cast
                // with a ClassCastException.
                _activity.notifyPublishOkay((MyEventEntity) notification.getBody());
                // After the screen is told, these three notifications let other event lists pick
                // up the new event.
                MyFacade.get().sendUINotification("EventUiChangedForce");
                MyFacade.get().sendUINotification("MyEventUiChanged");
                MyFacade.get().sendUINotification("FollowEventUiChanged");
                break;
            case "UiPublishEventFail":
                _activity.notifyPublishFail();
                break;
        }
    }

    /**
     * The cover grid starts with the camera and album tiles, then the pulled posters.
     */
    private List<Bundle> buildPosterList() {
        List<Bundle> list = new ArrayList<>();
        List<Bundle> posters = RandomEventAccessor.get().getRandomPosterList();
        // With no posters pulled, the grid stays empty, without the two leading tiles.
        if (posters.isEmpty()) {
            return list;
        }
        // The two empty Bundles stand for the camera and album tiles. With 3 posters the list
        // holds 5 entries, and the posters start at index 2.
        list.add(new Bundle());
        list.add(new Bundle());
        list.addAll(posters);
        return list;
    }

    /**
     * Fills the form with a copy of one of the player's events.
     */
    public void findSpecData(String dateID) {
        // The in-memory cache is tried first; the database query runs only on a cache miss.
        MyEventEntity entity = MyEventManager.get().findEventFromCache(dateID);
        if (entity == null) {
            entity = MyEventManager.get().findBySQL(dateID);
        }
        if (entity == null) {
            LogUtil.e("无法获取有效约会数据: " + dateID);
            // An id found in neither place falls back to a new event with a random cover instead
            // of an empty form.
            findDefaultData();
            return;
        }
        EventBuilder builder = EventBuilder.get();
        // Cover url, source file and thumbnail are passed in that order, matching
        // findDefaultData's url, path, path.
        builder.setCover(entity.getPosterDomain(), entity.getSrcFilePath(), entity.getPosterThumbnail());
        builder.setTitle(entity.getTitle());
        builder.setDescription(entity.getDescription());
        builder.setPlace(entity.getPlace());
        builder.setPlaceDetail(entity.getPlaceDetail());
        builder.setLatitude(entity.getPlaceLatitude());
        builder.setLongitude(entity.getPlaceLongitude());
        Gender gender = Gender.findByValue(entity.getSexual());
        // An int that no Gender matches becomes Gender.UNSET, so the builder never receives null.
        builder.setSexual(gender == null ? Gender.UNSET : gender);
        // The screen is told only after the builder holds every copied value.
        _activity.notifyDataChanged(entity);
    }

    /**
     * A new event starts with a random cover (the default one until posters were pulled).
     */
    public void findDefaultData() {
        // The returned Bundle is used without a null check, so the accessor must always return
        // one.
        Bundle poster = RandomEventAccessor.get().getRandomPoster();
        String path = poster.getString("path");
        // a local default cover (no url) is uploaded from its file on publish
        EventBuilder.get().setCover(poster.getString("url"), path, path);
        _activity.updateCover(path);
    }

    /** Answered by RandomPosterUiChanged. */
    public void fetchCoverData() {
        execute(new PullRandomPosterTask());
    }

    /** Answered by RandomEventUiChanged. */
    public void findEventData() {
        execute(new PullRandomEventTask());
    }

    private void execute(com.welrorel.channel.ChannelTask task) {
        // Both pulls run with priority on the engine registered as requirement.
        ChannelEngine engine = ChannelEngine.find("requirement");
        if (engine != null) {
            engine.executePriority(task);
        } else {
            // Without that engine the task is dropped with only a warning, and no UiChanged
            // notification will follow.
            LogUtil.w("检查到没有注册RequirementEngine");
        }
    }
}
