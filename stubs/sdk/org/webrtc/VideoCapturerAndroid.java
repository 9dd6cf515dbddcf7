/* Stand-in for WebRTC's VideoCapturerAndroid (not served by any registry): switches between the device's cameras. */
package org.webrtc;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class VideoCapturerAndroid {
    public interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    private int cameraId;

    public void switchCamera(CameraSwitchHandler handler) {
        int count = Camera.getNumberOfCameras();
        if (count < 2) {
            if (handler != null) handler.onCameraSwitchError("No camera to switch to.");
            return;
        }
        // Only the index moves here; WebRTC's capturer also reopens the camera before it calls the
        // handler.
        cameraId = (cameraId + 1) % count;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (handler != null) handler.onCameraSwitchDone(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
    }
}
