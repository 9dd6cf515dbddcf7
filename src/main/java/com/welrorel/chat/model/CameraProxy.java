/*
 * Holds the state of one camera capture as a lazily registered PureMVC proxy and offers bitmap
 * helpers. getDefaultIntent fixes a timestamp, an output file in the camera cache directory and
 * that file's Uri. getCropIntent then crops that Uri, and setSmallThumbnail names its file from
 * the same timestamp, so both depend on getDefaultIntent having run first. The EXIF readers and
 * the rotate and crop methods work on whatever path or bitmap is passed in.
 */
package com.welrorel.chat.model;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.welrorel.coredata.ImageDirectory;
import com.welrorel.coredata.MyFacade;
import com.melnedor.DeviceHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;

public class CameraProxy extends Proxy{
	// VARS ================================================================================
	public static final String NAME = "camera";
	private File _parentDir;
	private Uri _imageUri;
	private String _imagePath;
	private String _thumbPath;
	private String _thumbSmallPath;
	private long _time;
	private int _scaledW;
	private int _scaledH;
	public static final int RequestCode = 10;

	public CameraProxy() {
		super(NAME, null);
	}

	public static void register(){
		MyFacade.get().registerProxy(new CameraProxy());
	}
	public static void remove(){
		MyFacade.get().removeProxy(NAME);
	}
	/**
	 * Registers the proxy on first use, so callers never need to call register() themselves.
	 */
	public static CameraProxy get(){
		if(!MyFacade.get().hasProxy(NAME))
			register();
		return (CameraProxy) MyFacade.get().retrieveProxy(NAME);
	}


	@Override
	public void onRegister() {
		super.onRegister();
		// The scaled size defaults to the screen size in pixels until setScaledWidth or
		// setScaledHeight overrides it.
		_scaledW = DeviceHelper.SCREEN_WIDTH_PIXELS;
		_scaledH = DeviceHelper.SCREEN_HEIGHT_PIXELS;
		_parentDir = ImageDirectory.MY_CAMERA_CACHE_DIR;

		if(!_parentDir.exists())
			_parentDir.mkdirs();

		// Thumbnails go in a "thumbnails" subfolder of the cache directory, which is created here
		// if missing.
		File thumb = new File(_parentDir, "thumbnails");
		if(!thumb.exists())
			thumb.mkdirs();
		_thumbPath = thumb.getAbsolutePath();
	}

	@Override
	public void onRemove() {
		super.onRemove();
	}

	public boolean setSmallThumbnail(Bitmap bmp){
		try {
			// Writes thumbnails/<time>_small.jpg at JPEG quality 100. The path is kept only when
			// compress reports success, and a file that can't be opened returns false.
			String path = _thumbPath + "/" + _time + "_small.jpg";
			OutputStream fos = new FileOutputStream(path);
			if(bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)){
				_thumbSmallPath = path;
				return true;
			}
		} catch (FileNotFoundException e) {
			LogUtil.e(e.toString());
		}
		return false;
	}
	public String getImagePath(){
		return _imagePath;
	}
	public String getSmallThumbnail(){
		return _thumbSmallPath;
	}
	public int getScaledWidth(){
		return _scaledW;
	}
	public void setScaledWidth(int w){
		_scaledW = w;
	}
	public int getScaledHeight(){
		return _scaledH;
	}
	public void setScaledHeight(int h){
		_scaledH = h;
	}

	public int getBitmapDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			// 读取图片中相机方向信息
			int ori = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Only the three plain rotations map to a degree. Normal, flipped or unreadable
			// orientations, and an IOException, all give 0.
			switch (ori) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			LogUtil.e(e.toString());
		} finally {
			System.gc();
		}
		return degree;
	}
	public Intent getDefaultIntent(){
		return getDefaultIntent(false);
	}
	public Intent getDefaultIntent(boolean front) {
		_time = System.currentTimeMillis();
		File out = new File(_parentDir, "image_" + _time + ".jpg");
		_imagePath = out.getAbsolutePath();
		_imageUri = Uri.fromFile(out);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


		// 根据参数选择调用前置还是后置摄像头
		final int cameraFacing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		// The index only feeds the log line. It ends at the last camera whose facing matches, or
		// keeps its starting value when none does.
		int mCurrentCamIndex = 2;
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		final int mNumberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < mNumberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == cameraFacing) {
				mCurrentCamIndex = i;
			}
		}
		LogUtil.d("CameraProxy 调用系统拍照：" + (front ? "前置" : "后置") + "  " + mCurrentCamIndex);

		// Only the front camera gets facing extras; a back-camera request relies on the camera
		// app's default.
		if (front){
			intent.putExtra("camerasensortype", 2);  //调用前置摄像头
			intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
		}

		intent.putExtra(MediaStore.EXTRA_OUTPUT, _imageUri);
		return intent;
	}

	public Intent getCropIntent(int requestWidth, int requestHeight) {
		// Without a prior getDefaultIntent there is no image Uri, and null is returned.
		if(_imageUri == null)
			return null;
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(_imageUri, "image/*");
		// Asks for a square crop of requestWidth by requestHeight, returned as data in the result
		// rather than written to a file.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// 裁剪预览的宽高
		intent.putExtra("outputX", requestWidth);
		intent.putExtra("outputY", requestHeight);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		return intent;
	}


	//获取本地照片旋转角度
	public int obtainBitmapDegree(String imagePath) {
		int degree = 0;

		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(imagePath);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);

			// Same orientation mapping as getBitmapDegree, but without the forced garbage
			// collection.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return degree;
	}

	/**
	 * 将图片按照指定的角度进行旋转
	 *
	 * @param bitmap 需要旋转的图片
	 * @param degree 指定的旋转角度
	 * @return 旋转后的图片
	 */
	public Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		return rotatedBitmap;
	}



	public Bitmap cutAndRotateBitmap(Bitmap bitmap, float rate, int degree, int rotation) {
		//截取指定宽度
		int width = (int) (rate * bitmap.getHeight());
		if (width > bitmap.getWidth()) {
			width = bitmap.getWidth();
		}
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		int totalDegree;
		// A negative degree subtracts rotation instead of adding it and also mirrors the result
		// horizontally. For example, degree -90 with rotation 90 rotates by -180 and then flips.
		if (degree < 0) {
			totalDegree = degree - rotation;
		} else {
			totalDegree = degree + rotation;
		}
		matrix.postRotate(totalDegree);
		//如果前置
		if (degree < 0) {

			matrix.postScale(-1, 1);   //镜像水平翻转
		}
		// A positive degree keeps the left strip from x 0. Zero or negative keeps the right strip,
		// starting at 1920 - 810 = 1110 in the example above.
		bitmap = Bitmap.createBitmap(bitmap, degree > 0 ? 0 : bitmap.getWidth() - width, 0, width, bitmap.getHeight(), matrix, true);
		return bitmap;
	}
}
