package com.welrorel.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welrorel.event.EventDriver;
import com.welrorel.event.activity.EventDetailActivity;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import io.branch.referral.Branch;
import standin.AccessHandler;
import standin.BranchApiStandIn;

/** Job: open the app from an event's link: the event's detail screen opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class DeepLinkJobTest {
    @Test
    public void openEventLink() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; org.xutils.x.Ext.setDebug(true);
        AccessHandler server = EventDriver.start();
        Branch.getInstance().setBranchRemoteInterface(new BranchApiStandIn()); Branch.getInstance().setDebug();
        LoginAns lily = AppDriver.otherUser(server, "13800000401", "Lily", Gender.FEMALE);
        String aid = EventDriver.publish(server, lily, "Coffee at Wangfujing", "王府井百货大楼", 39.9149, 116.4109, 0).getAid();
        AppDriver.signIn(server, "13800000400", "Tom", Gender.MALE);
        AppDriver.idle(3000);

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://welrorel.app.link/event?aid=" + aid))
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        AppDriver.launch(link);
        Activity next;
        do next = AppDriver.follow(15000); while (!(next instanceof EventDetailActivity));
        assertEquals(aid, next.getIntent().getStringExtra("eID"));
    }
}
