package com.welrorel.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): the stand-in servers in-process, MainActivity launched under
 * Robolectric as the launcher launches it, then the first screen's class and visible texts.
 * Not a test of a job; surefire leaves it out unless asked for with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppDriver.standIns();
        AppDriver.launch(null);
        // MainActivity routes to another screen; follow() waits for it.
        Activity screen = AppDriver.follow(15000);
        System.out.println("Screen: " + screen.getClass().getName());
        // Prints the screen rather than asserting anything.
        for (String text : AppDriver.visibleTexts(screen)) System.out.println("  " + text);
    }
}
