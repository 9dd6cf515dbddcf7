package com.welrorel.rose.views;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.session.CallSide;
import com.welrorel.thrift.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.AccessHandler;

/** Job 5, the other side: a fan (raw device) asks the publisher (the app) to meet; he holds too few roses for his gift, then rejects. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class RoseMeetReceiveJobTest {
    @Test
    public void meetRequestShortOfRosesThenReject() throws Exception {
        AccessHandler server = EventDriver.start();
        LoginAns tom = AppDriver.otherUser(server, "13900015101", "Tom", Gender.MALE);
        // The event id is used again by Lily's like and by the meet request.
        String aid = EventDriver.publish(server, tom, "Tea at the Forbidden City", "故宫博物院", EventDriver.LAT, EventDriver.LNG, 10).getAid();
        EventDriver.giveRoses(server, tom, "rose_6");
        LoginAns lily = AppDriver.otherUser(server, "13900015102", "Lily", Gender.FEMALE);
        EventDriver.giveRoses(server, lily, "rose_30");
        server.LikeActivity(new LikeActivityReq(lily.getUid(), lily.getToken(), aid, new Gift(6)));
        FragmentActivity home = (FragmentActivity) CallSide.signInOnline(server, "13900015101", "Tom", Gender.MALE);
        // on a device the push service starts before the home screen, which then takes the facade's context back
        MyFacade.setContext(home);
        // Waits until the app holds a coin count of 6 from the server, before any meet arrives.
        AppDriver.idleUntil(() -> PlayerProxy.get().getCoinsNumber() == 6, 10000);
        ListView homeList = home.findViewById(R.id.date_list);
        // Waits for exactly one row in the home list before the request is sent.
        AppDriver.idleUntil(() -> EventDriver.rows(homeList) == 1, 15000);
        // Listens as Lily, so the test can await the messages the app sends to her.
        CallSide other = new CallSide(lily.getUid());

        // The meet id is kept so the rejection can be matched to this request.
        long meet = server.RequestMeet(new RequestMeetReq(lily.getUid(), lily.getToken(), tom.getUid(), aid)).getMeet_id();
        AppDriver.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("meet") != null, 10000);
        // The dialog's decor view is the root from which its texts and buttons are looked up.
        View ask = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("meet")).getDialog().getWindow().getDecorView();
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(ask).contains("Lily"), 5000);
        TextView accept = ask.findViewById(R.id.rose_rev_meet_accept);
        assertEquals("购买玫瑰", accept.getText().toString());
        EventDriver.tap(accept);
        // instanceof is false while the tag finds nothing, so this waits until the fragment exists
        // and has the right type.
        AppDriver.idleUntil(() -> home.getSupportFragmentManager().findFragmentByTag("meet_not_enough") instanceof RoseMeetNotEnoughDialog, 5000);

        EventDriver.tap(ask.findViewById(R.id.rose_rev_meet_reject));
        assertEquals(meet, other.await(MType.MSG_REJECT_MEET, 5000).getMeet_id());
        // A balance still at 6 shows that neither the buy offer nor the rejection changed Tom's
        // coins.
        assertEquals(6, server.GetBalance(new GetBalanceReq(tom.getUid(), PlayerProxy.get().getToken())).getCoins());

        // the screen turns while the offer to buy still shows: the new screen has no button to pin it to, so it closes
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("meet_not_enough"));
        Bundle turned = new Bundle();
        // onSaveInstanceState is not public, so it is called through reflection to fill the bundle
        // as a turn of the screen would.
        ReflectionHelpers.callInstanceMethod(home, "onSaveInstanceState", ClassParameter.from(Bundle.class, turned));
        // Builds a new activity from the same class and intent with the saved bundle, so its
        // fragments are restored from that state.
        FragmentActivity after = Robolectric.buildActivity(home.getClass(), home.getIntent()).setup(turned).get();
        // Lets the restored fragments settle before the lookup.
        AppDriver.idle(500);
        assertNull(after.getSupportFragmentManager().findFragmentByTag("meet_not_enough"));
    }
}
