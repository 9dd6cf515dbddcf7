package standin;

import com.welrorel.thrift.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Access server stand-in, people calls: friends (made by CallCalls through makeFriends), blocks
 * ("don't show me X's dates"), hides ("don't show X my dates"), reports and expectations.
 */
public abstract class PeopleCalls extends AccountCalls {
    /** Intimacy of a new friendship, in percent as the friend screens show it. */
    protected static final int START_INTIMACY = 100;
    private static final int PAGE = 20;

    /** One friendship, shared by both sides. */
    protected static class Friendship {
        /** In microseconds, as the app reads become_friends_time. */
        public final long since = System.currentTimeMillis() * 1000;
        public int intimacy = START_INTIMACY;
    }

    private final Map<String, LinkedHashMap<String, Friendship>> friends = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Long>> blocks = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Long>> hides = new HashMap<>();
    private final Map<String, LinkedHashMap<String, Long>> expecters = new HashMap<>();
    /** Every report that reached the server: "REPORTER user|activity ID: REASON", in arrival order. */
    public final List<String> reports = java.util.Collections.synchronizedList(new ArrayList<>());

    protected PeopleCalls(PushServer push) {
        super(push);
    }

    private static <V> LinkedHashMap<String, V> of(Map<String, LinkedHashMap<String, V>> map, String uid) {
        return map.computeIfAbsent(uid, k -> new LinkedHashMap<>());
    }

    /** Records a friendship and tells both sides (MSG_NEW_FRIEND from the other, with the other's User). */
    protected synchronized void makeFriends(String a, String b) {
        if (a.equals(b) || account(a) == null || account(b) == null || friendship(a, b) != null) return;
        Friendship f = new Friendship();
        of(friends, a).put(b, f);
        of(friends, b).put(a, f);
        StandIns.log(a + " and " + b + " became friends");
        for (String[] pair : new String[][]{{a, b}, {b, a}}) {
            Msg msg = newMsg(pair[1], MType.MSG_NEW_FRIEND);
            msg.setUser(friendUser(pair[1], f));
            send(pair[0], msg);
        }
    }

    /** Seeds a friendship for tests, as a mutual like or an accepted meet does. */
    public void befriend(String uidA, String uidB) {
        makeFriends(uidA, uidB);
    }

    protected synchronized Friendship friendship(String a, String b) {
        Map<String, Friendship> mine = friends.get(a);
        return mine == null ? null : mine.get(b);
    }

    /** Whether "by" has blocked "who" (by no longer sees who's dates). */
    protected synchronized boolean isBlocked(String by, String who) {
        Map<String, Long> set = blocks.get(by);
        return set != null && set.containsKey(who);
    }

    /** Whether "me" has hidden my dates from "other". */
    protected synchronized boolean isHiddenFrom(String me, String other) {
        Map<String, Long> set = hides.get(me);
        return set != null && set.containsKey(other);
    }

    /** The users expecting uid to publish a date; they stop expecting (for EventCalls on a new date). */
    protected synchronized List<String> takeExpecters(String uid) {
        Map<String, Long> set = expecters.remove(uid);
        return set == null ? new ArrayList<>() : new ArrayList<>(set.keySet());
    }

    private User friendUser(String uid, Friendship f) {
        User user = new User(account(uid).user);
        user.setBecome_friends_time(f.since);
        user.setIntimacy(f.intimacy);
        return user;
    }

    private BlockedUser blockedUser(String uid, long time) {
        User user = account(uid).user;
        return new BlockedUser(uid, user.getNickname(), user.getAvatar(), time);
    }

    private ReturnCode relate(String uid, String token, String target, Map<String, LinkedHashMap<String, Long>> map, boolean add) {
        if (authed(uid, token) == null) return ReturnCode.AuthFailed;
        if (uid.equals(target)) return ReturnCode.InvalidParam;
        if (account(target) == null) return ReturnCode.NotFound;
        if (add) of(map, uid).putIfAbsent(target, System.currentTimeMillis());
        else of(map, uid).remove(target);
        return ReturnCode.Success;
    }

    private List<BlockedUser> listOf(Map<String, Long> set) {
        List<BlockedUser> list = new ArrayList<>();
        if (set != null) set.forEach((uid, time) -> {
            if (account(uid) != null) list.add(blockedUser(uid, time));
        });
        return list;
    }

    @Override
    public synchronized UpdateUserInfoAns UpdateUserInfo(UpdateUserInfoReq req) {
        UpdateUserInfoAns ans = super.UpdateUserInfo(req);
        if (ans.getRet() == ReturnCode.Success && friends.containsKey(req.getUid()))
            for (String friend : friends.get(req.getUid()).keySet())
                send(friend, newMsg(req.getUid(), MType.MSG_FRIEND_PROFILE_CHANGED));
        return ans;
    }

    @Override
    public synchronized GetFriendsAns GetFriends(GetFriendsReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new GetFriendsAns(ReturnCode.AuthFailed, 0);
        List<User> all = new ArrayList<>();
        of(friends, req.getUid()).forEach((uid, f) -> {
            if (account(uid) != null) all.add(friendUser(uid, f));
        });
        int from = (int) Math.max(0, req.getCheckpoint());
        int to = Math.min(all.size(), from + PAGE);
        List<User> page = from < to ? new ArrayList<>(all.subList(from, to)) : new ArrayList<>();
        return new GetFriendsAns(ReturnCode.Success, to < all.size() ? to : 0).setFriends(page);
    }

