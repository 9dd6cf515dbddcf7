package com.welrorel.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melnedor.DeviceHelper;

/**
 * The camera preview surface: opens the camera through CameraInterface when the surface exists
 * and stops it when the surface goes away.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder _holder;

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _holder = getHolder();
        _holder.addCallback(this);
    }

    public SurfaceHolder getSurfaceHolder() {
        return _holder;
    }

    /** Width over height of the screen, the preview ratio the sizes are matched to. */
    public static float getPreviewRate() {
        // Example: a 1080 x 1920 portrait screen gives 1080 / 1920 = 0.5625.
        return (float) DeviceHelper.SCREEN_WIDTH_PIXELS / (float) DeviceHelper.SCREEN_HEIGHT_PIXELS;
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // Waits for the first layout so the tools bar's position is known.
        post(new Runnable() {
            @Override
            public void run() {
                // Reopens whichever camera, front or back, was last in use.
                CameraInterface.getInstance().doStartPreview(holder, getPreviewRate(),
                        CameraInterface.getInstance().isFrontCamera(), true);
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // SurfaceView destroys its surface when it leaves the screen, so the camera is released
        // here and reopened in surfaceCreated.
        CameraInterface.getInstance().doStopCamera();
    }
}
