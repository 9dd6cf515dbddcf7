package standin;

import com.welrorel.thrift.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

/**
 * Access server stand-in, activities: create/update/close/remove, lists (nearby by distance, by
 * user, mine, liked), likes with roses, fans, reports, and random covers and presets from the
 * small sets below. Lists are paged by checkpoint: a page holds the items whose key is at most the
 * request's checkpoint (all for a negative one), highest key first; the answer's checkpoint is the
 * last item's key (the clients ask for checkpoint - 1 next), or 0 at the end of the liked and fan
 * lists (their clients stop there). Keys: nearby, distance then newest; mine, newest; liked and
 * fans, latest like.
 */
public abstract class EventCalls extends PeopleCalls {
    private static final int PAGE = 20;
    private static final long MAX_METERS = 20100000L;
    private static final String[] COVERS = {"coffee", "movie", "dinner", "hiking", "music", "museum",
            "beach", "karaoke", "books", "running", "games", "picnic"};
    /** title, description, place, seconds from now, covers, recommended hours (may be empty). */
    private static final String[][] PRESETS = {
            {"Coffee this afternoon", "A quiet cup and a chat.", "Cafe", "14400", "coffee books", "14 15 16"},
            {"Late movie", "Anyone up for the late show?", "Cinema", "21600", "movie", "19 20 21"},
            {"Dinner for two", "Trying the new place in town.", "Restaurant", "18000", "dinner", "18 19"},
            {"Weekend hike", "An easy trail, back before dark.", "Park", "172800", "hiking picnic", ""},
            {"Live music", "Small band, good sound.", "Bar", "28800", "music karaoke", "20 21 22"},
            {"Museum visit", "The new exhibition is open.", "Museum", "86400", "museum", "10 11 14"},
            {"Walk on the beach", "Sunset and sea air.", "Beach", "25200", "beach", ""},
            {"Karaoke night", "I sing badly, you too?", "KTV", "32400", "karaoke music", "20 21"},
            {"Book swap", "Bring one, take one.", "Library", "43200", "books coffee", ""},
            {"Morning run", "5 km, slow pace.", "Riverside", "57600", "running", "6 7 8"},
            {"Board games", "Looking for a second player.", "Game cafe", "14400", "games coffee", "15 16 19"},
            {"Picnic lunch", "I bring the food.", "Park", "90000", "picnic beach", "11 12"}};

    /** One like of an activity; callable until the publisher passes this fan in a video call. */
    public static class Like {
        public final String uid;
        public final int roses;
        public final long time = System.currentTimeMillis();
        final long seq;
        public boolean callable = true;

        Like(String uid, int roses, long seq) {
            this.uid = uid;
            this.roses = roses;
            this.seq = seq;
        }
    }

    private static class Event {
        final Activity activity;
        final long seq;
        final Map<String, Like> likes = new LinkedHashMap<>();

        Event(Activity activity, long seq) {
            this.activity = activity;
            this.seq = seq;
        }
    }

    private final Map<String, Event> events = new LinkedHashMap<>();
    private final Random random = new Random();
    private long seq;

    protected EventCalls(PushServer push) {
        super(push);
    }

    /** A copy of the activity as answered (author, likes, current state), or null. */
    public synchronized Activity activity(String aid) {
        Event e = event(aid);
        return e == null ? null : view(e);
    }

    /** Moves an activity's publishing back by the given seconds, as if it had been published that long ago. */
    public synchronized void backdate(String aid, long seconds) {
        Activity a = events.get(aid).activity;
        a.setCreate_time(a.create_time - seconds * 1000000L);
    }

    /** The clock in microseconds, the unit of the activities' create_time and the answers' now. */
    private static long nowMicros() {
        return System.currentTimeMillis() * 1000;
    }

    /** uid's like of the activity (its roses are paid only when a meet is accepted), or null. */
    public synchronized Like liked(String aid, String uid) {
        Event e = event(aid);
        return e == null ? null : e.likes.get(uid);
    }

    @Override
    public synchronized CreateActivityAns CreateActivity(CreateActivityReq req) {
        CreateActivityAns ans = new CreateActivityAns(ReturnCode.Success, nowMicros()).setCreated(new Activity());
        if (authed(req.uid, req.token) == null) return ans.setRet(ReturnCode.AuthFailed);
        if (req.target_gender == null || req.gift != null && req.gift.roses < 0) return ans.setRet(ReturnCode.InvalidParam);
        Activity a = new Activity(nextId(), req.uid, req.title, req.desc, req.cover, req.target_gender, req.place,
                req.longitude, req.latitude, req.duration, req.place_longitude, req.place_latitude, req.detailed_place,
                ActivityState.PUBLISHED, ans.now, 0, 0);
        a.setGift(req.gift != null ? req.gift : new Gift(0));
        Event e = new Event(a, ++seq);
        events.put(a.aid, e);
        StandIns.log("activity " + a.aid + " by " + req.uid + ": " + a.title);
        for (String uid : takeExpecters(req.uid)) {
            Msg msg = newMsg(req.uid, MType.MSG_EXPECTED_ACTIVITY);
            msg.setAid(a.aid);
            msg.setActivity(view(e));
            msg.setUser(account(req.uid).user.deepCopy());
            send(uid, msg);
        }
        return ans.setCreated(view(e));
    }

