/*
 * Builds and runs the call screen inside a given Activity. It inflates the layout, lets the window
 * show over the lock screen, and places the remote video and the local camera preview in two
 * frames. Each side is a BlurView or a SurfaceViewRenderer, chosen from blur options. onCreate
 * must run after the constructor: it reads those options, creates the EGL context the surface
 * renderers need, and installs both sides. The install*Frame methods add overlay view-models to
 * the main frame. Friend and like events rebuild a blurred side as a plain renderer. destroy tears
 * down overlays, the room and both renderers.
 */
package com.welrorel.session.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.R;
import com.welrorel.host.states.StateHandler;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.session.vms.CallEventVM;
import com.welrorel.session.vms.CallFriendAudioVM;
import com.welrorel.session.vms.CallFriendVideoVM;
import com.welrorel.session.vms.CallReceiveAudioVM;
import com.welrorel.session.vms.CallReceiveEventVM;
import com.welrorel.session.vms.CallReceiveVideoVM;
import com.welrorel.session.vms.CallSendAudioVM;
import com.welrorel.session.vms.CallSendEventVM;
import com.welrorel.session.vms.CallSendVideoVM;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.MType;
import com.melnedor.DeviceHelper;

import org.pelrilia.Pelrilia;
import org.pelrilia.Session;
import org.pelrilia.android.VideoRendererHelper;
import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CallMainBodyWindow {

    private boolean cameraOpened = false;
    /**
     * Loaded from the blur option bundle in onCreate. They pick BlurView versus
     * SurfaceViewRenderer for each side, and a rebuild sets them back to false once that side is
     * unblurred.
     */
    private boolean cameraBlur = false;
    private boolean remoteBlur = false;

    /**
     * Each wraps whichever view was installed for that side. The release methods dispose them and
     * set them to null.
     */
    private VideoRenderer remoteRenderer;
    private VideoRenderer cameraRenderer;

    /**
     * These keep the concrete view so the release methods can pick the right release call by type.
     * startRemoteRenderer and notifyBlurChanged also use them to tell a blurred side from a plain
     * one.
     */
    private View cameraView;
    private View remoteView;

    private Activity activity;

    /**
     * Created in onCreate and shared by every SurfaceViewRenderer.init call. Building any plain
     * renderer before onCreate would fail on a null egl.
     */
    private EglBase egl;

    /**
     * These annotated fields are filled by x.view().inject in the constructor and stay null until
     * then.
     */
    @ViewInject(R.id.call_main_body_frame)
    private FrameLayout frameLayout;

    @ViewInject(R.id.call_main_body_camera)
    private FrameLayout cameraFrame;

    @ViewInject(R.id.call_main_body_remote)
    private FrameLayout remoteFrame;

    /**
     * The remote and camera block images cover their video until the first frame is rendered, or
     * until an install or open method hides them.
     */
    @ViewInject(R.id.call_main_body_remote_block)
    private ImageView remoteBlock;

    @ViewInject(R.id.call_main_body_camera_block)
    private ImageView cameraBlock;

    public CallMainBodyWindow(Activity activity) {

        this.activity = activity;

        // The layout is inflated without a parent, then set as the whole content view.
        View view = LayoutInflater.from(activity).inflate(R.layout.call_main_body, null);
        activity.setContentView(view);

        // Injection uses the inflated view as its root, so it must come after inflation.
        x.view().inject(this, view);

        view.setSystemUiVisibility(View.INVISIBLE);
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // Plain assignment replaces any flags the window already had. These flags wake the screen,
        // show the call over the keyguard and keep the screen on.
        lp.flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        ;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);

    }

    /**
     * Steps run in order: cover the camera, drop overlay views and view-models, reset shared
     * state, remove the body view-model, and close the room. Only then are the camera and remote
     * renderers released.
     */
    public void destroy() {
        cameraBlock.setVisibility(View.VISIBLE);
        frameLayout.removeAllViews();
        removeVMs();

        StateHandler.reset();

        CallMainBodyVM.remove();

        VideoRoom.get().close();

        releaseCamera();
        releaseRemote();

        LogUtil.i("释放视频资源...OK");

    }

    public void onCreate() {
        // Bundle.getBoolean returns false for an absent key, so a missing option means no blur for
        // that side.
        Bundle bundle = CallMainBodyVM.get().getBlurOpt();
        remoteBlur = bundle.getBoolean("r");
        cameraBlur = bundle.getBoolean("l");

        // The EGL context must exist before either install call, because both plain branches init
        // their renderer with it.
        egl = EglBase.create();

        // Both install calls do nothing unless the room is a video room, leaving the renderers and
        // views null.
        installRemote();
        installCamera();

        // Sent only after both sides are installed.
        MyFacade.get().sendAsyncNotification("CallMainBodyCreated");

    }

    public void removeVMs() {
        CallSendVideoVM.remove();
        CallSendEventVM.remove();
        CallSendAudioVM.remove();

        CallReceiveEventVM.remove();
        CallReceiveVideoVM.remove();
        CallReceiveAudioVM.remove();

        CallFriendVideoVM.remove();
        CallFriendAudioVM.remove();

        CallEventVM.remove();
    }

    private void installCamera() {
        if (VideoRoom.get().isVideo() ) {
            // The camera starts full screen with its cover showing. Later frames shrink it with
            // buildCameraLayoutParams.
            cameraBlock.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            );

            buildCameraFrame(layoutParams);
        }
    }

    private void installRemote() {
        if (VideoRoom.get().isVideo()) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            );

            remoteBlock.setLayoutParams(layoutParams);
            remoteBlock.setVisibility(View.VISIBLE);

            View view;

            // The blurred branch wraps BlurView directly and needs no EGL init. It has no
            // first-frame callback, so its started notification comes from startRemoteRenderer
            // instead.
            if (remoteBlur) {
                BlurView blurView = new BlurView(activity);
                blurView.setBackgroundResource(R.color.colorPrimary);

                remoteRenderer = new VideoRenderer(blurView);
                remoteFrame.addView(blurView, layoutParams);

                view = blurView;

            } else {
                SurfaceViewRenderer surfaceViewRenderer = new SurfaceViewRenderer(activity);
                surfaceViewRenderer.init(egl.getEglBaseContext(), new RendererCommon.RendererEvents() {
                    @Override public void onFirstFrameRendered() {
                        // post runs the visibility change on the view's UI thread, not on the
                        // thread that delivered the callback.
                        remoteBlock.post(new Runnable() {
                            @Override
                            public void run() {
                                remoteBlock.setVisibility(View.GONE);
                            }
                        });
                        MyFacade.get().sendAsyncNotification("CallRemoteRendererStarted");
                    }

                    @Override public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {}
                });

                surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
                surfaceViewRenderer.setMirror(true);

                remoteRenderer = new VideoRenderer(surfaceViewRenderer);
                remoteFrame.addView(surfaceViewRenderer, layoutParams);

                view = surfaceViewRenderer;

                // A black frame fills the surface until the session attaches real remote video.
                VideoRendererHelper.renderBlackFrameTo(remoteRenderer);
            }

            remoteView = view;
        }
    }

    /**
     * Codes 251 and 252 register the audio and video send view-models, and 253 and 254 both
     * register the event one. Any other value registers nothing.
     */
    public void installSendFrame(int msgType) {
        switch (msgType) {
            case 251:
                CallSendAudioVM.register(frameLayout);
                break;

            case 252:
                CallSendVideoVM.register(frameLayout);
                break;
            case 253:
            case 254:
                CallSendEventVM.register(frameLayout);
                break;
        }
    }

    /**
     * Only MSG_CALL and MSG_DATE_CALL register a view-model. Any other MType adds nothing.
     */
    public void installReceiveFrame(MType mType, boolean isVideo, HumanEntity thinker) {
        switch (mType) {
            case MSG_CALL:
                if (isVideo) {
                    CallReceiveVideoVM.register(frameLayout, thinker);
                } else {
                    CallReceiveAudioVM.register(frameLayout, thinker);
                }
                break;
            case MSG_DATE_CALL:
                CallReceiveEventVM.register(frameLayout, thinker);
                break;
        }
    }

    public void openCamera() {
        // The cover is hidden whether or not the camera opened. The result is only stored.
        cameraOpened = Pelrilia.openCamera(Pelrilia.OpenCameraType.FRONT_PREFERRED);
        cameraBlock.setVisibility(View.GONE);
    }

    public void installEventCallFrame() {
        remoteBlock.setVisibility(View.GONE);
        cameraBlock.setVisibility(View.GONE);

        // The preview shrinks to a corner box sized by buildCameraLayoutParams.
        FrameLayout.LayoutParams layoutParams = buildCameraLayoutParams();

        // A blurred camera is closed and its views cleared, then rebuilt as a BlurView.
        // buildCameraBlurFrame reopens the camera itself.
        if (cameraBlur) {
            releaseCamera();
            cameraFrame.removeAllViews();
            buildCameraBlurFrame(layoutParams);
        } else {
            cameraFrame.setLayoutParams(layoutParams);
        }

        // The event view-model is told whether either side is blurred.
        CallEventVM.register(frameLayout, cameraBlur || remoteBlur);
    }

    public void installFriendVideoFrame() {
        remoteBlock.setVisibility(View.GONE);
        cameraBlock.setVisibility(View.GONE);

        FrameLayout.LayoutParams layoutParams = buildCameraLayoutParams();

        // Unlike the event frame, this only resizes the existing preview and never rebuilds it.
        cameraFrame.setLayoutParams(layoutParams);
        CallFriendVideoVM.register(frameLayout);
    }

    public void installFriendAudioFrame() {
        CallFriendAudioVM.register(frameLayout);
    }

    public void startRemoteRenderer() {
        // The remote renderer is attached to the room session. Any exception, including a null
        // session, is only logged.
        try {
            Session session = VideoRoom.get().getSession();
            session.setRemoteVideoRenderer(remoteRenderer);
            // A plain SurfaceViewRenderer sends this notification from its first-frame callback
            // instead.
            if (remoteView instanceof BlurView) {
                MyFacade.get().sendAsyncNotification("CallRemoteRendererStarted");
            }
        } catch (Exception ex) {
            LogUtil.e(ex.getMessage());
        }
    }

    /**
     * The camera is closed and the preview detached before the renderer is disposed and the view
     * released. An exception stops the remaining steps and is only logged.
     */
    private void releaseCamera() {

        try {
            Pelrilia.closeCamera();
            Pelrilia.setCameraPreviewRenderer(null);

            if (cameraRenderer != null) {
                cameraRenderer.dispose();
                cameraRenderer = null;
            }

            if (cameraView instanceof SurfaceViewRenderer) {
                SurfaceViewRenderer surfaceViewRenderer = (SurfaceViewRenderer) cameraView;
                surfaceViewRenderer.release();
            }

            if (cameraView instanceof BlurView) {
                BlurView blurView = (BlurView) cameraView;
                blurView.release();
            }

            cameraView = null;
        } catch (Exception ex) {
            LogUtil.e(ex.getMessage());
        }
    }

    private void buildCameraBlurFrame(FrameLayout.LayoutParams layoutParams) {
        // Built with the application context from x.app(), while the other renderers use the
        // Activity.
        BlurView blurView = new BlurView(x.app());
        blurView.setBackgroundResource(R.color.colorPrimary);

        cameraRenderer = new VideoRenderer(blurView);
        cameraFrame.addView(blurView);
        cameraFrame.setLayoutParams(layoutParams);

        cameraView = blurView;

        // The camera is opened before the preview renderer is attached to it.
        cameraOpened = Pelrilia.openCamera(Pelrilia.OpenCameraType.FRONT_PREFERRED);
        Pelrilia.setCameraPreviewRenderer(cameraRenderer);
    }

    /**
     * Builds a plain full preview but does not open the camera, so rebuild callers follow it with
     * openCamera.
     */
    private void buildCameraFrame(FrameLayout.LayoutParams layoutParams) {

        SurfaceViewRenderer surfaceViewRenderer = new SurfaceViewRenderer(activity);
        surfaceViewRenderer.init(egl.getEglBaseContext(), new RendererCommon.RendererEvents() {
            @Override public void onFirstFrameRendered() {
                LogUtil.i("onFirstFrameRendered");
                cameraBlock.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraBlock.setVisibility(View.GONE);
                    }
                });
            }

            @Override public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {}
        });

        // As a media overlay, the local surface draws above the remote SurfaceView.
        surfaceViewRenderer.setZOrderMediaOverlay(true);

        surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED);
        surfaceViewRenderer.setMirror(true);

        // The cover gets the same layout as the preview frame so it hides it exactly.
        cameraBlock.setLayoutParams(layoutParams);

        cameraRenderer = new VideoRenderer(surfaceViewRenderer);
        cameraFrame.addView(surfaceViewRenderer);
        cameraFrame.setLayoutParams(layoutParams);

        cameraView = surfaceViewRenderer;
        VideoRendererHelper.renderBlackFrameTo(cameraRenderer);
        Pelrilia.setCameraPreviewRenderer(cameraRenderer);

    }

    /**
     * The box width comes from local_view_w, and the height keeps the screen's aspect. For
     * example, a 1080x1920 screen gives a ratio of 1.777…, so a 270 px width gives round(479.99) =
     * 480 px. It is anchored to the top end corner.
     */
    private FrameLayout.LayoutParams buildCameraLayoutParams() {
        float screenHeight = DeviceHelper.SCREEN_HEIGHT_PIXELS;
        float screenWidth = DeviceHelper.SCREEN_WIDTH_PIXELS;
        // keep the local preview in the screen's aspect ratio
        float yRatio = screenHeight / screenWidth;

        int localViewW = x.app().getResources().getDimensionPixelSize(R.dimen.local_view_w);
        int localViewH = Math.round(localViewW * yRatio);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(localViewW, localViewH, Gravity.END | Gravity.TOP);

        int localMarginTop = activity.getResources().getDimensionPixelSize(R.dimen.local_margin_top);
        int localMarginEnd = activity.getResources().getDimensionPixelSize(R.dimen.local_margin_top);
        layoutParams.setMargins(0, localMarginTop, localMarginEnd, 0);
        return layoutParams;
    }

    /**
     * Mirrors releaseCamera for the remote side. An exception partway leaves the later fields
     * untouched and is only logged.
     */
    private void releaseRemote() {
        try {
            if (remoteRenderer != null) {
                remoteRenderer.dispose();
                remoteRenderer = null;
            }

            if (remoteView instanceof SurfaceViewRenderer) {
                SurfaceViewRenderer surfaceViewRenderer = (SurfaceViewRenderer) remoteView;
                surfaceViewRenderer.release();
            }

            if (remoteView instanceof BlurView) {
                BlurView blurView = (BlurView) remoteView;
                blurView.release();
            }

            remoteView = null;
        } catch (Exception ex) {
            LogUtil.e(ex.getMessage());
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Unblurs both sides. The remote side is reinstalled. The camera side is rebuilt and reopened,
     * since buildCameraFrame does not open it. The remote renderer is then attached again, because
     * a rebuild creates a new one.
     */
    private void rebuildVideoFrame() {
        if (remoteBlur) {
            remoteBlur = false;
            remoteFrame.removeAllViews();
            releaseRemote();
            installRemote();
        }

        if (cameraBlur) {
            cameraBlur = false;
            cameraFrame.removeAllViews();
            releaseCamera();

            FrameLayout.LayoutParams layoutParams = buildCameraLayoutParams();
            buildCameraFrame(layoutParams);
            openCamera();
        }

        startRemoteRenderer();
    }

    private void rebuildRemoteFrame(long sex) {
        // The remote side is rebuilt only when it is blurred and sex equals Gender.FEMALE's value.
        // In every case the current remote renderer is attached again.
        if (remoteBlur && sex == Gender.FEMALE.getValue()) {
            remoteBlur = false;
            remoteFrame.removeAllViews();
            releaseRemote();
            installRemote();
        }

        startRemoteRenderer();
    }

    private void rebuildCameraFrame(long sex) {

        // Like rebuildRemoteFrame, but for the camera. The rebuild happens only when the camera is
        // blurred and sex matches Gender.FEMALE.
        if (cameraBlur && sex == Gender.FEMALE.getValue()) {
            cameraBlur = false;
            cameraFrame.removeAllViews();
            releaseCamera();

            FrameLayout.LayoutParams layoutParams = buildCameraLayoutParams();
            buildCameraFrame(layoutParams);
            // As in rebuildVideoFrame, the camera is reopened here after rebuilding the preview.
            openCamera();

        }

        startRemoteRenderer();
    }

    public void onBecomeFriend() {
        // Both sides are unblurred before the friend video view-model is registered.
        rebuildVideoFrame();
        CallFriendVideoVM.register(frameLayout);
    }

    public void onLikeMe(long sex) {
        rebuildRemoteFrame(sex);
    }

    public void onLikeSuccess(long sex) {
        rebuildCameraFrame(sex);
    }

    /**
     * The same steps apply to each blurred side. For example, duration 12000 lowers the radius by
     * 0.1. Duration 1500 sets radius 2 and alpha 20. Duration 5000 raises alpha by 1. Plain
     * renderers are left unchanged.
     */
    public void notifyBlurChanged(long duration) {

        if (remoteView instanceof BlurView) {
            BlurView blurView = (BlurView) remoteView;
            if (duration > 10000) {
                blurView.setRadius(blurView.getRadius() - 0.1f);
            } else if (duration < 2000) {
                blurView.setRadius(2f);
                blurView.setSrcFrameAlpha(20);

            } else {
                int alpha = blurView.getSrcFrameAlpha();
                blurView.setSrcFrameAlpha(alpha + 1);
            }
        }

        if (cameraView instanceof BlurView) {
            BlurView blurView = (BlurView) cameraView;
            if (duration > 10000) {
                blurView.setRadius(blurView.getRadius() - 0.1f);
            } else if (duration < 2000) {
                blurView.setRadius(2f);
                blurView.setSrcFrameAlpha(20);
            } else {
                int alpha = blurView.getSrcFrameAlpha();
                blurView.setSrcFrameAlpha(alpha + 1);
            }
        }
    }


}
