/*
 * Keeps a single mediator under NAME, whose registration starts run() on an xUtils background task
 * that drives the SoundClip recorder in ISAC format. get() registers it on first use and then
 * returns the registered instance.
 */
package com.welrorel.chat.model;

import com.welrorel.coredata.MyFacade;

import org.pelrilia.SoundClip;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class VoiceRecorder extends Mediator implements Runnable {
    // region Constants

    public static final String NAME = "VoiceRecorder";

    // endregion

    // region Constructors

    public VoiceRecorder() {
        super(NAME, null);
    }

    // endregion

    // region Public Functions

    public static void register() {
        // The hasMediator check makes repeat calls do nothing, so run() starts once per
        // registration. After remove(), the next get() or register() creates a fresh recorder and
        // runs it again.
        if (!MyFacade.get().hasMediator(NAME)) {
            MyFacade.get().registerMediator(new VoiceRecorder());
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static VoiceRecorder get() {
        if (!MyFacade.get().hasMediator(NAME)) {
            register();
        }
        return (VoiceRecorder) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
        x.task().run(this);
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    @Override
    public void run() {
        SoundClip.startRecording(SoundClip.SoundClipFormat.SC_FORMAT_ISAC);
        SoundClip.stopRecording();
    }

    // endregion
}
