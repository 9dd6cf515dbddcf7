/*
 * Hands the local and remote EGL contexts for hardware-accelerated video to native code and keeps
 * them in static fields. It also has native code draw a black frame into a given renderer.
 */
package org.pelrilia.android;

import org.webrtc.EglBase;
import org.webrtc.VideoRenderer;

public class VideoRendererHelper {

    private static final String TAG = "VideoRendererHelper";

    /**
     * These hold the contexts from the last setVideoHwAccelerationOptions call; they are written
     * only there.
     */
    private static EglBase.Context localEGLContext;
    private static EglBase.Context remoteEGLContext;

    public static void setVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext) {
        // The contexts go to native code before the static fields are updated.
        nativeSetVideoHwAccelerationOptions(localEglContext, remoteEglContext);
        VideoRendererHelper.localEGLContext = localEglContext;
        VideoRendererHelper.remoteEGLContext  = remoteEglContext;
    }

    private static native void nativeSetVideoHwAccelerationOptions(EglBase.Context localEglContext, EglBase.Context remoteEglContext);

    /**
     * 黒画像を表示する。
     *
     * @param renderer 表示対象レンダラ
     */
    public static void renderBlackFrameTo(VideoRenderer renderer) {
        nativeRenderBlackFrameTo(renderer);
    }

    private static native void nativeRenderBlackFrameTo(VideoRenderer renderer);
}
