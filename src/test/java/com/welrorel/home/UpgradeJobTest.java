package com.welrorel.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.welrorel.host.AppDriver;
import com.welrorel.host.BuildConfig;
import com.welrorel.host.R;
import com.welrorel.login.activity.ForceUpdateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.HttpStandIn;

/** Job: the upgrade check on home finds a minimum version above this one and forces the upgrade. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class UpgradeJobTest {

    @Test
    public void minVersionAboveThisOneShowsForceUpdate() throws Exception {
        String settings = new String(Files.readAllBytes(Paths.get("src/main/res/raw/default_setting.txt")),
                StandardCharsets.UTF_8);
        // Only the rest of the minimum-version line is replaced, because the dot in the pattern
        // stops at the line end; 99.0.0 is above the 1.0.19 asserted next.
        HttpStandIn.settings = settings.replaceAll("client\\.min\\.version\\.android = .*", "client.min.version.android = 99.0.0");
        assertEquals("1.0.19", BuildConfig.VERSION_NAME);
        AppDriver.standIns();
        AppDriver.launch(null);
        Activity entry = AppDriver.follow(15000);
        AppDriver.click(entry.findViewById(R.id.login_entry_guest));
        Activity home = AppDriver.follow(5000);
        assertEquals(HomeActivity.class, home.getClass());

        // The dialog appears only after home's check returns, so the latest dialog is polled for
        // up to 15 s.
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ForceUpdateDialog, 15000);
        ForceUpdateDialog dialog = (ForceUpdateDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.force_update_btn_now).getVisibility());
    }
}
