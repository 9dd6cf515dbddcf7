/*
 * Checks, screen by screen, that the views around a user's own published event appear. Two users
 * are set up. The signed-in user's event is created by a direct CreateActivity request, and a
 * second user's event is later opened by deep link. The own event screen is opened by intent, its
 * popup dialog is dismissed, and then the edit screen, the place search, the share sheet and the
 * close confirmation are each opened in turn. Each one is checked only by the view ids it must
 * show; nothing is submitted to the server.
 */
package com.welrorel.event.activity;

import static com.welrorel.host.Screens.assertFragmentsShown;
import static com.welrorel.host.Screens.assertShown;
import static com.welrorel.host.Screens.intent;
import static com.welrorel.host.Screens.open;
import static com.welrorel.host.Screens.tap;

import android.app.Activity;

import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.event.EventDriver;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.thrift.CreateActivityReq;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.Gift;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AccessHandler;

/** The player's own published event: its screen with the published dialog, edit, place search, share and stop. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class EventScreensTest {
    @Test
    public void myEventScreensShow() throws Exception {
        AccessHandler server = EventDriver.start();
        LoginAns me = AppDriver.otherUser(server, "13900001401", "Eve", Gender.FEMALE);
        // Built as a raw request instead of through EventDriver.publish so every field is set
        // explicitly. The place name also fills the detailed place, and that same text is awaited
        // on the screen further down.
        String eid = server.CreateActivity(new CreateActivityReq().setUid(me.getUid()).setToken(me.getToken()).setTitle("Coffee").setDesc("Come along").setCover("covers/coffee")
                .setTarget_gender(Gender.UNSET).setPlace("天安门").setLongitude(116.3975).setLatitude(39.9087)
                .setDuration(86400).setPlace_longitude(116.3975).setPlace_latitude(39.9087).setDetailed_place("天安门")
                .setGift(new Gift(0))).getCreated().getAid();
        LoginAns ann = AppDriver.otherUser(server, "13900001402", "Ann", Gender.FEMALE);
        // This event belongs to a different user, so at the end it opens in the general detail
        // screen rather than the owner's screen.
        String annEvent = EventDriver.publish(server, ann, "Tea", "天安门", EventDriver.LAT, EventDriver.LNG, 0).getAid();
        Activity home = AppDriver.signIn(server, "13900001401", "Eve", Gender.FEMALE);
        AppDriver.click(home.findViewById(R.id.home_tab_notification));
        // The own event screen is opened by id, so the event first has to turn up in
        // MyEventManager's lookup by that id, after the notification tab is opened.
        AppDriver.idleUntil(() -> MyEventManager.get().findBySQL(eid) != null, 10000);

        // Passing the "publish" extra is what this test pairs with a dialog showing at once. That
        // dialog is dismissed before the place text is awaited.
        Activity mine = open(intent(MyPublishedEventActivity.class, "eID", eid, "publish", ""),
                R.id.my_date_detail_edit, R.id.my_date_detail_share, R.id.my_date_detail_close);
        assertShown(ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(mine).contains("天安门"), 5000);

        Activity edit = tap(mine, R.id.my_date_detail_edit, R.id.event_edit_done, R.id.event_edit_place_editor);
        // The place search is opened directly with a prefilled place instead of from the edit
        // screen's place field. The edit screen is finished afterwards so it does not stay on top.
        open(intent(LocationSearchActivity.class, "EXTRA_PLACE", "天安门"), R.id.location_search_input, R.id.location_search_city);
        edit.finish();

        AppDriver.click(mine.findViewById(R.id.my_date_detail_share));
        assertShown(ShadowDialog.getLatestDialog(), R.id.share_weixin, R.id.share_copy);
        ShadowDialog.getLatestDialog().dismiss();
        AppDriver.click(mine.findViewById(R.id.my_date_detail_close));
        // After the share sheet is dismissed, the close button has to raise a confirmation dialog
        // with a title and two buttons; it is left open, so nothing is closed on the server.
        assertShown(ShadowDialog.getLatestDialog(), R.id.dialog_title, R.id.dialog_blue_btn, R.id.dialog_yellow_btn);

        // The deep-link extras open another user's event. The wait for its title checks that the
        // detail fragment has loaded the event, not just that it was attached.
        Activity detail = open(intent(EventDetailActivity.class, "eID", annEvent, "single", true, "deep_link", true));
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(detail).contains("Tea"), 5000);
        assertFragmentsShown(detail, EventDetailFragment.class);
    }
}
