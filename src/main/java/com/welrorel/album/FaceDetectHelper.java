/*
 * Checks whether a bitmap shows exactly one face, first with Android's on-device FaceDetector and
 * then, when needed, with a remote face-detection REST client. It reports the outcome as one of
 * three UI notifications that carry the isRegister flag. It is a PureMVC proxy held by the facade
 * and is created on the first get(). detect() stamps the call time and runs local detection in the
 * background, then either reports success at once or hands a JPEG of the bitmap to DetectionTask.
 * The shared time stamp lets a task and its timeout tell whether they still belong to the newest
 * detect() call, so only that call reports.
 */
package com.welrorel.album;

import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.os.AsyncTask;

import com.microsoft.projectoxford.face.FaceServiceClient;
import com.microsoft.projectoxford.face.FaceServiceRestClient;
import com.microsoft.projectoxford.face.contract.Face;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.melnedor.ThreadHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class FaceDetectHelper extends Proxy {
    private static final String NAME = "FaceDetectHelper";
    /**
     * Milliseconds the remote call may take before the timeout falls back to the local result.
     */
    private static final int OUT_TIME = 10000;//检测超时

    public final static String UI_DETECT_SUCCEED = "UI_DETECT_SUCCEED";
    public final static String UI_DETECT_FAILURE_NONE = "UI_DETECT_FAILURE_NONE";
    public final static String UI_DETECT_FAILURE_MANY = "UI_DETECT_FAILURE_MANY";

    /**
     * Start stamp of the latest detect() call; DetectionTask compares its own copy with it to drop
     * stale results.
     */
    private long time;
    /**
     * True only when local detection found exactly one face and that face has confidence of at
     * least 0.51.
     */
    private boolean localResult = false;

    private FaceDetector myFaceDetect;
    private FaceDetector.Face[] myFace;

    private Face[] results;

    public FaceDetectHelper() {
        super(NAME, null);
    }

    public static void register() {
        MyFacade.get().registerProxy(new FaceDetectHelper());
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Registers the proxy lazily, so callers always get the instance held by the facade.
     */
    public static FaceDetectHelper get() {
        if (!MyFacade.get().hasProxy(NAME))
            register();
        return (FaceDetectHelper) MyFacade.get().retrieveProxy(NAME);
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    /**
     * Faces from the last current remote result; null after a failed call, and left unchanged when
     * only local detection ran.
     */
    public Face[] getResults() {
        return results;
    }

    public void detect(final Bitmap bitmap, final boolean isRegister) {
        time = System.currentTimeMillis();
        // A null bitmap is reported as no face, without starting any work.
        if (bitmap == null)
            MyFacade.get().sendUINotification(UI_DETECT_FAILURE_NONE, isRegister);
        else {
            x.task().run(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("FaceDetect : 开始本地识别 " + time + " 注册? " + isRegister);
                    // Searches for up to two faces so that a second face can be seen and rejected;
                    // findFaces fills myFace and returns the count.
                    myFaceDetect = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 2);
                    int fliter = 0;
                    int numberOfFaceDetected = 0;
                    myFace = new FaceDetector.Face[2];
                    numberOfFaceDetected = myFaceDetect.findFaces(bitmap, myFace);
                    if (myFace != null && myFace.length > 0) {
                        for (int j = 0; j < numberOfFaceDetected; j++) {
                            FaceDetector.Face fac = myFace[j];
                            LogUtil.d("FaceDetect : 本地识别 识别率: " + fac.confidence());
                            // Counts faces that pass the threshold; for example, faces at 0.6 and
                            // 0.4 give a count of 2 with 1 passing, so the check below fails.
                            if (fac.confidence() >= 0.51f) {
                                fliter++;
                            }
                        }
                    }
                    LogUtil.d("FaceDetect : 本地识别 找到 " + numberOfFaceDetected + " 张脸(" + fliter + ")");
                    if (numberOfFaceDetected != 1 || fliter != 1) {
                        localResult = false;
                    } else {
                        localResult = true;
                    }
                    // Registration always confirms remotely, even after a local pass; otherwise
                    // the remote call runs only when the local check failed.
                    if (isRegister || !localResult) {
                        LogUtil.d("FaceDetect : 开始微软API识别");
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output);
                        ByteArrayInputStream inputStream = new ByteArrayInputStream(output.toByteArray());
                        new DetectionTask(time, localResult, isRegister).execute(inputStream);
                    } else {
                        MyFacade.get().sendUINotification(UI_DETECT_SUCCEED, isRegister);
                    }
                }
            });
        }
    }

    /**
     * Runs one remote detection and keeps its own copies of the call stamp, local result and
     * isRegister, so a later detect() call cannot change them.
     */
    private class DetectionTask extends AsyncTask<InputStream, String, Face[]> {
        private boolean mSucceed = true;
        private boolean done = false;
        private boolean myLocalResult = false;
        private boolean isRegister = false;
        private long createTime;

        public DetectionTask(long t, boolean res, boolean r) {
            createTime = t;
            myLocalResult = res;
            isRegister = r;
        }

        @Override
        protected Face[] doInBackground(InputStream... params) {
            // useKeyFlag alternates the key per task: 0 picks the first string, 1 the debug one,
            // and 2 the first again.
            FaceServiceClient faceServiceClient = new FaceServiceRestClient(CommonUtils.getString(useKeyFlag++ % 2 == 0 ? R.string.MICROSOFT_FACE_PREVIEW_KEY : R.string.MICROSOFT_FACE_PREVIEW_KEY_DEBUG));
            // If no current result has arrived within OUT_TIME, reports the local verdict and sets
            // createTime to -1, so onPostExecute drops the late result.
            ThreadHelper.runDelay(OUT_TIME, new Runnable() {
                @Override
                public void run() {
                    if (!done && createTime == time) {
                        LogUtil.d("FaceDetect : 微软API识别超时 " + createTime);
                        createTime = -1;
                        if (myLocalResult) {
                            MyFacade.get().sendUINotification(UI_DETECT_SUCCEED, isRegister);
                        } else {
                            MyFacade.get().sendUINotification(UI_DETECT_FAILURE_NONE, isRegister);
                        }
                    }
                }
            });

            try {
                // Any exception, including a network failure, becomes mSucceed = false with a null
                // result.
                return faceServiceClient.detect(params[0], false, false, new FaceServiceClient.FaceAttributeType[0]);
            } catch (Exception e) {
                mSucceed = false;
                return null;
            }
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(String... progress) {

        }

        @Override
        protected void onPostExecute(Face[] result) {
            // Drops a result from a task that a newer detect() call replaced or whose timeout has
            // already reported.
            if (createTime != time) {
                LogUtil.d("FaceDetect : 微软API识别 已过时的 " + createTime + " (" + time + ")");
                return;
            }
            // Setting done keeps a pending timeout from sending a second notification.
            done = true;
            results = result;
            if (mSucceed) {
                // Exactly one remote face means success, two or more means many, and null or an
                // empty array means none.
                if (results != null && results.length == 1) {
                    LogUtil.d("FaceDetect : 微软API识别 成功");
                    MyFacade.get().sendUINotification(UI_DETECT_SUCCEED, isRegister);
                } else if (results != null && results.length != 0) {
                    LogUtil.d("FaceDetect : 微软API识别 失败-多张脸");
                    MyFacade.get().sendUINotification(UI_DETECT_FAILURE_MANY, isRegister);
                } else {
                    LogUtil.d("FaceDetect : 微软API识别 失败-无脸");
                    MyFacade.get().sendUINotification(UI_DETECT_FAILURE_NONE, isRegister);
                }
            } else {
                // When the remote call failed, the local verdict decides, just as in the timeout.
                LogUtil.d("FaceDetect : 微软API识别 网络错误");
                if (myLocalResult) {
                    MyFacade.get().sendUINotification(UI_DETECT_SUCCEED, isRegister);
                } else {
                    MyFacade.get().sendUINotification(UI_DETECT_FAILURE_NONE, isRegister);
                }
            }
        }
    }

    private int useKeyFlag = 0;
}
