/*
 * Follows a stranger from Tom's own page to her profile. Lily expects Tom on the server, so her
 * entry shows in his want-you list. From her profile Tom expects her back and later sees a date
 * she publishes. After the tap, both the server flag and the screen text are checked.
 */
package com.welrorel.home.activities;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.ExpectUserReq;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.IsExpectingUserReq;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AccessHandler;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class PeopleJobTest {
    /** A stranger who expects me shows on my page; her profile opens from there, I expect her, her date shows. */
    @Test
    public void strangerProfile() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = AppDriver.otherUser(server, "13800000211", "Lily", Gender.FEMALE);
        Activity home = AppDriver.signIn(server, "13800000210", "Tom", Gender.MALE);
        String me = PlayerProxy.get().getUID(), token = PlayerProxy.get().getToken();
        // This is set up before the setting tab opens; the list is then waited on until it holds
        // exactly her.
        server.ExpectUser(new ExpectUserReq(lily.getUid(), lily.getToken(), me));

        PeopleSteps.tap(home.findViewById(R.id.home_tab_setting));
        AdapterView<?> wantYou = home.findViewById(R.id.want_you_list);
        AppDriver.idleUntil(() -> wantYou.isShown() && wantYou.getChildCount() == 1, 10000);
        // performItemClick acts as a tap on the first row, position 0.
        wantYou.performItemClick(wantYou.getChildAt(0), 0, 0);
        Activity people = AppDriver.follow(5000);
        assertTrue(people instanceof PeopleDetailActivity);
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(people).contains("Lily"), 10000);

        // The expect control sits on the date tab's page and is shown only once that page is laid
        // out, so the test waits for it.
        PeopleSteps.tap(people.findViewById(R.id.people_detail_view_pager_tab_date));
        View expect = people.findViewById(R.id.want_others_to_publish_layout);
        AppDriver.idleUntil(expect::isShown, 5000);
        PeopleSteps.tap(expect);
        AppDriver.idleUntil(() -> people.findViewById(R.id.want_others_to_publish_icon_already).isShown(), 10000);
        assertTrue(server.IsExpectingUser(new IsExpectingUserReq(me, token, lily.getUid())).isResult());
        assertTrue(AppDriver.visibleTexts(people).contains(people.getString(R.string.expecting_others_text_already)));

        EventDriver.publish(server, lily, "Tea at noon", "天安门广场", EventDriver.LAT, EventDriver.LNG, 0);
        AppDriver.idle(3000); // a user's dates are fetched again no sooner than 3 s after the last fetch
        // Tapping the tab again fetches her dates anew, and they now include the one just
        // published.
        PeopleSteps.tap(people.findViewById(R.id.people_detail_view_pager_tab_date));
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(people).contains("Tea at noon"), 10000);
    }
}
