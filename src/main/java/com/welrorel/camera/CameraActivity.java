/*
 * Full-screen capture screen built in code: a preview surface fills the window, and a black bar at
 * the bottom holds cancel, shutter, flash and camera-switch controls. It hands the surface and bar
 * to the shared CameraInterface and gets the saved photo back through takePhotoDone. The result is
 * preset to cancel at creation and overwritten only on success. For clip modes, the clip screen's
 * result is relayed from onActivityResult. Flash changes go to the camera when one is open and are
 * otherwise only stored.
 */
package com.welrorel.camera;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.album.model.AlbumProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.activities.PhotoClipActivity;
import com.welrorel.host.R;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.util.LocalDisplay;

/**
 * Takes a photo through CameraInterface. Extra "MODE" is an AlbumProxy.ALBUM_MODE ordinal: for
 * AVATAR and COVER the photo is cut in PhotoClipActivity and returned as 1002 with "imagePath";
 * otherwise it is returned as 1001 with "photoPath". Leaving without a photo returns 1000.
 */
public class CameraActivity extends AppCompatActivity {

    public static final int RESULT_CANCEL = 1000;
    public static final int RESULT_DONE = 1001;
    public static final int RESULT_DONE_CUT = 1002;
    /**
     * Request code that marks the clip screen's answer in onActivityResult.
     */
    private static final int CLIP_CODE = 1;

    /**
     * Stays CHAT, the direct RESULT_DONE path, unless the intent carries a valid ordinal.
     */
    private AlbumProxy.ALBUM_MODE MODE = AlbumProxy.ALBUM_MODE.CHAT;
    private CameraSurfaceView _surfaceView;
    private View _toolsLayout;
    private TextView _flash;
    /**
     * Set on a shutter tap and cleared in takePhotoDone, so repeated taps during one capture start
     * only one doTakePicture.
     */
    private boolean _taking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Repeated in onResume so the facade points back here whenever this screen returns to the
        // front.
        MyFacade.setContext(this);
        // Back, the cancel label, or any finish before a photo arrives therefore reports
        // RESULT_CANCEL. Later setResult calls replace it.
        setResult(RESULT_CANCEL, new Intent());
        int mode = getIntent().getIntExtra("MODE", AlbumProxy.ALBUM_MODE.CHAT.ordinal());
        // Out-of-range values such as -1, or one equal to the enum's size, are ignored and leave
        // CHAT.
        if (mode >= 0 && mode < AlbumProxy.ALBUM_MODE.values().length) {
            MODE = AlbumProxy.ALBUM_MODE.values()[mode];
        }
        // Must come before the camera setup below, because buildView creates _surfaceView and
        // _toolsLayout.
        setContentView(buildView());

