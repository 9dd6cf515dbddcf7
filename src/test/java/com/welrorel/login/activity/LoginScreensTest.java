/*
 * Walks the login screens as a user would and checks that each one shows its key views. First come
 * the entry with both its fragments, then the phone input reached by tapping the entry button,
 * then the country code list reached from the code name. Finally it opens the entry directly with
 * type 1 and checks the dialog that appears.
 */
package com.welrorel.login.activity;

import static com.welrorel.host.Screens.assertFragmentsShown;
import static com.welrorel.host.Screens.assertShown;
import static com.welrorel.host.Screens.intent;
import static com.welrorel.host.Screens.open;
import static com.welrorel.host.Screens.tap;

import android.app.Activity;

import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.login.activity.entry.LoginEntryActivity;
import com.welrorel.login.activity.entry.SampleFragment;
import com.welrorel.login.activity.entry.TutorialFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The entry screen with its fragments, the country code list, and the entry's kicked-out dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class LoginScreensTest {
    @Test
    public void entryCountryCodeAndKickedDialogShow() throws Exception {
        AppDriver.standIns();
        AppDriver.launch(null);
        Activity entry = AppDriver.follow(15000);
        assertShown(entry.getWindow().getDecorView(), R.id.login_entry_fragment_1, R.id.login_entry_fragment_2, R.id.login_entry_btn);
        assertFragmentsShown(entry, SampleFragment.class, TutorialFragment.class);
        // tap waits out the click window, follows the started activity and checks the listed views
        // on it.
        Activity phone = tap(entry, R.id.login_entry_btn, R.id.login_phone_input_edit, R.id.login_phone_input_code_name);
        tap(phone, R.id.login_phone_input_code_name, R.id.country_code_select_list, R.id.country_code_select_index);

        // The type extra set to 1 makes the entry show the dialog checked next. getLatestDialog
        // returns the most recently shown dialog.
        open(intent(LoginEntryActivity.class, "type", 1), R.id.login_entry_btn);
        assertShown(ShadowDialog.getLatestDialog(), R.id.dialog_title, R.id.dialog_blue_btn);
    }
}
