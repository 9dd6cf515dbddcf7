/*
 * Reports the camera state held by native code, counts the device's cameras, switches cameras and
 * builds video source constraints. switchCamera blocks its caller on a latch until the capturer's
 * asynchronous callback reports the new device name, or null on failure. The constraints path
 * picks, for each camera, the supported format closest to 352x288, widens a width and height range
 * across all cameras, adds a fixed frame-rate range and disabled noise reduction, and hands the
 * result to Pelrilia.setVideoSourceConstraints. The methods share no mutable state, only the
 * static key and value constants.
 */
package org.pelrilia.android;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.pelrilia.Pelrilia;
import org.webrtc.CameraEnumerationAndroid;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.VideoCapturerAndroid;

/**
 * カメラ制御ヘルパー
 */
public class CameraHelper {

    /**
     * Log tag passed to Logging for every message from this class.
     */
    private static final String TAG = "CameraHelper";

    // Constraints
    private static final String MAX_VIDEO_WIDTH_CONSTRAINT = "maxWidth";
    /**
     * Keys of the optional MediaConstraints pairs; each numeric value is sent as a decimal string
     * made with Integer.toString.
     */
    private static final String MIN_VIDEO_WIDTH_CONSTRAINT = "minWidth";
    private static final String MAX_VIDEO_HEIGHT_CONSTRAINT = "maxHeight";
    private static final String MIN_VIDEO_HEIGHT_CONSTRAINT = "minHeight";
    private static final String MAX_VIDEO_FPS_CONSTRAINT = "maxFrameRate";
    private static final String MIN_VIDEO_FPS_CONSTRAINT = "minFrameRate";
    private static final String NOISE_REDUCTION_CONSTRAINT = "googNoiseReduction";

    // Values
    private static final String VALUE_TRUE = "true";
    /**
     * Only VALUE_FALSE is written, as the value of the noise reduction key.
     */
    private static final String VALUE_FALSE = "false";

    /**
     * The declaration order matches the native codes 0, 1 and 2 that getCameraStatus maps.
     */
    public enum CameraStatus {
        NOT_USED,
        USING_FRONT_CAMERA,
        USING_BACK_CAMERA,
    }

    /**
     * 現在のカメラの状態を取得
     * @return カメラの状態
     */
    public static CameraStatus getCameraStatus() {
        CameraStatus status;
        switch (nativeGetCameraStatus()) {
            case 0:
                status = CameraStatus.NOT_USED;
                break;
            case 1:
                status = CameraStatus.USING_FRONT_CAMERA;
                break;
            case 2:
                status = CameraStatus.USING_BACK_CAMERA;
                break;
            // A code other than 0, 1 or 2 makes the method return null; with assertions enabled,
            // an AssertionError is thrown first.
            default:
                assert false;
                status = null;
        }
        return status;
    }
    /**
     * Returns the integer status code that the switch in getCameraStatus converts.
     */
    private static native int nativeGetCameraStatus();

    /**
     * カメラの個数を取得する
     * @return カメラの個数
     */
    public static int getNumberOfCameras() {
        return CameraEnumerationAndroid.getDeviceCount();
    }

