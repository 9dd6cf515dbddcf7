/* Stand-in for WebRTC's CameraEnumerationAndroid (not served by any registry): asks android.hardware.Camera. */
package org.webrtc;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraEnumerationAndroid {
    /**
     * This holds only width and height, while WebRTC's CaptureFormat also carries the frame rate
     * range.
     */
    public static class CaptureFormat {
        public final int width;
        public final int height;

        public CaptureFormat(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static int getDeviceCount() {
        return Camera.getNumberOfCameras();
    }

    public static String getNameOfFrontFacingDevice() {
        return nameOf(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static String getNameOfBackFacingDevice() {
        return nameOf(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    private static String nameOf(int facing) {
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return "Camera " + i + ", Facing " + (facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                        + ", Orientation " + info.orientation;
            }
        }
        return null;
    }

    /** The preview sizes the camera offers; empty when it cannot be opened. */
    public static List<CaptureFormat> getSupportedFormats(int id) {
        List<CaptureFormat> formats = new ArrayList<>();
        Camera camera = null;
        try {
            camera = Camera.open(id);
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) formats.add(new CaptureFormat(size.width, size.height));
            }
        } catch (RuntimeException e) {
            Logging.e("CameraEnumerationAndroid", "Open camera failed on id " + id + ": " + e);
        } finally {
            if (camera != null) camera.release();
        }
        return formats;
    }
}
