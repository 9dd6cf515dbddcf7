/*
 * Stand-in for WebRTC's SurfaceViewRenderer (not served by any registry): a plain SurfaceView that keeps its
 * settings and the size of the last frame, reports first frame and size changes to its RendererEvents, and
 * does not draw.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private int frameWidth, frameHeight, frameRotation;
    private long framesRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The shared EGL context is ignored in this stub; WebRTC's renderer uses it to draw frames
     * with GL.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        this.events = events;
        framesRendered = 0;
    }

    /**
     * The scaling type is stored but never applied, because nothing is drawn.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        RendererCommon.RendererEvents e;
        boolean first, resized;
        synchronized (this) {
            e = events;
            first = framesRendered++ == 0;
            resized = frame.width != frameWidth || frame.height != frameHeight || frame.rotationDegree != frameRotation;
            frameWidth = frame.width;
            frameHeight = frame.height;
            frameRotation = frame.rotationDegree;
        }
        if (e != null && resized) e.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
        if (e != null && first) e.onFirstFrameRendered();
        VideoRenderer.renderFrameDone(frame);
    }

    public synchronized void release() {
        events = null;
    }
}
