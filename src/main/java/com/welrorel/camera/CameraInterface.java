/*
 * Drives a single android.hardware.Camera for a capture screen through one shared instance.
 * doStartPreview opens the front or back camera and sets the display orientation from the sensor
 * and screen rotation. It then asks CamParaUtil for picture and preview sizes within a screen
 * aspect range, shrinks the surface view to match, applies flash and continuous focus, and starts
 * the preview. doTakePicture hands a JPEG callback to the camera; the callback decodes the image,
 * cuts and rotates it through CameraProxy, saves it to the camera cache directory and reports the
 * path to the CameraActivity. mCamera, isPreviewing and resultDegree are shared across these
 * steps, and setToolsLayout and setSurfaceView supply views that the preview step reads.
 */
package com.welrorel.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.welrorel.chat.model.CameraProxy;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.melnedor.DeviceHelper;

import java.io.File;
import java.io.IOException;

import org.xutils.common.util.LogUtil;

public class CameraInterface {
    /**
     * Created lazily by getInstance; every caller shares this object and its open camera.
     */
    private static CameraInterface mCameraInterface;
    private Camera mCamera;
    private Parameters mParams;
    private String imageName;
    private CameraActivity cameraActivity;
    /**
     * Passed unchanged to cutAndRotateBitmap as its last argument.
     */
    private int rotation = 0;
    /**
     * After setFlashMode this is always auto, on or off. It is applied to the camera only where
     * the camera lists that mode as supported.
     */
    private String flashMode = Parameters.FLASH_MODE_AUTO;
    private CameraSurfaceView surfaceView;
    private View _toolsLayout;
    private boolean isFrontCamera = false;
    public boolean isFrontCamera() {
        return isFrontCamera;
    }
    /**
     * True only between a started preview and a capture or stop. doTakePicture requires it, so a
     * second capture cannot start while one is in flight.
     */
    private boolean isPreviewing = false;
    /**
     * Passed to cutAndRotateBitmap with each captured bitmap.
     */
    private float mHRateW = 1;
    /**
     * Preview rate of the running preview, reset to -1 when the camera is stopped.
     */
    private float mPreviwRate = -1f;

    public void setHRateW(float mHRateW) {
        this.mHRateW = mHRateW;
    }

    public void setToolsLayout(View v) {
        this._toolsLayout = v;
    }

    public void setSurfaceView(CameraSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    private CameraInterface(){
        
    }

    /**
     * 单例模式
     */
    public static synchronized CameraInterface getInstance(){
        if(mCameraInterface == null){
            mCameraInterface = new CameraInterface();
        }
        return mCameraInterface;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public String getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(String flashMode) {
        // Any other value, such as torch, falls back to auto; a null argument throws
        // NullPointerException at equals.
        if (flashMode.equals(Parameters.FLASH_MODE_AUTO)
                ||flashMode.equals(Parameters.FLASH_MODE_ON)
                ||flashMode.equals(Parameters.FLASH_MODE_OFF)) {
            this.flashMode = flashMode;
        } else {
            this.flashMode = Parameters.FLASH_MODE_AUTO;
        }
    }


    /**
     * Maps the Surface rotation constant to degrees; for example ROTATION_270 gives 270, and an
     * unknown value gives 0.
     */
    public static int getDisplayRotation(Activity activity) {
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return 0;
    }


    public void setFrontCamera(boolean frontCamera) {
        isFrontCamera = frontCamera;
    }

    public void cameraInit(SurfaceHolder holder, float previewRate) {
        // Keeps the current facing, so this returns early when that camera is already open.
        doStartPreview(holder, previewRate, isFrontCamera, false);
    }

    /**
     * 切换摄像头
     */
    public void doChangeCamera(SurfaceHolder holder, float previewRate) {
        // The flipped flag always differs from the current one, so the early return in
        // doStartPreview is skipped and the other camera is opened.
        doStartPreview(holder, previewRate, !isFrontCamera, false);
    }

    /**
     * Skips the camera call when the requested mode is already current. After normalisation an
     * unsupported mode becomes auto; a mode the camera lacks is not applied. mCamera must be open.
     */
    public void changeFlashMode(SurfaceHolder holder, float previewRate, String flashMode){
        if(flashMode.equals(this.flashMode))
            return;
        setFlashMode(flashMode);
        // Re-reads the live parameters so only the flash mode changes.
        mParams = mCamera.getParameters();
        if (mParams.getSupportedFlashModes() != null
                && mParams.getSupportedFlashModes().contains(this.flashMode)) {
            mParams.setFlashMode(this.flashMode);
            mCamera.setParameters(mParams);
        }
    }


    public void doStartPreview(SurfaceHolder holder, float previewRate, boolean openFrontCamera, boolean forced) {
        LogUtil.d("doStartPreview...");
        // Returns early when the requested facing is already open, unless forced. After
        // doStopCamera, mCamera is null, so the camera is opened again.
        if (mCamera != null && isFrontCamera == openFrontCamera && !forced) {
            return;
        }
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        int numCameras = Camera.getNumberOfCameras();
        // The first camera with the requested facing wins; its index is what Camera.open receives.
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (openFrontCamera && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // The old camera is stopped and released before the new one is opened.
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                }
                mCamera = null;
                mCamera = Camera.open(i);
                isFrontCamera = true;
                break;
            } else if (!openFrontCamera && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (mCamera != null) {
                    mCamera.stopPreview();
                    mCamera.release();
                }
                mCamera = null;
                mCamera = Camera.open(i);
                isFrontCamera = false;
                break;
            }
        }
        // If no camera faces the requested way, mCamera stays null here when none was open and
        // this throws. If one was open, it is still used, although info then
        // describes the last camera checked.
        mParams = mCamera.getParameters();
        //设置PreviewSize和PictureSize
        mParams.setPictureFormat(ImageFormat.JPEG);

        // Reads the screen rotation through the facade context, which must be an Activity for this
        // cast to succeed.
        int degrees = getDisplayRotation((Activity)MyFacade.getContext());
        // Calculate orientation for preview
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front example: sensor 270 with screen 0 gives 270, then (360 - 270) % 360 = 90;
            // sensor 270 with screen 90 gives 0 both times.
            degrees = (info.orientation + degrees) % 360;
            degrees = (360 - degrees) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back example: sensor 90 with screen 0 gives (90 - 0 + 360) % 360 = 90; with screen
            // 90 it gives 0.
            degrees = (info.orientation - degrees + 360) % 360;
        }
        // Kept for the size swaps below and for rotating the captured bitmap; it stays 90 until a
        // preview has been started.
        resultDegree = degrees;
        mCamera.setDisplayOrientation(degrees);



