/*
 * Shows a tall raw image that explains charm and sincerity, in Chinese or English depending on
 * CommonUtils.isZh. The image is split between two image views. The screen opens and closes with
 * flip animations and runs the account check on each resume.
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

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CharmAndSincerityUsefulActivity extends AppCompatActivity {
    @ViewInject(R.id.big_image_1) private ImageView image_1;
    @ViewInject(R.id.big_image_2) private ImageView image_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
        x.view().inject(this);

        MyFacade.setContext(this);

        BitmapRegionDecoder decoder = null;
        try {
            // If opening the stream fails, decoder stays null and both views stay empty.
            decoder = BitmapRegionDecoder.newInstance(this.getResources().openRawResource(CommonUtils.isZh() ? R.raw.what_is_charm_and_sincerity : R.raw.what_is_charm_and_sincerity_en), false);
        } catch (IOException e) {
            LogUtil.e(e.getMessage());
        }
        if (decoder != null) {
            try {
                // Split the tall image into an upper and a lower half
                int width = decoder.getWidth();
                int height = decoder.getHeight();
                // Rect bottoms are exclusive, so for a height of 3001, height / 2 = 1500 and the
                // halves cover rows 0–1499 and 1500–3000 with no gap or overlap.
                image_1.setImageBitmap(decoder.decodeRegion(new Rect(0, 0, width, height / 2), null));
                image_2.setImageBitmap(decoder.decodeRegion(new Rect(0, height / 2, width, height), null));
            } catch (Exception e) {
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

    @Event({R.id.title_text, R.id.title_return})
    private void onTapBack(View v) {
        finish();
    }

    /**
     * Overridden so every way of closing, including taps on the title text or return button, plays
     * the close animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
    }
}