        CameraInterface camera = CameraInterface.getInstance();
        camera.setSurfaceView(_surfaceView);
        camera.setToolsLayout(_toolsLayout);
        // Posted so it runs after layout, when getY holds the bar's real position; before layout
        // it reads 0. Example: a bar top of 1800 px over a 1080 px wide surface gives 1.667.
        _toolsLayout.post(new Runnable() {
            @Override
            public void run() {
                // The kept part of the photo is what shows above the tools bar.
                CameraInterface.getInstance().setHRateW(_toolsLayout.getY() / (float) _surfaceView.getWidth());
            }
        });
        // Needs _flash, which buildView created.
        updateFlashLabel();
    }

    private View buildView() {
        RelativeLayout root = new RelativeLayout(this);
        root.setBackgroundColor(Color.BLACK);
        _surfaceView = new CameraSurfaceView(this);
        root.addView(_surfaceView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout tools = new LinearLayout(this);
        tools.setOrientation(LinearLayout.HORIZONTAL);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        tools.setBackgroundColor(Color.BLACK);
        // The bar is aligned to the bottom over the full-screen surface, so it covers the bottom
        // of the preview.
        RelativeLayout.LayoutParams toolsParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LocalDisplay.dp2px(120));
        toolsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        root.addView(tools, toolsParams);
        _toolsLayout = tools;

        TextView cancel = label(getString(R.string.common_cancel));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Each of the three columns has width 0 and weight 1, so the bar splits into equal thirds.
        tools.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        FrameLayout shutterFrame = new FrameLayout(this);
        View shutter = new View(this);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        shutter.setBackground(circle);
        shutter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!_taking) {
                    _taking = true;
                    // Passes this activity so CameraInterface can call takePhotoDone on it.
                    CameraInterface.getInstance().doTakePicture(CameraActivity.this);
                }
            }
        });
        shutterFrame.addView(shutter, new FrameLayout.LayoutParams(LocalDisplay.dp2px(72), LocalDisplay.dp2px(72), Gravity.CENTER));
        tools.addView(shutterFrame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        _flash = label("");
        _flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTapFlash();
            }
        });
        // Flash and switch are stacked with weight 1 each, so each takes half the column's height.
        right.addView(_flash, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        TextView change = label("\u21BB");
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching reuses the current surface holder and the screen ratio.
                CameraInterface.getInstance().doChangeCamera(_surfaceView.getSurfaceHolder(), CameraSurfaceView.getPreviewRate());
            }
        });
        right.addView(change, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        tools.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        return root;
    }

    private TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /** Cycles auto, on, off. */
    private void onTapFlash() {
        String mode = CameraInterface.getInstance().getFlashMode();
        // Any other value, including null or a mode outside the three, moves to auto.
        String next = Camera.Parameters.FLASH_MODE_AUTO.equals(mode) ? Camera.Parameters.FLASH_MODE_ON
                : Camera.Parameters.FLASH_MODE_ON.equals(mode) ? Camera.Parameters.FLASH_MODE_OFF
                : Camera.Parameters.FLASH_MODE_AUTO;
        try {
            CameraInterface.getInstance().changeFlashMode(_surfaceView.getSurfaceHolder(), CameraSurfaceView.getPreviewRate(), next);
        } catch (RuntimeException e) {
            // No open camera: the mode is kept for the next start.
            CameraInterface.getInstance().setFlashMode(next);
        }
        // Runs after both branches, since the stored mode changed either way.
        updateFlashLabel();
    }

    private void updateFlashLabel() {
        // Shows the lightning sign followed by the raw mode string.
        _flash.setText("\u26A1" + CameraInterface.getInstance().getFlashMode());
    }

    /**
     * Called by CameraInterface once the photo is saved.
     */
    public void takePhotoDone(String path) {
        _taking = false;
        if (MODE == AlbumProxy.ALBUM_MODE.AVATAR || MODE == AlbumProxy.ALBUM_MODE.COVER) {
            Intent intent = new Intent(this, PhotoClipActivity.class);
            intent.putExtra(PhotoClipActivity.EXTRA_IMAGE_PATH, path);
            // The flag tells the clip screen which of the two modes it serves.
            intent.putExtra(PhotoClipActivity.EXTRA_IS_COVER, MODE == AlbumProxy.ALBUM_MODE.COVER);
            // This screen stays open; the clip result comes back under CLIP_CODE.
            startActivityForResult(intent, CLIP_CODE);
        } else {
            Intent intent = new Intent();
            intent.putExtra("photoPath", path);
            setResult(RESULT_DONE, intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != CLIP_CODE) {
            return;
        }
        // A done result without data is handled like a cancel.
        if (resultCode == PhotoClipActivity.RESULT_DONE && data != null) {
            Intent intent = new Intent();
            intent.putExtra("imagePath", data.getStringExtra(PhotoClipActivity.EXTRA_IMAGE_PATH));
            setResult(RESULT_DONE_CUT, intent);
            finish();
        } else {
            // Cutting was cancelled: back to the live preview for another shot.
            try {
                CameraInterface.getInstance().reShowTakePhoto();
            } catch (RuntimeException e) {
                // The surface will restart the preview when it is created again.
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyFacade.setContext(this);
        // Analytics session tracking, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