        // minRatio is the full screen width over height, for example 1080/1920 = 0.5625. maxRatio
        // uses the tools layout's Y instead, for example 1080/1500 = 0.72. Both go to CamParaUtil
        // as bounds.
        float minRatio = (float) DeviceHelper.SCREEN_WIDTH_PIXELS / (float) DeviceHelper.SCREEN_HEIGHT_PIXELS;
        float maxRatio = (float) DeviceHelper.SCREEN_WIDTH_PIXELS / (float) CommonUtils.getRealY(_toolsLayout);

        if (mParams.getSupportedPictureSizes() != null && mParams.getSupportedPictureSizes().size() != 0) {
            Camera.Size size = CamParaUtil.getInstance().getPropPictureSize(
                    mParams.getSupportedPictureSizes(),
                    previewRate,
                    DeviceHelper.SCREEN_WIDTH_PIXELS,
                    resultDegree % 180 != 0,
                    minRatio,
                    maxRatio);

            mParams.setPictureSize(size.width,size.height);
            int width = size.width;
            int height = size.height;
            // Camera sizes are given sensor-wise, so at 90 or 270 degrees width and height swap to
            // screen terms; 1920x1080 logs as 1080x1920.
            if (resultDegree % 180 != 0) {
                width = size.height;
                height = size.width;
            }
            LogUtil.d("Camera open : 拍照 W :" + width + " H : " + height + " (" + (float)width / (float)height +  ")");
        }

        if (mParams.getSupportedPreviewSizes() != null && mParams.getSupportedPreviewSizes().size() != 0) {
            Camera.Size size = CamParaUtil.getInstance().getPropPreviewSize(
                    mParams.getSupportedPreviewSizes(),
                    previewRate,
                    DeviceHelper.SCREEN_WIDTH_PIXELS,
                    resultDegree % 180 != 0,
                    minRatio,
                    maxRatio);
            mParams.setPreviewSize(size.width,size.height);
            int width = size.width;
            int height = size.height;
            if (resultDegree % 180 != 0) {
                width = size.height;
                height = size.width;
            }
            LogUtil.d("Camera open : 预览 W :" + width + " H : " + height + " (" + (float)width / (float)height +  ")");
            LogUtil.d("Camera open : 屏幕 W :" + DeviceHelper.SCREEN_WIDTH_PIXELS + " H : " + DeviceHelper.SCREEN_HEIGHT_PIXELS + " (" + minRatio +  "~" + maxRatio + ")");
            // Scales the screen-oriented preview height to the screen width; for example 1080x1440
            // on a 1080-wide screen gives 1440.
            fixHeight((int)((float)DeviceHelper.SCREEN_WIDTH_PIXELS * ((float)height / (float)width)));
        }

        CamParaUtil.getInstance().printSupportFlashMode(mParams);
        // The stored flash mode is applied only if the camera lists it; otherwise the camera's own
        // default remains.
        if (mParams.getSupportedFlashModes() != null) {
            if (mParams.getSupportedFlashModes().contains(flashMode)) {
                mParams.setFlashMode(flashMode);
            }
        }

        CamParaUtil.getInstance().printSupportFocusMode(mParams);
        if (mParams.getSupportedFocusModes() != null) {
            if (mParams.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                mParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }
        // Parameters are set before the preview display is attached and started, so the preview
        // runs with these sizes.
        mCamera.setParameters(mParams);
        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();//开启预览
        } catch (IOException e) {
            e.printStackTrace();
        }
        isPreviewing = true;
        mPreviwRate = previewRate;

