/*
 * Makes both settings sources unreadable, then confirms a phone number. It checks that the confirm
 * ends with the connect-failure dialog and the progress view hidden.
 */
package com.welrorel.login.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.HttpStandIn;

/** A phone check whose settings pull fails (server text and bundled text both unreadable). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class PullSettingFailTest {

    @Test
    public void failedPullEndsTheProgressWithTheConnectMessage() throws Exception {
        HttpStandIn.settings = "not a settings text";
        AppDriver.standIns();
        AppDriver.launch(null);
        Activity entry = AppDriver.follow(15000);
        AppDriver.click(entry.findViewById(R.id.login_entry_btn));
        Activity input = AppDriver.follow(5000);
        // The registered extractor is swapped for one built on R.raw.emoticons, so the bundled
        // fallback is not settings text either and both sources fail.
        SettingExtractor.remove();
        MyFacade.get().registerMediator(new SettingExtractor(R.raw.emoticons));

        ((EditText) input.findViewById(R.id.login_phone_input_edit)).setText("13800138101");
        AppDriver.idle(100);
        AppDriver.click(input.findViewById(R.id.login_phone_input_confirm));
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTexts(dialog.getWindow().getDecorView()).contains("网络连接失败，请检查网络后重试"));
        // GONE shows that the failure path also closed the progress view, not only that it showed
        // the dialog.
        assertEquals(View.GONE, input.findViewById(R.id.login_phone_progress).getVisibility());
    }
}
