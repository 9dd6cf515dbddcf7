/*
 * Checks the people calls (friends, blocking, hiding, reporting and expecting) by running the
 * app's request classes for the signed-in player against an AccessHandler server, with a second
 * account as the target of each call. run turns each request's callback into a return value: a
 * results map on success, or null with the static failed holding the code. list adds a non-null
 * assertion before reading a list by key. Friendship is set up directly on the server, and the
 * reverse side of expecting is read with the second account's own token.
 */
package com.welrorel.thrift.requests;

import static org.junit.Assert.*;

import com.welrorel.host.AppDriver;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.BlockedUser;
import com.welrorel.thrift.ExpectingUser;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.LoginAns;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import standin.AccessHandler;

/** The people calls through the app's own request classes against the stand-in: each answer follows from the calls before. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class PeopleRequestsTest {
    /**
     * Shared by run and the assertions. run clears it first, so it only holds the code from the
     * most recent request.
     */
    private static ReturnCode failed;

    /** Runs a request as the app does (on the calling thread); its results, or null with failed set. */
    private static HashMap<String, Object> run(Function<RequestBase.OnResultListener, RequestBase> make) {
        // A one-slot array lets the anonymous listener hand the map back, since it cannot assign
        // to a local variable.
        @SuppressWarnings("unchecked")
        HashMap<String, Object>[] out = new HashMap[1];
        failed = null;
        make.apply(new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                // A null results map becomes an empty one, so a null return from run always means
                // failure or no callback.
                out[0] = results == null ? new HashMap<>() : results;
            }

            @Override
            public void onFailure(ReturnCode code) {
                failed = code;
            }
        }).run();
        return out[0];
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(HashMap<String, Object> results, String key) {
        // Puts the failure code in the message, so a failed list call says why instead of failing
        // later on a null.
        assertNotNull("failed: " + failed, results);
        return (List<T>) results.get(key);
    }

    @Test
    public void peopleCalls() throws Exception {
        AccessHandler server = AppDriver.standIns();
        LoginAns lily = AppDriver.otherUser(server, "13800000271", "Lily", Gender.FEMALE);
        AppDriver.signIn(server, "13800000270", "Tom", Gender.MALE);
        AppDriver.idle(2000);
        // The player's uid and token are read from PlayerProxy after signIn. The second account's
        // uid is the target of every call below.
        String me = PlayerProxy.get().getUID(), token = PlayerProxy.get().getToken(), her = lily.getUid();

        assertTrue(list(run(l -> new FriendListFetchRequest(me, token, -1, l)), FriendListFetchRequest.FRIEND_LIST).isEmpty());
        // Fetching an account that is not a friend gives no results and the NotFound code.
        assertNull(run(l -> new FriendFetchRequest(me, token, her, l)));
        assertEquals(ReturnCode.NotFound, failed);
        // The friendship is made directly on the server, because no request class here adds
        // friends.
        server.befriend(me, her);
        List<User> friends = list(run(l -> new FriendListFetchRequest(me, token, -1, l)), FriendListFetchRequest.FRIEND_LIST);
        assertEquals("Lily", friends.get(0).getNickname());
        assertEquals("Lily", ((User) run(l -> new FriendFetchRequest(me, token, her, l)).get(FriendFetchRequest.USER_INFO)).getNickname());
        assertNotNull(run(l -> new RemoveFriendRequest(me, token, her, l)));
        assertTrue(list(run(l -> new FriendListFetchRequest(me, token, -1, l)), FriendListFetchRequest.FRIEND_LIST).isEmpty());
        // Removing a friend that is already removed fails, so run returns null.
        assertNull(run(l -> new RemoveFriendRequest(me, token, her, l)));

        assertNotNull(run(l -> new BlockUserRequest(me, token, her, l)));
        List<BlockedUser> blocked = list(run(l -> new GetBlockedUsersRequest(me, token, l)), GetBlockedUsersRequest.BlockedUsers);
        assertEquals(her, blocked.get(0).getUid());
        assertNotNull(run(l -> new CancelBlockingUserRequest(me, token, her, l)));
        assertTrue(list(run(l -> new GetBlockedUsersRequest(me, token, l)), GetBlockedUsersRequest.BlockedUsers).isEmpty());

        assertNotNull(run(l -> new HideMeRequest(me, token, her, l)));
        // Inside this stream T is inferred as Object, which is why each entry is cast to
        // BlockedUser.
        assertEquals(her, list(run(l -> new GetUsersHiddenFromRequest(me, token, l)), GetUsersHiddenFromRequest.UsersHiddenFrom)
                .stream().map(b -> ((BlockedUser) b).getUid()).findFirst().orElse(null));
        assertNotNull(run(l -> new CancelHidingMeRequest(me, token, her, l)));
        assertTrue(list(run(l -> new GetUsersHiddenFromRequest(me, token, l)), GetUsersHiddenFromRequest.UsersHiddenFrom).isEmpty());

        assertNotNull(run(l -> new ReportUserRequest(me, token, her, "spam", l)));
        // The server logs each report as a string. The newest entry must name reporter, target and
        // reason in this format.
        assertEquals(me + " user " + her + ": spam", server.reports.get(server.reports.size() - 1));

        // The player starts out not expecting the second account. One expect call makes both
        // counts 1, and the second account then finds the player in its own expecting list.
        assertEquals(false, run(l -> new IsExpectingUserRequest(me, token, her, l)).get(IsExpectingUserRequest.IS_EXPECTING));
        assertEquals(1, run(l -> new ExpectUserRequest(me, token, her, l)).get(ExpectUserRequest.TOTAL_EXPECTING));
        HashMap<String, Object> is = run(l -> new IsExpectingUserRequest(me, token, her, l));
        assertEquals(true, is.get(IsExpectingUserRequest.IS_EXPECTING));
        assertEquals(1, is.get(IsExpectingUserRequest.USER_COUNT));
        List<ExpectingUser> expecting = list(run(l -> new GetExpectingsRequest(her, lily.getToken(), -1, l)), GetExpectingsRequest.USER_LIST);
        assertEquals("Tom", expecting.get(0).getNickname());
    }
}
