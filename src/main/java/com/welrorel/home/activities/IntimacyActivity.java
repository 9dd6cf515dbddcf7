/*
 * Shows the intimacy explanation picture across two image views. The language-specific raw image
 * is opened once and its upper and lower halves are decoded into the two views, so the full
 * picture is never decoded as one bitmap. Back taps close the screen with the flip animation. Each
 * resume makes it the facade context again and asks for an account check.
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

public class IntimacyActivity extends AppCompatActivity {
    @ViewInject(R.id.intimacy_1)
    private ImageView intimacy_1;
    @ViewInject(R.id.intimacy_2)
    private ImageView intimacy_2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intimacy);
        overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
        x.view().inject(this);
        MyFacade.setContext(this);


        BitmapRegionDecoder decoder = null;
        try {
            // The Chinese picture is chosen when CommonUtils.isZh() is true, the English one
            // otherwise.
            InputStream inputStream = getResources().openRawResource(
                    CommonUtils.isZh() ? R.raw.intimacy_photo : R.raw.intimacy_photo_en
            );
            decoder = BitmapRegionDecoder.newInstance(inputStream, false);
        }
        catch (IOException ex) {
            LogUtil.e(ex.getMessage());
        }
        // A failed open leaves both views blank; any decode failure is only logged.
        if (decoder != null) {
            try {
                int width = decoder.getWidth();
                int height = decoder.getHeight();
                // With an 800-pixel-tall image this is 400: the first view gets rows 0–399 and the
                // second rows 400–799, since Rect's bottom is exclusive. An odd height gives the
                // extra row to the lower half.
                int height_50 = height / 2;
                intimacy_1.setImageBitmap(decoder.decodeRegion(new Rect(0, 0, width, height_50), null));
                intimacy_2.setImageBitmap(decoder.decodeRegion(new Rect(0, height_50, width, height), null));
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
     * Taps on either view id listed here close the screen.
     */
    @Event({2131558798, 2131558799})
    private void onTapBack(View v) {
        this.finish();
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
    }

}
