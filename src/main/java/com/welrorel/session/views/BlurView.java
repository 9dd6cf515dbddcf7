/*
 * Shows incoming video frames as a blurred picture. Frames are queued one at a time, converted and
 * blurred on a private HandlerThread, and drawn on the UI thread. renderFrame keeps only the
 * newest unprocessed frame and posts the view itself as the work item. run takes that frame;
 * blur() turns its YUV planes into an RGB bitmap plus a blurred copy, publishes both and asks for
 * a redraw. onDraw then scales them to the view according to the frame's rotation. Separate locks
 * guard the handler, the pending frame, the frame geometry and the bitmaps, and release stops the
 * thread and frees the RenderScript context.
 */
package com.welrorel.session.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import com.x.dauglas.jni.AFPushClient;
import com.melnedor.ThreadHelper;

import java.nio.ByteBuffer;

import org.webrtc.VideoRenderer;
import org.xutils.common.util.LogUtil;

/**
 * 高斯模糊渲染器
 */
public class BlurView extends View implements VideoRenderer.Callbacks, Runnable {

    /**
     * Guards _srcFrame and _blurFrame between the render thread and onDraw.
     */
    private final Object _drawLock = new Object();
    /**
     * Guards _pendingFrame.
     */
    private final Object _blurLock = new Object();
    /**
     * Guards the three frame geometry fields.
     */
    private final Object _layoutLock = new Object();

    private Bitmap _srcFrame;
    private Bitmap _blurFrame;

    private RenderScript _rs;
    /**
     * Newest frame not yet blurred; whichever path drops or consumes it calls renderFrameDone for
     * it once.
     */
    private VideoRenderer.I420Frame _pendingFrame;
    private HandlerThread _renderThread;

    private int _frameWidth;
    private int _frameHeight;
    private int _frameRotation;

    //高斯模糊参数
    private boolean _blurEnable = true;
    /**
     * ScriptIntrinsicBlur accepts radii above 0 up to 25; outside that range blur() throws, logs,
     * and the frame is not shown.
     */
    private float _blur = 24;
    /**
     * Alpha from 0 to 255 for the sharp frame drawn over the blur at rotation 270; 3 makes it
     * about 1% opaque.
     */
    private int _alpha = 3;


    /**
     * Guards _renderThreadHandler.
     */
    private final Object _handlerLock = new Object();

    private Handler _renderThreadHandler;

    public BlurView(Context context) {
        super(context);
        //创建RenderScript上下文
        _rs = RenderScript.create(context);

        //paint
        _paint.setFlags(Paint.FILTER_BITMAP_FLAG);
        synchronized (_handlerLock) {
            if (_renderThreadHandler != null) {
                throw new IllegalStateException("Already initialized");
            }

            // 使用系统子线程
            _renderThread = new HandlerThread("video_renderer");
            _renderThread.start();
            _renderThreadHandler = new Handler(_renderThread.getLooper());
        }
    }