    @Override
    public synchronized UpdateActivityAns UpdateActivity(UpdateActivityReq req) {
        UpdateActivityAns ans = new UpdateActivityAns(ReturnCode.Success);
        Event e = event(req.aid);
        ReturnCode bad = notOwner(req.uid, req.token, e);
        if (bad != null) return ans.setRet(bad);
        Activity a = e.activity;
        if (a.state == ActivityState.DELETED) return ans.setRet(ReturnCode.InvalidState);
        if (req.isSetTitle()) a.setTitle(req.title);
        if (req.isSetDesc()) a.setDesc(req.desc);
        if (req.isSetCover()) a.setCover(req.cover);
        if (req.isSetTarget_gender()) a.setTarget_gender(req.target_gender);
        if (req.isSetPlace()) a.setPlace(req.place);
        if (req.isSetLongitude()) a.setLongitude(req.longitude);
        if (req.isSetLatitude()) a.setLatitude(req.latitude);
        if (req.isSetPlace_longitude()) a.setPlace_longitude(req.place_longitude);
        if (req.isSetPlace_latitude()) a.setPlace_latitude(req.place_latitude);
        if (req.isSetDetailed_place()) a.setDetailed_place(req.detailed_place);
        if (req.isSetGift()) a.setGift(req.gift);
        return ans.setUpdated(view(e));
    }

    @Override
    public synchronized CloseActivityAns CloseActivity(CloseActivityReq req) {
        CloseActivityAns ans = new CloseActivityAns(ReturnCode.Success);
        Event e = event(req.aid);
        ReturnCode bad = notOwner(req.uid, req.token, e);
        if (bad != null) return ans.setRet(bad);
        if (e.activity.state != ActivityState.PUBLISHED) return ans.setRet(ReturnCode.InvalidState);
        e.activity.setState(ActivityState.CLOSED);
        return ans;
    }

    @Override
    public synchronized RemoveActivityAns RemoveActivity(RemoveActivityReq req) {
        RemoveActivityAns ans = new RemoveActivityAns(ReturnCode.Success);
        Event e = event(req.aid);
        ReturnCode bad = notOwner(req.uid, req.token, e);
        if (bad != null) return ans.setRet(bad);
        e.activity.setState(ActivityState.DELETED);
        return ans;
    }

    @Override
    public synchronized GetActivityAns GetActivity(GetActivityReq req) {
        GetActivityAns ans = new GetActivityAns(ReturnCode.Success, nowMicros(), false);
        ans.setLiked_with_gift(new Gift(0));
        Event e = event(req.aid);
        if (e == null) return ans.setRet(ReturnCode.NotFound);
        if (req.first_time) e.activity.views++;
        Like like = req.my_uid == null ? null : e.likes.get(req.my_uid);
        if (like != null) ans.setIs_liked(true).setLiked_with_gift(new Gift(like.roses));
        return ans.setActivity(view(e));
    }

    @Override
    public synchronized GetActivitiesAns GetActivities(GetActivitiesReq req) {
        GetActivitiesAns ans = new GetActivitiesAns(ReturnCode.Success, nowMicros(), 0).setActivities(new ArrayList<>());
        Map<Event, Long> keys = new HashMap<>();
        for (Event e : live()) {
            Activity a = e.activity;
            if (a.state != ActivityState.PUBLISHED || hidden(req.my_uid, a.uid)) continue;
            if (a.target_gender != Gender.UNSET && req.target_gender != null && req.target_gender != Gender.UNSET
                    && a.target_gender != req.target_gender) continue;
            long meters = Math.round(distance(req.latitude, req.longitude, a.latitude, a.longitude));
            keys.put(e, (MAX_METERS - Math.min(meters, MAX_METERS)) * 1000000L + e.seq % 1000000L);
        }
        List<Event> page = new ArrayList<>();
        ans.setCheckpoint(page(new ArrayList<>(keys.keySet()), keys::get, req.checkpoint, false, page));
        for (Event e : page) ans.activities.add(view(e));
        return ans;
    }

