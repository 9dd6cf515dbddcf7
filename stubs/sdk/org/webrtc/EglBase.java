/* Stand-in for WebRTC's EglBase (not served by any registry): no GL here, the context is a token. */
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
