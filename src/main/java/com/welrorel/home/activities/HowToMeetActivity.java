/*
 * Shows the how-to-meet tutorial picture split across two image views. The raw image for the
 * device language is decoded in two halves with BitmapRegionDecoder, one half per view, and either
 * back tap closes the screen with the flip animation. On each resume it makes itself the facade
 * context again and requests an account check.
 */
package com.welrorel.home.activities;

import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;

import java.io.IOException;
import java.io.InputStream;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HowToMeetActivity extends AppCompatActivity {
    @ViewInject(R.id.big_image_1)
    private ImageView image_1;
    @ViewInject(R.id.big_image_2)
    private ImageView image_2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
        x.view().inject(this);
        MyFacade.setContext(this);

        BitmapRegionDecoder decoder = null;
        try {
            // The Chinese image is used when CommonUtils.isZh() is true, the English one
            // otherwise.
            InputStream inputStream = getResources().openRawResource(
                    CommonUtils.isZh() ? R.raw.how_to_meet : R.raw.how_to_meet_en
            );
            decoder = BitmapRegionDecoder.newInstance(inputStream, false);
        }
        catch (IOException ex) {
            LogUtil.e(ex.getMessage());
        }
        // If the image could not be opened both views stay empty; decode errors are only logged.
        if (decoder != null) {
            try {
                int width = decoder.getWidth();
                int height = decoder.getHeight();
                // Integer split: a 1001-pixel-tall image gives 500, so the top view gets rows
                // 0–499 and the bottom view rows 500–1000, because Rect's bottom edge is
                // exclusive.
                int height_50 = height / 2;
                image_1.setImageBitmap(decoder.decodeRegion(new Rect(0, 0, width, height_50), null));
                image_2.setImageBitmap(decoder.decodeRegion(new Rect(0, height_50, width, height), null));
            }
            catch (Exception e) {
                LogUtil.e(e.getMessage(), e);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        MyFacade.setContext(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");
    }

    /**
     * Both view ids in the annotation route their taps here.
     */
    @Event({2131559051, 2131559052})
    private void onTapBack(View v) {
        this.finish();
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
    }
}
