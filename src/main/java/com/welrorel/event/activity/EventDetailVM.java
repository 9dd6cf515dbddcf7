/*
 * Mediates the event detail activity under one fixed name, so a single instance exists at a time.
 * It turns facade notifications into activity actions: building the view, showing warning or
 * tutorial bubbles, and closing the screen. For the bubbles, the notification body carries the
 * anchor View and the type carries the text. register rebinds an existing instance to a new
 * activity rather than adding a second one.
 */
package com.welrorel.event.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class EventDetailVM extends Mediator {

    public static final String NAME = "EventDetailVM";

    /**
     * Only the value 1 lets "CallUiKill" close the activity; set it with setForceFinishCode.
     */
    private int forceFinishCode = 0;

    private EventDetailActivity _activity;

    public EventDetailVM(EventDetailActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    public static void register(EventDetailActivity activity) {
        if (MyFacade.get().hasMediator(NAME)) {
            get()._activity = activity;
        } else {
            MyFacade.get().registerMediator(new EventDetailVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static EventDetailVM get() {
        return (EventDetailVM) MyFacade.get().retrieveMediator(NAME);
    }

    public Activity getActivity() {
        return _activity;
    }

    @Override
    public void handleNotification(INotification pNote) {
        switch (pNote.getName()) {
        case "EventDetailUiInstall":
            _activity.installView();
            break;
        case "UiBubbleFollowWarning":
            try {
                View view = (View) pNote.getBody();
                String text = pNote.getType();
                _activity.onShowWarning(view, text);
            } catch (Exception e) {
                LogUtil.e("error", e);
            }
            break;
        case "UiBubbleFollowTutorial":
            try {
                View view = (View) pNote.getBody();
                String text = pNote.getType();
                long beginMills = SettingProxy.get().getFollowInterval();
                long currentMills = System.currentTimeMillis();
                // Despite its name, days holds elapsed seconds since the tutorial was last shown.
                long days = (currentMills - beginMills) / 1000L;
                // 2天以内不再显示
                if (days > 60L * 60 * 48) {
                    _activity.onShowTutorial(view, text);
                    SettingProxy.get().setFollowInterval(currentMills);
                }
            } catch (Exception e) {
                LogUtil.e("error", e);
            }
            break;
        case "CallUiKill":
            if (forceFinishCode == 1) {
                _activity.finish();
            }
            break;
        case "CallUiReplyKill":
            try {
                String eventID = (String) pNote.getBody();
                // Opens the user's own published event, identified by the body's event ID, then
                // closes this screen.
                Intent intent = new Intent(_activity, MyPublishedEventActivity.class);
                intent.putExtra("eID", eventID);
                _activity.startActivity(intent);
                _activity.finish();
            } catch (Exception e) {
                LogUtil.e("error, " + e);
            }
            break;
        case "CallUiKillParent":
            _activity.finish();
            break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[] { "CallUiKill", "CallUiKillParent", "CallUiReplyKill",
                "UiBubbleFollowTutorial", "UiBubbleFollowWarning", "EventDetailUiInstall" };
    }

    public void setForceFinishCode(int code) {
        this.forceFinishCode = code;
    }

    @Override
    public void onRegister() {
    }

    @Override
    public void onRemove() {
    }
}