    @Override
    public synchronized GetActivitiesByUserAns GetActivitiesByUser(GetActivitiesByUserReq req) {
        GetActivitiesByUserAns ans = new GetActivitiesByUserAns(ReturnCode.Success, nowMicros(), 0).setActivities(new ArrayList<>());
        if (account(req.uid) == null) return ans.setRet(ReturnCode.NotFound);
        if (hidden(req.my_uid, req.uid)) return ans;
        List<Event> list = live().stream().filter(e -> e.activity.uid.equals(req.uid) && e.activity.state == ActivityState.PUBLISHED)
                .sorted(Comparator.comparingLong((Event e) -> e.seq).reversed()).collect(Collectors.toList());
        ans.setCount(list.size());
        if (!req.count_only) for (Event e : list) ans.activities.add(view(e));
        return ans;
    }

    @Override
    public synchronized MyActivitiesAns MyActivities(MyActivitiesReq req) {
        MyActivitiesAns ans = new MyActivitiesAns(ReturnCode.Success, nowMicros(), 0).setActivities(new ArrayList<>());
        if (authed(req.uid, req.token) == null) return ans.setRet(ReturnCode.AuthFailed);
        List<Event> mine = live().stream().filter(e -> e.activity.uid.equals(req.uid)).collect(Collectors.toList());
        List<Event> page = new ArrayList<>();
        ans.setCheckpoint(page(mine, e -> e.seq, req.checkpoint, false, page));
        for (Event e : page) ans.activities.add(view(e));
        return ans;
    }

    @Override
    public synchronized LikedActivitiesAns LikedActivities(LikedActivitiesReq req) {
        LikedActivitiesAns ans = new LikedActivitiesAns(ReturnCode.Success, nowMicros(), 0).setActivities(new ArrayList<>());
        if (authed(req.uid, req.token) == null) return ans.setRet(ReturnCode.AuthFailed);
        List<Event> liked = live().stream().filter(e -> e.likes.containsKey(req.uid)).collect(Collectors.toList());
        List<Event> page = new ArrayList<>();
        ans.setCheckpoint(page(liked, e -> e.likes.get(req.uid).seq, req.checkpoint, true, page));
        for (Event e : page) ans.activities.add(view(e));
        return ans;
    }

    @Override
    public synchronized LikeActivityAns LikeActivity(LikeActivityReq req) {
        LikeActivityAns ans = new LikeActivityAns(ReturnCode.Success);
        Account me = authed(req.uid, req.token);
        if (me == null) return ans.setRet(ReturnCode.AuthFailed);
        Event e = event(req.aid);
        if (e == null || e.activity.state == ActivityState.DELETED || hidden(req.uid, e.activity.uid)) return ans.setRet(ReturnCode.NotFound);
        if (e.activity.state != ActivityState.PUBLISHED) return ans.setRet(ReturnCode.InvalidState);
        int roses = req.gift == null ? 0 : req.gift.roses;
        if (e.activity.uid.equals(req.uid) || e.likes.containsKey(req.uid) || roses < 0 || roses > me.roses)
            return ans.setRet(ReturnCode.InvalidParam);
        e.likes.put(req.uid, new Like(req.uid, roses, ++seq));
        Account author = account(e.activity.uid);
        if (author != null) author.user.ever_likes++;
        Msg msg = newMsg(req.uid, MType.MSG_INTERESTED);
        msg.setAid(req.aid);
        msg.setUser(me.user.deepCopy());
        msg.setGift(new Gift(roses));
        msg.setActivity(view(e));
        send(e.activity.uid, msg);
        return ans;
    }

    @Override
    public synchronized DislikeActivityAns DislikeActivity(DislikeActivityReq req) {
        DislikeActivityAns ans = new DislikeActivityAns(ReturnCode.Success);
        Account me = authed(req.uid, req.token);
        if (me == null) return ans.setRet(ReturnCode.AuthFailed);
        Event e = event(req.aid);
        if (e == null) return ans.setRet(ReturnCode.NotFound);
        Like like = e.likes.remove(req.uid);
        if (like == null) return ans.setRet(ReturnCode.InvalidState);
        return ans;
    }

    @Override
    public synchronized GetLikedUsersAns GetLikedUsers(GetLikedUsersReq req) {
        GetLikedUsersAns ans = new GetLikedUsersAns(ReturnCode.Success, 0).setUsers(new ArrayList<>());
        Event e = event(req.aid);
        ReturnCode bad = notOwner(req.uid, req.token, e);
        if (bad != null) return ans.setRet(bad);
        List<Like> page = new ArrayList<>();
        ans.setCheckpoint(page(new ArrayList<>(e.likes.values()), l -> l.seq, req.checkpoint, true, page));
        for (Like l : page) {
            Account fan = account(l.uid);
            if (fan == null) continue;
            User u = fan.user;
            ans.users.add(new LikedUser(u.uid, u.nickname, u.avatar, u.gender, l.time, l.callable).setGift(new Gift(l.roses)));
        }
        return ans;
    }