        // Read back so the logs show the sizes the camera actually holds.
        mParams = mCamera.getParameters(); //重新get一次
        LogUtil.d("最终设置:PreviewSize--With = " + mParams.getPreviewSize().width
                + "Height = " + mParams.getPreviewSize().height);
        LogUtil.d("最终设置:PictureSize--With = " + mParams.getPictureSize().width
                + "Height = " + mParams.getPictureSize().height);
    }

    /**
     * Sets the surface view height to h, bounded below by the tools layout's Y. Example: screen
     * 1920, h 1440 and tools Y 1500 give max 420 and fix 480, which is capped to 420, so the
     * height becomes 1500. When h exceeds the screen height nothing changes.
     */
    public void fixHeight(int h) {
        if (h <= DeviceHelper.SCREEN_HEIGHT_PIXELS) {
            int max = (int) (DeviceHelper.SCREEN_HEIGHT_PIXELS - CommonUtils.getRealY(_toolsLayout));
            int fix = DeviceHelper.SCREEN_HEIGHT_PIXELS - h;
            if (fix > max) {
                fix = max;
            }

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
            // Layout params are reassigned only when the height differs.
            if (lp.height != DeviceHelper.SCREEN_HEIGHT_PIXELS - fix) {
                lp.height = DeviceHelper.SCREEN_HEIGHT_PIXELS - fix;
                surfaceView.setLayoutParams(lp);
            }
            LogUtil.d("Camera open FIX HEIGHT " +DeviceHelper.SCREEN_HEIGHT_PIXELS  +  " TO : " + lp.height);
        }
    }


    /**
     * 停止预览，释放Camera
     */
    public void doStopCamera(){
        if(null != mCamera)
        {
            // The preview callback is cleared before stopping and releasing; mCamera is then
            // nulled so later calls see no open camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            isPreviewing = false;
            mPreviwRate = -1f;
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 拍照
     */
    public void doTakePicture(CameraActivity cameraActivity){
        if(isPreviewing && (mCamera != null)){
            this.cameraActivity = cameraActivity;
            // The name is an MD5 of the class name plus the current time, with .jpg appended. It
            // is computed before the capture so the callback saves under it.
            imageName = CommonUtils.generateMD5(this.getClass().getSimpleName()+System.currentTimeMillis())+".jpg";
            // Cleared before takePicture so repeated calls are ignored until the callback or
            // reShowTakePhoto restarts the preview.
            isPreviewing = false;
            // Only the JPEG callback is passed; the shutter and raw callbacks are null here.
            mCamera.takePicture(null, null, mJpegPictureCallback);
        }
    }

    /**
     * Restarts the preview after a capture; mCamera must still be open.
     */
    public void reShowTakePhoto(){
        mCamera.startPreview();//开启预览
        isPreviewing = true;
    }
    /**
     * Used by the capture callback as the rotation; it holds 90 until doStartPreview sets the
     * display orientation.
     */
    private int resultDegree = 90;
    /**
     * Runs after a capture. A null or undecodable JPEG leaves b null, and the preview is restarted
     * instead of saving.
     */
    PictureCallback mJpegPictureCallback = new PictureCallback(){
        public void onPictureTaken(byte[] data, Camera camera){
            LogUtil.d("myJpegCallback:onPictureTaken...");
            Bitmap b = null;
            if(null != data){
                b = BitmapFactory.decodeByteArray(data, 0, data.length);//data是字节数据，将其解析成位图
                mCamera.stopPreview();
                isPreviewing = false;
            }
            //保存图片到sdcard
            if(null != b)
            {
                CameraProxy proxyCamera = CameraProxy.get();
                // The degree is negated for the front camera, so 90 becomes -90.
                Bitmap rotaBitmap = proxyCamera.cutAndRotateBitmap(b, mHRateW, (isFrontCamera?-resultDegree:resultDegree), rotation);
                File f = new File(ImageDirectory.MY_CAMERA_CACHE_DIR, imageName);
                CommonUtils.saveBitmapSDCard(rotaBitmap, f, 100);
                // Both bitmaps are recycled after saving, before the activity receives the file
                // path.
                b.recycle();
                rotaBitmap.recycle();
                cameraActivity.takePhotoDone(f.getAbsolutePath());
            }else{
                mCamera.startPreview();//开启预览
                isPreviewing = true;
            }



        }
    };

    /**
     * Only logs the shutter event.
     */
    ShutterCallback mShutterCallback = new ShutterCallback()
    //快门按下的回调
    {
        public void onShutter() {
            LogUtil.d("myShutterCallback:onShutter...");
        }
    };
    /**
     * Only logs the raw data event.
     */
    PictureCallback mRawCallback = new PictureCallback()
    // 拍摄的未压缩原数据的回调,可以为null
    {
        public void onPictureTaken(byte[] data, Camera camera) {
            LogUtil.d("myRawCallback:onPictureTaken...");
        }
    };
}
