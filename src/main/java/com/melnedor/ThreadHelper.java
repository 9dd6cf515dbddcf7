package com.melnedor;

import android.os.Handler;
import android.os.Looper;

/** Posts work to the main thread; bind() is called on the main thread before any other member. */
public class ThreadHelper {

    private static Handler _handler;

    public static void bind() {
        if (_handler == null) {
            // The main looper, so posted work runs on the main thread whichever thread posts it.
            _handler = new Handler(Looper.getMainLooper());
        }
    }

    /** Posts r to the main thread. */
    public static void run(Runnable r) {
        handler().post(r);
    }

    public static void runDelay(long ms, Runnable r) {
        handler().postDelayed(r, ms);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    private static Handler handler() {
        // Creates the handler on first use when bind() was not called.
        bind();
        return _handler;
    }
}
