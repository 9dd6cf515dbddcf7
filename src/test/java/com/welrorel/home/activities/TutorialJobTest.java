/*
 * Drives a signed-in user through the settings "more" screen, checking each tutorial page and
 * where each other entry leads. Screens the test must use are built with AppDriver.follow, which
 * takes the app's next started intent and creates, starts and resumes that activity. Entries whose
 * target only needs naming go through opens(), which reads the intent without building the screen.
 * Both helpers read the same recorded queue of starts, so each tap that starts a screen must be
 * checked before the next one.
 */
package com.welrorel.home.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import com.welrorel.giftshop.activities.CoinRechargeActivity;
import com.welrorel.giftshop.activities.MyEarningsActivity;
import com.welrorel.giftshop.activities.MyScoresActivity;
import com.welrorel.home.activities.account.MyAccountActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.welrorel.thrift.Gender;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN", shadows = RegionDecoderShadow.class)
public class TutorialJobTest {
    /** Settings > more > tutorials: each help screen shows its picture and closes; the other entries open theirs. */
    @Test
    public void tutorialsAndHelp() throws Exception {
        // The nickname given here is what the local detail screen is expected to show at the end.
        Activity home = AppDriver.signIn(AppDriver.standIns(), "13800000240", "Tom", Gender.MALE);
        PeopleSteps.tap(home.findViewById(R.id.home_tab_setting));
        PeopleSteps.tap(PeopleSteps.shown(home.getWindow().getDecorView(), R.id.setting_more));
        // The "more" screen stays alive for the rest of the test: the tutorial list and every
        // later entry are reached from it.
        Activity more = AppDriver.follow(5000);
        PeopleSteps.tap(more.findViewById(R.id.setting_tutorial));
        Activity tutorials = AppDriver.follow(5000);

        PeopleSteps.tap(tutorials.findViewById(R.id.setting_tutorial_play));
        // Each help page is followed and closed before the next tutorial entry is tapped, so the
        // next follow picks up the page just opened.
        showsAndCloses(PlayTutorialActivity.class, R.id.tav_image_btn_left);
        PeopleSteps.tap(tutorials.findViewById(R.id.setting_tutorial_charm_and_sincerity));
        showsAndCloses(CharmAndSincerityUsefulActivity.class, R.id.title_return);
        PeopleSteps.tap(tutorials.findViewById(R.id.setting_tutorial_how_to_meet));
        showsAndCloses(HowToMeetActivity.class, R.id.how_to_meet_back);
        PeopleSteps.tap(tutorials.findViewById(R.id.setting_tutorial_back));
        // Once the list finishes, the more screen is again the one the following entries are
        // tapped on.
        assertTrue(tutorials.isFinishing());

        opens(more, R.id.setting_my_scores, MyScoresActivity.class.getName());
        opens(more, R.id.setting_my_info, UserInfoEditActivity.class.getName());
        opens(more, R.id.setting_my_account, MyAccountActivity.class.getName());
        opens(more, R.id.setting_my_rose, MyEarningsActivity.class.getName());
        opens(more, R.id.setting_my_coin, CoinRechargeActivity.class.getName());
        opens(more, R.id.setting_my_privacy, SettingPrivacyActivity.class.getName());
        PeopleSteps.tap(more.findViewById(R.id.setting_contact_us));
        // Contact us opens a dialog, not a screen; its first visible text must include the app's
        // email string.
        String noMail = AppDriver.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
        assertTrue(noMail, noMail.contains(more.getString(R.string.app_name_email)));
        PeopleSteps.tap(more.findViewById(R.id.setting_rate_us));
        // Rate us starts a viewing intent outside the app, so only the recorded intent is checked
        // and nothing is built.
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertTrue(rate.getDataString().startsWith("http://android.myapp.com/myapp/detail.htm?apkName="));

        Activity local = Screens.open(Screens.intent(LocalDetailActivity.class));
        assertTrue(AppDriver.visibleTexts(local).contains("Tom"));
        opens(local, R.id.local_detail_more, SettingMoreActivity.class.getName());
    }

    /**
     * Waits up to 5 s for the page, checks that both big images have a drawable, then taps the
     * given back view; a page closed by another id would fail the isFinishing check.
     */
    private static void showsAndCloses(Class<? extends Activity> cls, int backId) throws Exception {
        Activity help = AppDriver.follow(5000);
        assertEquals(cls, help.getClass());
        assertNotNull(((ImageView) help.findViewById(R.id.big_image_1)).getDrawable());
        assertNotNull(((ImageView) help.findViewById(R.id.big_image_2)).getDrawable());
        PeopleSteps.tap(help.findViewById(backId));
        assertTrue(help.isFinishing());
    }

    /**
     * The new screen is never created, so from stays on top for the next call; a start left unread
     * by an earlier tap would be compared here instead.
     */
    private static void opens(Activity from, int id, String cls) {
        PeopleSteps.tap(from.findViewById(id));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(cls, next.getComponent().getClassName());
    }
}
