/*
 * Listens on the shared facade for four account-state notifications and turns each into a session
 * reset and a jump to the login screen. Kick, ban and logout clear the player's UID and token, set
 * a player mode, stop PushService and open LoginEntryActivity as a fresh task. Kick and ban also
 * broadcast SignOut and pass a type extra: 1 for kicked, 2 for banned. The check-account
 * notification reads the stored mode and only routes to login, leaving credentials and the service
 * alone. The mediator must be registered with register() before any of these notifications reach
 * it.
 */
package com.welrorel.host;

import android.content.Context;
import android.content.Intent;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.push.PushService;
import com.welrorel.login.activity.entry.LoginEntryActivity;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class HostVM extends Mediator {
    public static final String NAME = "HostVM";

    /**
     * Idempotent: a second call finds the name already registered and creates nothing.
     */
    public static void register() {
        if (!MyFacade.get().hasMediator(HostVM.NAME)) {
            MyFacade.get().registerMediator(new HostVM());
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(HostVM.NAME);
    }

    /**
     * Returns whatever the facade holds under NAME, cast to HostVM.
     */
    public static HostVM get() {
        return (HostVM) MyFacade.get().retrieveMediator(HostVM.NAME);
    }

    public HostVM() {
        super(NAME, null);
    }

    @Override
    public String[] listNotificationInterests() {
        // These names must match the case labels in handleNotification; a notification not listed
        // here is never delivered to this mediator.
        return new String[]{
                "PlayerKicked",
                "PlayerBanned",
                "PlayerLogout",
                "PlayerCheckAccount",
        };
    }

    @Override
    public void handleNotification(INotification notification) {
        switch (notification.getName()) {
            case "PlayerKicked":
                handleKicked();
                break;
            case "PlayerBanned":
                handleBanned();
                break;
            case "PlayerLogout":
                handleLogout();
                break;
            case "PlayerCheckAccount":
                handleCheckAccount();
        }
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.e("注销");
    }

    private void handleKicked() {
        PlayerProxy player = PlayerProxy.get();
        player.setUID("");
        player.setToken("");
        player.setPlayerMode(PlayerProxy.PlayerMode.KICKED);
        // SignOut is sent after the mode changes, so anything reacting to it and reading
        // PlayerProxy already finds the cleared UID and token and the KICKED mode.
        MyFacade.get().sendNotification("SignOut");
        Context context = MyFacade.getContext();
        context.stopService(new Intent(context, PushService.class));
        Intent intent = new Intent(context, LoginEntryActivity.class);
        // type 1 marks a kick for LoginEntryActivity; handleBanned passes 2 and logout passes
        // none.
        intent.putExtra("type", 1);
        // NEW_TASK is required when starting from a non-activity context, and CLEAR_TASK needs it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private void handleBanned() {
        PlayerProxy player = PlayerProxy.get();
        player.setUID("");
        player.setToken("");
        player.setPlayerMode(PlayerProxy.PlayerMode.BANNED);
        MyFacade.get().sendNotification("SignOut");
        Context context = MyFacade.getContext();
        context.stopService(new Intent(context, PushService.class));
        Intent intent = new Intent(context, LoginEntryActivity.class);
        intent.putExtra("type", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Unlike kick and ban, logout sends no SignOut notification and no type extra, and resets the
     * mode to UNSET.
     */
    private void handleLogout() {
        PlayerProxy player = PlayerProxy.get();
        player.setUID("");
        player.setToken("");
        player.setPlayerMode(PlayerProxy.PlayerMode.UNSET);
        Context context = MyFacade.getContext();
        context.stopService(new Intent(context, PushService.class));
        Intent intent = new Intent(context, LoginEntryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private void handleCheckAccount() {
        PlayerProxy player = PlayerProxy.get();
        // Example: mode KICKED opens login with type 1 and BANNED with type 2. PLAYER, GUEST and
        // SIGNING do nothing, and any other mode, such as UNSET after a logout, opens login with
        // no type.
        switch (player.getPlayerMode()) {
            case PLAYER:
            case GUEST:
            case SIGNING:
                break;
            case KICKED: {
                Context context = MyFacade.getContext();
                Intent intent = new Intent(context, LoginEntryActivity.class);
                intent.putExtra("type", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
            break;
            case BANNED: {
                Context context = MyFacade.getContext();
                Intent intent = new Intent(context, LoginEntryActivity.class);
                intent.putExtra("type", 2);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
            break;
            default: {
                Context context = MyFacade.getContext();
                Intent intent = new Intent(context, LoginEntryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(intent);
            }
            break;
        }
    }
}