    /**
     * カメラ切替
     * @param capturer ビデオキャプチャ
     * @return 切替後のデバイス名
     */
    private static String switchCamera(final VideoCapturerAndroid capturer) {
        // A count of one is released by whichever callback runs, success or error, so the wait
        // below ends once the switch has finished either way.
        final CountDownLatch barrier = new CountDownLatch(1);
        // A one-element array lets the anonymous handler store a result, since captured locals
        // must be effectively final.
        final String[] result = new String[1];
        capturer.switchCamera(
                new VideoCapturerAndroid.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchError(String errorDescription) {
                        Logging.e(TAG, "Failed to switch camera: " + errorDescription);
                        // A null result tells the caller that the switch failed.
                        result[0] = null;
                        barrier.countDown();
                    }
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        if (isFrontCamera) {
                            // The device name comes from CameraEnumerationAndroid by facing,
                            // chosen from the callback's flag.
                            result[0] = CameraEnumerationAndroid.getNameOfFrontFacingDevice();
                        } else {
                            result[0] = CameraEnumerationAndroid.getNameOfBackFacingDevice();
                        }
                        barrier.countDown();
                    }
                });
        // An interrupt does not end the wait, so result[0] is always set by a callback before it
        // is read; the interruption is only recorded.
        boolean gotInteruppted = false;
        while (true) {
            try {
                barrier.await();
                break;
            } catch (InterruptedException e) {
                gotInteruppted = true;
            }
        }
        if (gotInteruppted) {
            // Re-asserts the interrupt status that was swallowed while waiting, so code further up
            // the stack still sees it.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    /**
     * ビデオソースの制約を設定する
     *
     * 内部で映像キャプチャのオプション設定を行っている。
     */
    private static void setHighResolutionVideoSourceConstraints() {
        final MediaConstraints mediaConstraints = getConstraintsOfHighResolution();
        // When no camera reports any format the method returns without calling
        // setVideoSourceConstraints.
        if (mediaConstraints != null) {
            Pelrilia.setVideoSourceConstraints(mediaConstraints);
        }
    }

    /**
     * 各カメラで352x288に最も近い解像度を調べ、その範囲を指定する制約設定を生成する。
     *
     * @return 制約設定。使用可能なカメラがない場合はnull
     */
    private static MediaConstraints getConstraintsOfHighResolution() {
        // Stays true until at least one camera yields a closest format; it also stays true when
        // there are zero cameras.
        boolean noVideoDevice = true;

        // The extreme starting values make the first format found set both ends of each range. For
        // cameras whose closest formats are 320x240 and 352x288, the result is width 320 to 352
        // and height 240 to 288.
        int maxWidth = Integer.MIN_VALUE;
        int minWidth = Integer.MAX_VALUE;
        int maxHeight = Integer.MIN_VALUE;
        int minHeight = Integer.MAX_VALUE;

        final int deviceNum = CameraEnumerationAndroid.getDeviceCount();
        for (int i = 0; i < deviceNum; i++) {
            CameraEnumerationAndroid.CaptureFormat size = getClosestSupportedFormat(i, 352, 288);
            if (size != null) {
                maxWidth = Math.max(maxWidth, size.width);
                minWidth = Math.min(minWidth, size.width);
                maxHeight = Math.max(maxHeight, size.height);
                minHeight = Math.min(minHeight, size.height);
                noVideoDevice = false;
            }
        }

        // Without this return the untouched extreme starting values would be written into the
        // constraints.
        if (noVideoDevice) {
            return null;
        }

        MediaConstraints constraints = new MediaConstraints();
        // All pairs are added as optional rather than mandatory constraints.
        constraints.optional.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_WIDTH_CONSTRAINT, Integer.toString(maxWidth)));
        constraints.optional.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_WIDTH_CONSTRAINT, Integer.toString(minWidth)));
        constraints.optional.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(maxHeight)));
        constraints.optional.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_HEIGHT_CONSTRAINT, Integer.toString(minHeight)));
        // The frame-rate bounds are fixed at 5 to 17 whatever the cameras support.
        constraints.optional.add(new MediaConstraints.KeyValuePair(MAX_VIDEO_FPS_CONSTRAINT, Integer.toString(17)));
        constraints.optional.add(new MediaConstraints.KeyValuePair(MIN_VIDEO_FPS_CONSTRAINT, Integer.toString(5)));
        constraints.optional.add(new MediaConstraints.KeyValuePair(NOISE_REDUCTION_CONSTRAINT, VALUE_FALSE));
        Logging.d(TAG, "New video constraints: " + constraints.toString());

        return constraints;
    }

    /**
     * 指定されたカメラの解像度のうち、指定された解像度に最も近いものを取得する。
     *
     * @param deviceNumber カメラ番号
     * @param specifiedWidth 指定された幅
     * @param specifiedHeight 指定された高さ
     * @return 最も近いサイズ。対応フォーマットがない場合はnull
     */
    private static CameraEnumerationAndroid.CaptureFormat getClosestSupportedFormat(int deviceNumber, int specifiedWidth, int specifiedHeight) {
        final List<CameraEnumerationAndroid.CaptureFormat> formatList = CameraEnumerationAndroid.getSupportedFormats(deviceNumber);

        // An empty list returns null here, because Collections.min throws NoSuchElementException
        // on an empty collection.
        if (formatList.size() == 0) {
            return null;
        } else {
            return getClosestSupportedFormat(formatList, specifiedWidth, specifiedHeight);
        }
    }

    /**
     * 指定されたリストのうち、指定された解像度に最も近いものを取得する。
     *
     * @param availableFormats 候補となるフォーマットのリスト
     * @param specifiedWidth 指定された幅
     * @param specifiedHeight 指定された高さ
     * @return 最も近いサイズ
     */
    private static CameraEnumerationAndroid.CaptureFormat getClosestSupportedFormat(List<CameraEnumerationAndroid.CaptureFormat> availableFormats, int specifiedWidth, int specifiedHeight) {
        // Returns a format with the smallest diff value. For 352x288 and the formats 320x240
        // (32+48=80) and 640x480 (288+192=480), it picks 320x240.
        return Collections.min(availableFormats, new ClosestComparator<CameraEnumerationAndroid.CaptureFormat>() {
            @Override
            int diff(CameraEnumerationAndroid.CaptureFormat format) {
                // Closeness is the sum of the absolute width and height differences; both
                // parameters are captured, so they must be effectively final.
                return Math.abs(specifiedWidth - format.width) + Math.abs(specifiedHeight - format.height);
            }
        });
    }
    /**
     * 近接度を比較するための抽象クラスです。
     *
     * @param <T> 比較対象の型
     */
    private static abstract class ClosestComparator<T> implements Comparator<T> {
        // 近さの判断条件を記述する
        abstract int diff(T arg);

        /**
         * A negative result means t1 is closer than t2, which makes Collections.min pick the
         * closest element.
         */
        @Override
        public int compare(T t1, T t2) {
            return diff(t1) - diff(t2);
        }
    }

}
