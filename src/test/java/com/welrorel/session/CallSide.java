package com.welrorel.session;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.welrorel.host.AppDriver;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.AccessHandler;
import standin.StandIns;

/** The raw other side of a call or meet: collects what the stand-ins push to a uid. */
public final class CallSide {
    private final String uid;
    private final List<Msg> got = new ArrayList<>();

    public CallSide(String uid) {
        this.uid = uid;
    }

    /** Waits for the next message of that type pushed to this side and takes it. */
    public Msg await(MType type, long timeoutMs) {
        // An array so the lambda can hand the match out.
        Msg[] found = new Msg[1];
        AppDriver.idleUntil(() -> {
            // Everything pending for the uid is moved into got, so messages of other types stay
            // held for later calls.
            got.addAll(StandIns.push().takePending(uid));
            // If several messages of the type are held, the last one collected wins and the others
            // stay in got.
            for (Msg m : got) if (m.getType() == type) found[0] = m;
            return found[0] != null;
        }, timeoutMs);
        got.remove(found[0]);
        return found[0];
    }

    /** Signs the app in, starts its push service in the foreground, with every permission granted. */
    public static Activity signInOnline(AccessHandler server, String phone, String nickname, Gender gender) throws Exception {
        // Granted before sign-in, so no permission prompt is left open over the home screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity home = AppDriver.signIn(server, phone, nickname, gender);
        AppDriver.appState(true, true);
        AppDriver.startServices();
        // Later pushes to the app only arrive once its push connection for this uid is up.
        AppDriver.idleUntil(() -> StandIns.push().isConnected(PlayerProxy.get().getUID()), 10000);
        return home;
    }
}
