/*
 * Signs a user in after another user has published an event, sends every started screen to the
 * background, then launches MainActivity with the event's link. It then follows screens until the
 * event detail opens. A lifecycle callback, registered before sign-in so that it sees every
 * screen, keeps the set of started screens. Each screen is paused and stopped to act out the user
 * leaving the app.
 */
package com.welrorel.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.welrorel.event.EventDriver;
import com.welrorel.event.activity.EventDetailActivity;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import standin.AccessHandler;

/** Job: the app, in the background, is opened from an event's link: the event's detail screen opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class DeepLinkJobTest {
    @Test
    public void openEventLink() throws Exception {
        AccessHandler server = EventDriver.start();
        LoginAns lily = AppDriver.otherUser(server, "13800000401", "Lily", Gender.FEMALE);
        String aid = EventDriver.publish(server, lily, "Coffee at Wangfujing", "王府井百货大楼", 39.9149, 116.4109, 0).getAid();
        // Insertion-ordered, so screens are paused and stopped in the order they started.
        Set<Activity> started = new LinkedHashSet<>();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Started(started));
        AppDriver.signIn(server, "13800000400", "Tom", Gender.MALE);
        // Lets the home screen's work settle before the app is sent to the background.
        AppDriver.idle(3000);

        // the user leaves the app (its screens stop), then taps the event's link elsewhere
        Instrumentation os = InstrumentationRegistry.getInstrumentation();
        // Iterates a copy: stopping a screen calls onActivityStopped, which removes it from the
        // live set, and removing during iteration would throw ConcurrentModificationException.
        for (Activity a : new ArrayList<>(started)) {
            os.callActivityOnPause(a);
            os.callActivityOnStop(a);
        }
        AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://welrorel.app.link/event?aid=" + aid))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        Activity next;
        // Takes each screen the app starts in turn; a chain that never reaches the detail screen
        // fails when a follow times out after 15 s.
        do next = AppDriver.follow(15000); while (!(next instanceof EventDetailActivity));
        // The detail screen carries the link's aid as its eID extra.
        assertEquals(aid, next.getIntent().getStringExtra("eID"));
    }

    /** Keeps the set of started, not stopped, screens. */
    private static final class Started implements Application.ActivityLifecycleCallbacks {
        /**
         * Shared with the test: the callbacks write to it and the test reads it.
         */
        private final Set<Activity> started;

        Started(Set<Activity> started) {
            this.started = started;
        }

        public void onActivityStarted(Activity a) {
            started.add(a);
        }

        public void onActivityStopped(Activity a) {
            started.remove(a);
        }

        public void onActivityCreated(Activity a, Bundle b) {
        }

        public void onActivityResumed(Activity a) {
        }

        public void onActivityPaused(Activity a) {
        }

        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }

        public void onActivityDestroyed(Activity a) {
        }
    }
}
