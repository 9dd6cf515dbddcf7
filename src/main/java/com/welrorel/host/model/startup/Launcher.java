/*
 * Mediator that decides where the app goes after startup: registering it starts a worker thread
 * that waits 1.5 seconds, then sends the activity to the login screen or the home screen depending
 * on the player state, finishes that activity and unregisters itself.
 */
package com.welrorel.host.model.startup;

import android.app.Activity;
import android.content.Intent;

import com.welrorel.coredata.MyFacade;
import com.welrorel.home.HomeActivity;
import com.welrorel.home.model.PhotoWallProxy;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.activity.entry.LoginEntryActivity;
import com.melnedor.ThreadHelper;

import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class Launcher extends Mediator implements Runnable{
    private final static String NAME = "Launcher";

    private Activity activity;

    public static void register(Activity activity){
        MyFacade.get().registerMediator(new Launcher(activity));
    }

    public static void remove(){
        MyFacade.get().removeMediator(NAME);
    }

    public Launcher(Activity activity) {
        super(NAME, null);
        this.activity = activity;
    }

    @Override
    public void onRegister() {
        // run() executes on this new thread, so the delay and the startActivity and finish calls
        // all happen off the thread that registered the mediator.
        new Thread(this).start();
    }

    @Override
    public void onRemove() {

    }

    @Override
    public void run() {
        ThreadHelper.sleep(1500);

        PlayerProxy player = PlayerProxy.get();
        if(!player.isPlayer()){
            Intent intent = new Intent(activity, LoginEntryActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // KICKED adds type 1 and BANNED adds type 2; any other mode starts login with no type
            // extra.
            switch (player.getPlayerMode()){
                case KICKED:intent.putExtra("type",1);break;
                case BANNED:intent.putExtra("type",2);break;
            }
            activity.startActivity(intent);
            activity.finish();
        }else{
            player.setPhotoWall(PhotoWallProxy.get().getPhotoWallStrings(player.getUID()));
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Intent i = activity.getIntent();
            // The boot bundle is forwarded only when the launching intent carries it.
            if(i!=null && i.hasExtra("boot")){
                intent.putExtra("boot",i.getBundleExtra("boot"));
            }
            activity.startActivity(intent);
            activity.finish();
        }

        // Unregisters by NAME once navigation is done.
        remove();
    }
}
