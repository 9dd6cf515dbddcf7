/*
 * Implements Session by forwarding each operation to a native method bound to the handle inherited
 * from NativeWrapper. These include call, waitForCall, prepare, start, the remote renderer,
 * detection toggles and audio interruption notices. setObserver is the only method that makes no
 * native call; it just stores the observer in a Java field.
 */
package org.pelrilia.internal;

import org.pelrilia.Session;
import org.pelrilia.SessionObserver;
import org.pelrilia.helper.NativeWrapper;
import org.webrtc.VideoRenderer;

/**
 * ネイティブ上のセッションを操作する{@link Session}の実装。
 */
final class InternalSession extends NativeWrapper implements Session {

    /**
     * Set only through setObserver; a later call replaces the earlier observer.
     */
    private SessionObserver observer;

    // MARK: - Session

    @Override
    public void call() {
        nativeCall();
    }

    @Override
    public void waitForCall() {
        nativeWaitForCall();
    }

    @Override
    public void prepare(final boolean passive) {
        // The passive flag is passed to native code unchanged.
        nativePrepare(passive);
    }

    @Override
    public void start() {
        nativeStart();
    }

    @Override
    public void setObserver(SessionObserver observer) {
        this.observer = observer;
    }

    @Override
    public void setRemoteVideoRenderer(final VideoRenderer renderer) {
        // The renderer object itself is passed to native code, which is where the remote video is
        // drawn.
        nativeSetRemoteVideoRenderer(renderer);
    }

    @Override
    public void enableVideoPausedStateDetection(boolean enabled) {
        nativeEnableVideoPausedStateDetection(enabled);
    }
    private native void nativeEnableVideoPausedStateDetection(boolean enabled);

    @Override
    public void enableRemoteAudioVolumeCallback(boolean enabled) {
        nativeEnableRemoteAudioVolumeCallback(enabled);
    }
    private native void nativeEnableRemoteAudioVolumeCallback(boolean enabled);

    @Override
    public void audioInterrupted() {
        // audioInterrupted and audioResumed only forward notices to native code; no audio state is
        // tracked on the Java side.
        nativeAudioInterrupted();
    }
    private native void nativeAudioInterrupted();

    @Override
    public void audioResumed() {
        nativeAudioResumed();
    }
    private native void nativeAudioResumed();

    // MARK: - private method

    private native void nativeCall();

    private native void nativeWaitForCall();

    private native void nativePrepare(boolean passive);

    private native void nativeStart();

    private native void nativeSetRemoteVideoRenderer(VideoRenderer renderer);
}
