/*
 * Mediator that passes face-detection outcomes on to ChangeAvatarActivity. register adds an
 * instance only when none exists under NAME, remove drops it, and get returns it cast to this
 * type.
 */
package com.welrorel.home.activities;

import com.welrorel.coredata.MyFacade;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class ChangeAvatarVM extends Mediator
{
    public final static String NAME = "ChangeAvatarVM";
    public ChangeAvatarActivity _activity;

    public static void register(ChangeAvatarActivity activity)
    {
        if (!MyFacade.get().hasMediator(NAME))
        {
            MyFacade.get().registerMediator(new ChangeAvatarVM(activity));
        }
    }

    public static void remove()
    {
        MyFacade.get().removeMediator(NAME);
    }

    public static ChangeAvatarVM get()
    {
        return (ChangeAvatarVM) MyFacade.get().retrieveMediator(NAME);
    }

    public ChangeAvatarVM(ChangeAvatarActivity activity)
    {
        // No view component is passed to super, so the activity is kept in _activity. A later
        // register does not replace it while this instance stays registered.
        super(NAME, null);
        _activity = activity;
    }

    @Override
    public void handleNotification(final INotification notification)
    {
        // Each case acts only when the body is a non-null Boolean false. A true or null body is
        // ignored, and a body of another type throws ClassCastException. NONE maps to
        // detectFailure(true), MANY to detectFailure(false) and SUCCEED to detectSucceed.
        switch (notification.getName())
        {
            case "UI_DETECT_FAILURE_NONE":
                if (notification.getBody() != null && !(boolean)notification.getBody())
                    _activity.detectFailure(true);
                break;
            case "UI_DETECT_FAILURE_MANY":
                if (notification.getBody() != null && !(boolean)notification.getBody())
                    _activity.detectFailure(false);
                break;
            case "UI_DETECT_SUCCEED":
                if (notification.getBody() != null && !(boolean)notification.getBody())
                    _activity.detectSucceed();
                break;
        }
    }

    @Override
    public String[] listNotificationInterests()
    {
        return new String[]
                {
                        "UI_DETECT_FAILURE_NONE",
                        "UI_DETECT_FAILURE_MANY",
                        "UI_DETECT_SUCCEED"
                };
    }

    @Override
    public void onRegister()
    {
        super.onRegister();
    }

    @Override
    public void onRemove()
    {
        super.onRemove();
    }
}
