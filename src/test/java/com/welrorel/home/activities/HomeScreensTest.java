/*
 * This test opens each profile, settings, privacy, tutorial, report, account and notification
 * screen through the shared Screens helpers. Each call pairs a screen with view ids. Where tap
 * returns an Activity, later taps continue from that screen. It also checks that the LocalDetailVM
 * mediator stays with the newer of two stacked profile screens after the older one finishes. It
 * ends by asking the home screen to show the auto-update dialog.
 */
package com.welrorel.home.activities;

import static com.welrorel.host.Screens.assertFragmentsShown;
import static com.welrorel.host.Screens.assertShown;
import static com.welrorel.host.Screens.intent;
import static com.welrorel.host.Screens.open;
import static com.welrorel.host.Screens.tap;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.welrorel.home.fragments.PhotoWallFragment;
import com.welrorel.home.fragments.notifaication.MyFollowEventFragment;
import com.welrorel.home.fragments.notifaication.MyPublishEventFragment;
import com.welrorel.home.fragments.notifaication.NotificationFragment;
import com.welrorel.home.fragments.notifaication.RecommendedFragment;
import com.welrorel.home.fragments.SubDateListFragment;
import com.welrorel.home.activities.account.NewPasswordActivity;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** The profile, settings, privacy, tutorial, report and account screens, opened as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class HomeScreensTest {
    @Test
    public void profileAndSettingsScreensShow() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns other = AppDriver.otherUser(server, "13900001102", "Penny", Gender.FEMALE);
        Activity home = AppDriver.signIn(server, "13900001101", "Homer", Gender.MALE);

        Activity local = open(intent(LocalDetailActivity.class), R.id.setting_photo, R.id.setting_name, R.id.setting_view_pager);
        assertFragmentsShown(local, PhotoWallFragment.class, SubDateListFragment.class);
        // a second profile screen on top takes the mediator; the first one closing leaves it there
        Activity top = open(intent(LocalDetailActivity.class));
        local.finish();
        assertSame(top, LocalDetailVM.get()._activity);
        // The remaining taps use the newer screen, since the first one has finished.
        local = top;
        tap(local, R.id.setting_photo_layout, R.id.change_avatar_photo, R.id.change_avatar_btn_change);
        tap(local, R.id.setting_cover, R.id.change_cover_photo, R.id.change_cover_change);
        tap(local, R.id.setting_bio, R.id.setting_edit_info_name, R.id.setting_edit_info_birthday);
        // The screen reached from "more" is kept so that the reset-phone flow can continue from
        // it.
        Activity account = tap(local, R.id.setting_more, R.id.setting_my_account_reset_phone);
        tap(account, R.id.setting_my_account_reset_phone, R.id.change_pw_by_code_phone_number, R.id.change_pw_by_code_fetch);

        Activity more = tap(local, R.id.setting_likes_layout, R.id.setting_my_info, R.id.setting_tutorial, R.id.version_tips);
        Activity tutorials = tap(more, R.id.setting_tutorial, R.id.setting_tutorial_play, R.id.setting_tutorial_how_to_meet);
        tap(tutorials, R.id.setting_tutorial_play, R.id.big_image_1);
        tap(tutorials, R.id.setting_tutorial_charm_and_sincerity, R.id.big_image_1);
        tap(tutorials, R.id.setting_tutorial_how_to_meet, R.id.big_image_1);
        Activity privacy = tap(more, R.id.setting_my_privacy, R.id.privacy_apply_for_visit, R.id.privacy_hidden_me_from);
        tap(privacy, R.id.privacy_apply_for_visit, R.id.setting_privacy_blocked_grid);
        tap(privacy, R.id.privacy_hidden_me_from, R.id.setting_privacy_users_hidden_from_grid);

        // The intent helper takes extras as key/value pairs after the class.
        Activity people = open(intent(PeopleDetailActivity.class, "uid", other.getUid(), "CAN_CALL", false, "EVENT_ID", ""),
                R.id.people_detail_photo, R.id.people_detail_name, R.id.people_detail_more);
        // Penny's name comes from the server, so the test waits up to 5 s for it to appear.
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(people).contains("Penny"), 5000);
        open(intent(IntimacyActivity.class), R.id.intimacy_1, R.id.intimacy_2);
        open(intent(FriendDetailIntimacyActivity.class));
        open(intent(NewPasswordActivity.class), R.id.new_pw_edit, R.id.new_pw_cancel);
        open(intent(ReportActivity.class, "IS_USER", true, "ID", PlayerProxy.get().getUID()),
                R.id.report_select_layout, R.id.report_content_layout_1, R.id.report_cancel);
        open(intent(ReportDoneActivity.class), R.id.report_done_layout, R.id.report_done);

        AppDriver.click(home.findViewById(R.id.home_tab_notification));
        // The half-second idle lets the notification tab attach its four fragments before they are
        // checked.
        AppDriver.idle(500);
        assertFragmentsShown(home, NotificationFragment.class, MyPublishEventFragment.class, MyFollowEventFragment.class,
                RecommendedFragment.class);
        ((com.welrorel.home.HomeActivity) home).notifyAutoUpdate();
        assertShown(ShadowDialog.getLatestDialog(), R.id.force_update_btn_now);
    }
}