    public void release() {
        // Waits for the render thread to finish its current work before destroying RenderScript,
        // which blur() uses; an interrupt during the wait is restored on the thread and destroy
        // still runs.
        _renderThread.quit();
        try {
            _renderThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        _rs.destroy();
    }

    /**
     * 设置模糊度
     */
    public void setRadius(float radius) {
        _blur = radius;
    }

    public float getRadius() {
        return _blur;
    }

    /**
     * setSrcFrameAlpha
     */
    public void setSrcFrameAlpha(int alpha) {
        this._alpha = alpha;
    }

    public int getSrcFrameAlpha() {
        return _alpha;
    }

    /**
     * 是否启用模糊
     *
     * @param enable
     */
    public void setBlurEnable(boolean enable) {
        _blurEnable = enable;
    }

    private void runOnRenderThread(Runnable runnable) {
        synchronized (_handlerLock) {
            if (_renderThreadHandler != null) {
                _renderThreadHandler.post(runnable);
            }
        }
    }

    @Override
    public void renderFrame(final VideoRenderer.I420Frame frame) {
        synchronized (_handlerLock) {
            if (_renderThreadHandler == null) {
                LogUtil.d("Dropping frame - Not initialized or already released.");
                // Even a dropped frame is handed back with renderFrameDone.
                VideoRenderer.renderFrameDone(frame);
                return;
            }
            synchronized (_blurLock) {
                // 每次都是最新的数据, 丢弃还未处理的旧帧
                if (_pendingFrame != null) {
                    // Example: frames A and B arrive before the thread runs; A is returned here,
                    // two runnables are queued, the first blurs B and the second finds nothing
                    // pending.
                    VideoRenderer.renderFrameDone(_pendingFrame);
                }
                _pendingFrame = frame;
                updateFrameDimensionsAndReportEvents(frame);

                //在渲染线程中执行高斯模糊
                _renderThreadHandler.post(this);
            }
        }
    }

    private void updateFrameDimensionsAndReportEvents(final VideoRenderer.I420Frame frame) {
        synchronized (_layoutLock) {
            // requestLayout is posted to the UI thread only when width, height or rotation change,
            // not on every frame.
            if (_frameWidth != frame.width || _frameHeight != frame.height
                    || _frameRotation != frame.rotationDegree) {
                _frameWidth = frame.width;
                _frameHeight = frame.height;
                _frameRotation = frame.rotationDegree;
                //帧尺寸或旋转变化后重新布局
                post(new Runnable() {
                    @Override
                    public void run() {
                        requestLayout();
                    }
                });
            }
        }
    }

    private void blur(VideoRenderer.I420Frame frame) {
        long beginMills = System.currentTimeMillis();
        try {
            // Returns without publishing anything; run still hands the frame back afterwards.
            if (frame.yuvPlanes == null) {
                return;
            }
            //复制YUV三个平面的数据
            byte[] y = new byte[frame.yuvPlanes[0].capacity()];
            frame.yuvPlanes[0].get(y);
            byte[] u = new byte[frame.yuvPlanes[1].capacity()];
            frame.yuvPlanes[1].get(u);
            byte[] v = new byte[frame.yuvPlanes[2].capacity()];
            frame.yuvPlanes[2].get(v);
            //YUV转RGB
            byte[] data = AFPushClient.YUV2RGB(y, u, v, frame.width, frame.height);

            // copyPixelsFromBuffer throws if data holds fewer than width × height × 4 bytes, for
            // example 1,228,800 for 640×480.
            Bitmap temp = Bitmap.createBitmap(frame.width, frame.height, Bitmap
                    .Config.ARGB_8888);
            ByteBuffer buffer = ByteBuffer.wrap(data);
            temp.copyPixelsFromBuffer(buffer);

            // With blur off, outBitmap is drawn as it is, showing the unblurred pixels.
            Bitmap outBitmap = Bitmap.createBitmap(temp);
            if (_blurEnable) {
                Allocation allocation = Allocation.createFromBitmap(_rs, temp);
                Allocation outAllocation = null;
                ScriptIntrinsicBlur blurScript = null;
                try {
                    outAllocation = Allocation.createTyped(_rs, allocation.getType());
                    blurScript = ScriptIntrinsicBlur.create(_rs, Element
                            .U8_4(_rs));
                    blurScript.setRadius(_blur);
                    blurScript.setInput(allocation);
                    blurScript.forEach(outAllocation);
                    outAllocation.copyTo(outBitmap);
                } finally {
                    if (blurScript != null) {
                        blurScript.destroy();
                    }
                    if (outAllocation != null) {
                        outAllocation.destroy();
                    }
                    allocation.destroy();
                }
            }
            // Both bitmaps are swapped together under one lock, so onDraw never pairs a sharp
            // frame with a blurred one from another frame.
            synchronized (_drawLock) {
                _srcFrame = temp;
                _blurFrame = outBitmap;
            }
            ThreadHelper.run(_refresh);
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        } finally {
            long t = System.currentTimeMillis() - beginMills;
        }
    }

    @Override
    public void run() {

        // Guards against the view being run as a plain Runnable on some other thread.
        if (Thread.currentThread() != _renderThread) {
            throw new IllegalStateException("Wrong thread.");
        }
        final VideoRenderer.I420Frame frame;
        synchronized (_blurLock) {
            if (_pendingFrame == null) {
                return;
            }
            frame = _pendingFrame;
            _pendingFrame = null;
        }
        blur(frame);
        // Returned only after blur() has copied the planes, so the buffers are not reused
        // mid-copy.
        VideoRenderer.renderFrameDone(frame);
    }

    /**
     * View绘制.
     */
    private Paint _paint = new Paint();
    private Runnable _refresh = new Runnable() {
        @Override
        public void run() {
            invalidate();
        }
    };

    private Rect _dstRect = new Rect();
    private Matrix matrix = new Matrix();

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap src_frame, blur_frame;
        synchronized (_drawLock) {
            if (_srcFrame == null) {
                return;
            }
            src_frame = this._srcFrame;
            blur_frame = this._blurFrame;
        }
        float videoWidth = src_frame.getWidth();
        float videoHeight = src_frame.getHeight();
        float myWidth = getWidth();
        float myHeight = getHeight();
        switch (_frameRotation) {
            case 0:
                // Scales the blurred bitmap to the view height at the frame's aspect ratio,
                // starting at the left edge; for example, 640×480 in a 1000-pixel-high view is
                // 1333 wide.
                float scaleCoefficient = videoWidth / videoHeight;
                int currentVideoWidth = (int) (myHeight * scaleCoefficient);
                canvas.save();
                _dstRect.set(0, 0, currentVideoWidth, (int) myHeight);
                canvas.drawBitmap(blur_frame, null, _dstRect, _paint);
                canvas.restore();
                break;
            case 270:
                // Example: 640×480 in a 1080×1920 view gives scale 3, y 420, deltaX 1020, deltaY
                // 1920; rotating by 270, mirroring and scaling maps a frame point (px, py) to
                // (1020 − 3py, 1920 − 3px), filling the height and spanning x from −420 to 1020.
                float scale = myHeight / videoWidth;
                float current = myWidth - videoWidth * scale;
                float y = Math.abs(current) / 2;
                float scaleX = -scale;
                float deltaX = videoHeight * scale - y;
                float deltaY = videoWidth * scale;
                //旋转、水平镜像并缩放到控件高度后居中
                matrix.reset();
                matrix.postRotate(_frameRotation);
                matrix.postScale(scaleX, scale);
                matrix.postTranslate(deltaX, deltaY);

                // With blur off, only the sharp frame is drawn, fully opaque.
                if (_blurEnable) {
                    //离屏缓冲: 先画模糊层
                    canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
                            | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
                    canvas.drawBitmap(blur_frame, matrix, _paint);
                    //原图以指定透明度叠加在模糊层上
                    canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), _alpha, Canvas.ALL_SAVE_FLAG);
                }
                //原图
                canvas.drawBitmap(src_frame, matrix, _paint);
                break;
        }
    }
}
