/* Stand-in for WebRTC's WebRtcAudioUtils (not served by any registry): keeps the default sample rate. */
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static int defaultSampleRateHz = 44100;

    public static synchronized void setDefaultSampleRateHz(int sampleRateHz) {
        defaultSampleRateHz = sampleRateHz;
    }
}
