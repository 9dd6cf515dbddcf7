package com.welrorel.home.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.GetUserInfoReq;
import com.welrorel.thrift.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

/** Job: edit one's own profile (name and bio) from the setting tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ProfileEditJobTest {

    @Test
    public void editNameAndBio() throws Exception {
        AccessHandler server = AppDriver.standIns();
        Activity home = AppDriver.signIn(server, "13800138051", "Eve", Gender.FEMALE);
        tap(home.findViewById(R.id.home_tab_setting));
        AppDriver.idle(300);
        tap(home.findViewById(R.id.setting_edit_profile));
        Activity edit = AppDriver.follow(5000);
        assertEquals(UserInfoEditActivity.class, edit.getClass());
        assertEquals("Eve", ((EditText) edit.findViewById(R.id.setting_edit_info_name)).getText().toString());

        ((EditText) edit.findViewById(R.id.setting_edit_info_name)).setText("Eva");
        ((EditText) edit.findViewById(R.id.setting_edit_info_bio)).setText("hiking");
        tap(edit.findViewById(R.id.setting_edit_info_done));
        AppDriver.idleUntil(edit::isFinishing, 10000);
        User user = server.GetUserInfo(new GetUserInfoReq(PlayerProxy.get().getUID())).getUserinfo();
        assertEquals("Eva", user.getNickname());
        assertEquals("hiking", user.getBio());
        assertEquals(Gender.FEMALE, user.getGender());
    }

    /** A user's tap: xUtils drops a click within 300 ms of the one before. */
    private static void tap(View view) throws InterruptedException {
        Thread.sleep(350);
        assertTrue(view.performClick());
    }
}
