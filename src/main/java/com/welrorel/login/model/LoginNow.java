/*
 * Sends the user back to the login entry screen. Registering the mediator hands run to xUtils'
 * task runner, which sets quickShow, resets the player mode to UNSET, clears the name-value store,
 * starts LoginEntryActivity in a new cleared task with extra type 3, then unregisters itself so a
 * later register can run it again.
 */
package com.welrorel.login.model;

import android.content.Intent;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.NameValueDBHelper;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.activity.entry.LoginEntryActivity;

import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.x;

public class LoginNow extends Mediator implements Runnable {

    private static final String NAME = "LoginNow";

    /**
     * Static and only ever set to true in this class; run sets it before the restart.
     */
    public static boolean quickShow = false;

    public static void register() {
        MyFacade.get().registerMediator(new LoginNow());
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public LoginNow() {
        super(NAME, null);
    }

    @Override
    public void onRegister() {
        super.onRegister();

        x.task().run(this);
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    @Override
    public void run() {
        quickShow = true;

        PlayerProxy playerData = PlayerProxy.get();
        playerData.setPlayerMode(PlayerProxy.PlayerMode.UNSET);

        NameValueDBHelper nvs = new NameValueDBHelper(MyFacade.getDB());
        nvs.clear();

        Intent intent = new Intent(MyFacade.getContext(), LoginEntryActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK; the facade context is whichever
        // activity last called MyFacade.setContext, not necessarily a live one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("type", 3);
        MyFacade.getContext().startActivity(intent);

        remove();
    }
}
