/* Stand-in for WebRTC's VideoRenderer (not served by any registry): hands frames to its Callbacks; frames hold plain buffers. */
package org.webrtc;

import java.nio.ByteBuffer;

public class VideoRenderer {
    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    public static class I420Frame {
        public final int width;
        public final int height;
        public final int[] yuvStrides;
        public ByteBuffer[] yuvPlanes;
        public int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree, int[] yuvStrides, ByteBuffer[] yuvPlanes, long nativeFramePointer) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
            this.yuvStrides = yuvStrides;
            this.yuvPlanes = yuvPlanes;
        }
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** A frame is done with once its callback returns it; plain buffers need no release. */
    public static void renderFrameDone(I420Frame frame) {
    }

    /**
     * Empty; WebRTC's frees the native renderer here.
     */
    public void dispose() {
    }
}
