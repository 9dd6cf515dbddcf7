/*
 * Walks one event through its life with the app's request classes and two accounts on an
 * AccessHandler server: the signed-in player hosts, and a second account browses and likes. The
 * steps must stay in order, since the create call's event id feeds every later request, the like
 * fills the fan list and the liked flag, and closing empties the nearby list and makes a second
 * like fail. Successful calls go through ok, and the one expected failure uses a Result directly.
 */
package com.welrorel.thrift.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrorel.event.EventDriver;
import com.welrorel.host.AppDriver;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.Gift;
import com.welrorel.thrift.LikedUser;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;

import standin.AccessHandler;

/** The event calls' request classes against the access stand-in: create, list nearby, like, fans, close, get. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class EventRequestsJobTest {
    /**
     * Records whichever callback the request fires. A failure sets only code, so data stays null,
     * and code stays null if no callback has fired at all.
     */
    private static final class Result implements RequestBase.OnResultListener {
        HashMap<String, Object> data;
        ReturnCode code;

        @Override
        public void onSuccess(HashMap<String, Object> results) {
            data = results;
            code = ReturnCode.Success;
        }

        @Override
        public void onFailure(ReturnCode c) {
            code = c;
        }
    }

    /**
     * Wraps the request around a fresh Result and runs it. The success assertion passes only if
     * run() has delivered the callback before it returns, since otherwise code is still null.
     * Returns the results map for the caller to read by key.
     */
    private static HashMap<String, Object> ok(java.util.function.Function<Result, RequestBase> request) {
        Result r = new Result();
        request.apply(r).run();
        assertEquals(ReturnCode.Success, r.code);
        return r.data;
    }

    @SuppressWarnings("unchecked")
    @Test
    public void createListLikeFansCloseGet() throws Exception {
        AccessHandler server = AppDriver.standIns();
        AppDriver.signIn(server, "13800000390", "Tom", Gender.MALE); // the app's settings name the access server
        // The signed-in account's uid and token are read from PlayerProxy and wrapped in a
        // LoginAns, so the host can be passed around the same way as the second account.
        LoginAns tom = new LoginAns().setUid(PlayerProxy.get().getUID()).setToken(PlayerProxy.get().getToken());
        LoginAns lily = AppDriver.otherUser(server, "13800000391", "Lily", Gender.FEMALE);
        // The second account gets roses before it likes. The like below passes 99, and the fan
        // list then reports a 99-rose gift.
        EventDriver.giveRoses(server, lily, "rose_298");

        String aid = (String) ok(l -> new DateCreateRequest(tom.getUid(), tom.getToken(), "Coffee", "A cup", "covers/coffee",
                Gender.UNSET, "王府井", 116.41, 39.91, 3600, 116.41, 39.91, "王府井大街255号", 99, l)).get(DateCreateRequest.AID);
        // The upload resends every field with a new title and a Gift of 99 where create took a
        // bare 99. The UPDATED activity must already carry the new title.
        Activity updated = (Activity) ok(l -> new DateUploadRequest(tom.getUid(), tom.getToken(), aid, "Coffee for two", "A cup",
                "covers/coffee", Gender.UNSET, "王府井", 116.41, 39.91, 3600, 116.41, 39.91, "王府井大街255号", new Gift(99), l))
                .get(DateUploadRequest.UPDATED);
        assertEquals("Coffee for two", updated.getTitle());

        List<Activity> nearby = (List<Activity>) ok(l -> new DateGetPublishRequest(Gender.FEMALE, 116.40, 39.90, -1, lily.getUid(), l))
                .get(DateGetPublishRequest.LIST);
        assertEquals(aid, nearby.get(0).getAid());
        assertEquals(1, ((List<Activity>) ok(l -> new DateGetByUserRequest(tom.getUid(), false, l)).get(DateGetByUserRequest.LIST)).size());

        ok(l -> new DateLikeRequest(lily.getUid(), lily.getToken(), aid, 99, l));
        List<LikedUser> fans = (List<LikedUser>) ok(l -> new FanFetchRequest(tom.getUid(), tom.getToken(), aid, -1, l)).get(FanFetchRequest.LIST);
        assertEquals("Lily", fans.get(0).getNickname());
        assertEquals(99, fans.get(0).getGift().getRoses());
        assertEquals(aid, ((List<Activity>) ok(l -> new DateGetMyLikedRequest(lily.getUid(), lily.getToken(), -1, l))
                .get(DateGetMyLikedRequest.LIST)).get(0).getAid());

        // Closing keeps the event readable by id, but the last check in this group expects it to
        // be gone from the nearby list.
        ok(l -> new DateCloseRequest(tom.getUid(), tom.getToken(), aid, l));
        HashMap<String, Object> got = ok(l -> new DateGetRequest(aid, lily.getUid(), true, l));
        assertEquals(ActivityState.CLOSED, ((Activity) got.get(DateGetRequest.DATE)).getState());
        assertEquals(1, ((Activity) got.get(DateGetRequest.DATE)).getLikes());
        assertEquals(true, got.get(DateGetRequest.LIKED));
        assertEquals(99, got.get(DateGetRequest.FOLLOW_ROSES));
        assertTrue(((List<Activity>) ok(l -> new DateGetPublishRequest(Gender.FEMALE, 116.40, 39.90, -1, lily.getUid(), l))
                .get(DateGetPublishRequest.LIST)).isEmpty());

        // the rest of the event calls
        Result twice = new Result();
        // Runs through a Result directly rather than ok, because this like is expected to fail
        // with InvalidState.
        new DateLikeRequest(lily.getUid(), lily.getToken(), aid, 0, twice).run();
        assertEquals("a closed event takes no likes", ReturnCode.InvalidState, twice.code);
        ok(l -> new DateDisLikeRequest(lily.getUid(), lily.getToken(), aid, l));
        assertEquals(1, ((List<Activity>) ok(l -> new DateGetMyPublishRequest(tom.getUid(), tom.getToken(), -1, l))
                .get(DateGetMyPublishRequest.LIST)).size());
        assertEquals(1, ((List<Activity>) ok(l -> new DateGetMyEventRequest(tom.getUid(), tom.getToken(), -1, l))
                .get(DateGetMyPublishRequest.LIST)).size());
        ok(l -> new ReportActivityRequest(lily.getUid(), lily.getToken(), aid, "spam", l));
        assertEquals(6, ((List<?>) ok(l -> new CoversGetRequest(tom.getUid(), tom.getToken(), l)).get(CoversGetRequest.LIST)).size());
        assertEquals(6, ((List<?>) ok(l -> new TopicsGetRequest(tom.getUid(), tom.getToken(), l)).get(TopicsGetRequest.LIST)).size());
        ok(l -> new DateRemoveRequest(tom.getUid(), tom.getToken(), aid, l));
        // Deletion is checked on the server's own record, read through server.activity, rather
        // than through a request class.
        assertEquals(ActivityState.DELETED, server.activity(aid).getState());
    }
}