    @Override
    public synchronized ReportActivityAns ReportActivity(ReportActivityReq req) {
        if (authed(req.uid, req.token) == null) return new ReportActivityAns(ReturnCode.AuthFailed);
        if (event(req.aid) == null) return new ReportActivityAns(ReturnCode.NotFound);
        reports.add(req.uid + " activity " + req.aid + ": " + req.reason);
        StandIns.log("activity " + req.aid + " reported by " + req.uid + ": " + req.reason);
        return new ReportActivityAns(ReturnCode.Success);
    }

    @Override
    public synchronized GetRandomCoversAns GetRandomCovers(GetRandomCoversReq req) {
        if (authed(req.uid, req.token) == null) return new GetRandomCoversAns(ReturnCode.AuthFailed).setCovers(new ArrayList<>());
        List<String> covers = new ArrayList<>();
        for (String name : COVERS) covers.add("covers/" + name);
        Collections.shuffle(covers, random);
        return new GetRandomCoversAns(ReturnCode.Success).setCovers(new ArrayList<>(covers.subList(0, 6)));
    }

    @Override
    public synchronized GetRandomPresetActivitiesAns GetRandomPresetActivities(GetRandomPresetActivitiesReq req) {
        GetRandomPresetActivitiesAns ans = new GetRandomPresetActivitiesAns(ReturnCode.Success).setPreset_activities(new ArrayList<>());
        if (authed(req.uid, req.token) == null) return ans.setRet(ReturnCode.AuthFailed);
        List<String[]> presets = new ArrayList<>(Arrays.asList(PRESETS));
        Collections.shuffle(presets, random);
        for (String[] p : presets.subList(0, 6)) {
            List<String> covers = new ArrayList<>();
            for (String name : p[4].split(" ")) covers.add("covers/" + name);
            PresetActivity preset = new PresetActivity(p[0], p[1], covers, p[2], Integer.parseInt(p[3]), TargetGender.HETEROSEXUAL);
            if (!p[5].isEmpty()) {
                preset.setRecommended_hours(new ArrayList<>());
                for (String h : p[5].split(" ")) preset.recommended_hours.add(Integer.parseInt(h));
            }
            ans.preset_activities.add(preset);
        }
        return ans;
    }

    /** Why uid may not change e (AuthFailed, NotFound, InvalidParam), or null. */
    private ReturnCode notOwner(String uid, String token, Event e) {
        return authed(uid, token) == null ? ReturnCode.AuthFailed : e == null ? ReturnCode.NotFound
                : !e.activity.uid.equals(uid) ? ReturnCode.InvalidParam : null;
    }

    /** The event with its state brought up to date (PUBLISHED past its time is EXPIRED). */
    private Event event(String aid) {
        Event e = aid == null ? null : events.get(aid);
        if (e != null && e.activity.state == ActivityState.PUBLISHED
                && nowMicros() >= e.activity.create_time + e.activity.duration * 1000000L)
            e.activity.setState(ActivityState.EXPIRED);
        return e;
    }

    /** All events but the deleted ones, newest first. */
    private List<Event> live() {
        List<Event> list = new ArrayList<>();
        for (String aid : events.keySet()) {
            Event e = event(aid);
            if (e.activity.state != ActivityState.DELETED) list.add(0, e);
        }
        return list;
    }

    /** The activity as answered: a copy with its author and likes count. */
    private Activity view(Event e) {
        Activity a = e.activity.deepCopy().setLikes(e.likes.size());
        Account author = account(a.uid);
        if (author != null) a.setAuthor(author.user.deepCopy());
        return a;
    }

    /**
     * Puts into out the page of items (any order) whose key is at most cp (all when cp < 0), highest
     * key first; returns the next checkpoint: the last key put, or 0 when zeroAtEnd and nothing
     * follows; an empty page keeps the position (cp + 1, or 0).
     */
    private static <T> long page(List<T> items, ToLongFunction<T> key, long cp, boolean zeroAtEnd, List<T> out) {
        List<T> rest = items.stream().filter(t -> cp < 0 || key.applyAsLong(t) <= cp)
                .sorted(Comparator.comparingLong(key).reversed()).collect(Collectors.toList());
        out.addAll(rest.subList(0, Math.min(PAGE, rest.size())));
        if (out.isEmpty()) return zeroAtEnd ? 0 : Math.max(cp + 1, 0);
        return zeroAtEnd && out.size() == rest.size() ? 0 : key.applyAsLong(out.get(out.size() - 1));
    }

    /** Whether viewer may not see author's activities (blocks and hiding, PeopleCalls' state). */
    private boolean hidden(String viewer, String author) {
        return viewer != null && !viewer.equals(author)
                && (isBlocked(viewer, author) || isBlocked(author, viewer) || isHiddenFrom(author, viewer));
    }

    /** Great-circle distance in meters. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