    @Override
    public synchronized GetFriendInfoAns GetFriendInfo(GetFriendInfoReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new GetFriendInfoAns(ReturnCode.AuthFailed);
        Friendship f = friendship(req.getUid(), req.getTarget_uid());
        if (f == null || account(req.getTarget_uid()) == null) return new GetFriendInfoAns(ReturnCode.NotFound);
        return new GetFriendInfoAns(ReturnCode.Success).setInfo(friendUser(req.getTarget_uid(), f));
    }

    @Override
    public synchronized RemoveFriendAns RemoveFriend(RemoveFriendReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new RemoveFriendAns(ReturnCode.AuthFailed);
        if (friendship(req.getUid(), req.getTarget_uid()) == null) return new RemoveFriendAns(ReturnCode.NotFound);
        friends.get(req.getUid()).remove(req.getTarget_uid());
        friends.get(req.getTarget_uid()).remove(req.getUid());
        send(req.getTarget_uid(), newMsg(req.getUid(), MType.MSG_BE_REMOVED));
        return new RemoveFriendAns(ReturnCode.Success);
    }

    @Override
    public synchronized BlockUserAns BlockUser(BlockUserReq req) {
        return new BlockUserAns(relate(req.getUid(), req.getToken(), req.getTarget_uid(), blocks, true));
    }

    @Override
    public synchronized CancelBlockingUserAns CancelBlockingUser(CancelBlockingUserReq req) {
        return new CancelBlockingUserAns(relate(req.getUid(), req.getToken(), req.getTarget_uid(), blocks, false));
    }

    @Override
    public synchronized GetBlockedUsersAns GetBlockedUsers(GetBlockedUsersReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new GetBlockedUsersAns(ReturnCode.AuthFailed);
        return new GetBlockedUsersAns(ReturnCode.Success).setUsers(listOf(blocks.get(req.getUid())));
    }

    @Override
    public synchronized HideMeAns HideMe(HideMeReq req) {
        return new HideMeAns(relate(req.getUid(), req.getToken(), req.getTarget_uid(), hides, true));
    }

    @Override
    public synchronized CancelHidingMeAns CancelHidingMe(CancelHidingMeReq req) {
        return new CancelHidingMeAns(relate(req.getUid(), req.getToken(), req.getTarget_uid(), hides, false));
    }

    @Override
    public synchronized GetUsersHiddenFromAns GetUsersHiddenFrom(GetUsersHiddenFromReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new GetUsersHiddenFromAns(ReturnCode.AuthFailed);
        return new GetUsersHiddenFromAns(ReturnCode.Success).setUsers(listOf(hides.get(req.getUid())));
    }

    @Override
    public synchronized ReportUserAns ReportUser(ReportUserReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new ReportUserAns(ReturnCode.AuthFailed);
        if (account(req.getTarget_uid()) == null) return new ReportUserAns(ReturnCode.NotFound);
        reports.add(req.getUid() + " user " + req.getTarget_uid() + ": " + req.getReason());
        StandIns.log(req.getUid() + " reported " + req.getTarget_uid() + ": " + req.getReason());
        return new ReportUserAns(ReturnCode.Success);
    }

    @Override
    public synchronized ExpectUserAns ExpectUser(ExpectUserReq req) {
        Account me = authed(req.getUid(), req.getToken());
        if (me == null) return new ExpectUserAns(ReturnCode.AuthFailed, 0);
        String target = req.getTarget_uid();
        if (target.equals(req.getUid())) return new ExpectUserAns(ReturnCode.InvalidParam, 0);
        if (account(target) == null) return new ExpectUserAns(ReturnCode.NotFound, 0);
        LinkedHashMap<String, Long> set = of(expecters, target);
        if (set.putIfAbsent(req.getUid(), System.currentTimeMillis()) == null) {
            Msg msg = newMsg(req.getUid(), MType.MSG_EXPECT);
            msg.setUser(new User(me.user));
            send(target, msg);
        }
        return new ExpectUserAns(ReturnCode.Success, set.size());
    }

    @Override
    public synchronized IsExpectingUserAns IsExpectingUser(IsExpectingUserReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new IsExpectingUserAns(ReturnCode.AuthFailed, false, 0);
        Map<String, Long> set = expecters.get(req.getTarget_uid());
        return new IsExpectingUserAns(ReturnCode.Success, set != null && set.containsKey(req.getUid()),
                set == null ? 0 : set.size());
    }

    @Override
    public synchronized GetExpectingsAns GetExpectings(GetExpectingsReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new GetExpectingsAns(ReturnCode.AuthFailed, 0, 0);
        List<ExpectingUser> all = new ArrayList<>();
        of(expecters, req.getUid()).forEach((uid, time) -> {
            Account account = account(uid);
            if (account != null) all.add(new ExpectingUser(uid, account.user.getNickname(), account.user.getAvatar(), time));
        });
        int from = (int) Math.max(0, req.getCheckpoint());
        int to = Math.min(all.size(), from + PAGE);
        List<ExpectingUser> page = from < to ? new ArrayList<>(all.subList(from, to)) : new ArrayList<>();
        return new GetExpectingsAns(ReturnCode.Success, all.size(), to < all.size() ? to : 0).setUsers(page);
    }
}
