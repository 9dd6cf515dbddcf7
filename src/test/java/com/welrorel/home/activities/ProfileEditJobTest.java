/*
 * Edits Eve's own profile through the setting tab and checks the server's copy. Name and bio are
 * typed straight into their fields. The birthday is set through the date picker that the birthday
 * row opens. Done must close the screen before the server user is read.
 */
package com.welrorel.home.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** Job: edit one's own profile (name, bio and birthday) from the setting tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class ProfileEditJobTest {

    @Test
    public void editNameBioAndBirthday() throws Exception {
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
        // the birthday picker opens on the shown date; pick 20 May 1995
        tap(edit.findViewById(R.id.setting_edit_info_birthday));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens on 1990, the year the birthday row shows at this point.
        assertEquals(1990, picker.getDatePicker().getYear());
        // DatePickerDialog counts months from 0, so 1995, 4, 20 is the 20th of the fifth month and
        // must come back as 19950520.
        picker.updateDate(1995, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(300);
        tap(edit.findViewById(R.id.setting_edit_info_done));
        AppDriver.idleUntil(edit::isFinishing, 10000);
        User user = server.GetUserInfo(new GetUserInfoReq(PlayerProxy.get().getUID())).getUserinfo();
        assertEquals("Eva", user.getNickname());
        assertEquals("hiking", user.getBio());
        // The birthday is kept as a single yyyyMMdd number.
        assertEquals(19950520, user.getBirthday());
        // Gender was not edited, so it must come back unchanged.
        assertEquals(Gender.FEMALE, user.getGender());
    }

    /** A user's tap: xUtils drops a click within 300 ms of the one before. */
    private static void tap(View view) throws InterruptedException {
        // Thread.sleep lets real time pass without processing queued work, and the click must be
        // handled or the assert fails.
        Thread.sleep(350);
        assertTrue(view.performClick());
    }
}
