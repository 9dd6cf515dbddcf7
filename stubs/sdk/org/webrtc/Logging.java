/* Stand-in for WebRTC's Logging (not served by any registry): writes to android.util.Log. */
package org.webrtc;

import android.util.Log;

public class Logging {
    /** Set by Pelrilia through reflection once its native library is loaded. */
    private static volatile boolean nativeLibLoaded;

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
