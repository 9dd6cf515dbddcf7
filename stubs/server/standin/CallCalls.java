package standin;

import com.welrorel.thrift.*;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Access server stand-in: calls (ringing, signalling relay, likes and gifts during a video), meets
 * (radar broadcast, nearby search, request/response with the roses they move) and money (balance,
 * recharge orders that stay unpaid, withdraws, scores), on the shared state of the classes it extends.
 */
public abstract class CallCalls extends MessageCalls {
    /** Radius of the meet radar, in meters. */
    public static final double MEET_RADIUS = 1000;
    public static final int WITHDRAWS_PER_DAY = 3;
    public static final int WITHDRAW_MIN = 199;
    public static final int WITHDRAW_MAX = 19999;
    private static final int PAGE = 20;

    private static class Session {
        long id;
        String caller, callee, aid;
        boolean video, accepted, ended;
        int duration;
        final Set<String> likes = new HashSet<>();
    }

    private static class Spot {
        String aid;
        double longitude, latitude;
        long time;
    }

    private static class Meet {
        long id;
        String aid, from, to;
        boolean open = true;
    }

    private static class Order {
        String id, uid;
        RechargeItem item;
        RechargeType type;
        boolean paid;
    }

    private final Map<Long, Session> sessions = new HashMap<>();
    private final Map<String, Spot> spots = new HashMap<>();
    private final Map<Long, Meet> meets = new HashMap<>();
    private final Set<String> met = new HashSet<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, List<RechargeRecord>> recharges = new HashMap<>();
    private final Map<String, List<WithdrawRecord>> withdraws = new HashMap<>();
    private final Map<String, Long> credit = new HashMap<>();
    private final Map<String, Long> charm = new HashMap<>();
    private final Map<String, Long> sincerity = new HashMap<>();
    private final List<RechargeItem> items = new ArrayList<>();

    protected CallCalls(PushServer push) {
        super(push);
        int[][] coinsAndPrice = {{6, 600}, {30, 3000}, {98, 9800}, {298, 29800}};
        for (int[] i : coinsAndPrice) items.add(new RechargeItem("rose_" + i[0], i[0], i[1]));
    }

    // ---- calls

    @Override
    public synchronized CallAns Call(CallReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new CallAns().setRet(ReturnCode.AuthFailed);
        ReturnCode check = checkTarget(req.getUid(), req.getTarget_uid());
        if (check != ReturnCode.Success) return new CallAns().setRet(check);
        Session s = ring(req.getUid(), req.getTarget_uid(), null, req.isVideo());
        Msg msg = callMsg(req.getUid(), MType.MSG_CALL, s);
        msg.setUser(account(req.getUid()).user.deepCopy());
        send(s.callee, msg);
        return new CallAns().setRet(ReturnCode.Success).setSession_id(s.id).setSend_time(msg.getSend_time());
    }

    @Override
    public synchronized DateCallAns DateCall(DateCallReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new DateCallAns().setRet(ReturnCode.AuthFailed);
        ReturnCode check = checkTarget(req.getUid(), req.getTarget_uid());
        if (check != ReturnCode.Success) return new DateCallAns().setRet(check);
        Activity activity = req.getAid() == null ? null : activity(req.getAid());
        if (activity == null) return new DateCallAns().setRet(ReturnCode.NotFound);
        activity = activity.deepCopy();
        Account author = account(activity.getUid());
        if (author != null) activity.setAuthor(author.user.deepCopy());
        Session s = ring(req.getUid(), req.getTarget_uid(), req.getAid(), true);
        Msg msg = callMsg(req.getUid(), MType.MSG_DATE_CALL, s);
        msg.setActivity(activity);
        msg.setUser(account(req.getUid()).user.deepCopy());
        send(s.callee, msg);
        return new DateCallAns().setRet(ReturnCode.Success).setSession_id(s.id).setSend_time(msg.getSend_time());
    }

    @Override
    public synchronized AcceptCallAns AcceptCall(AcceptCallReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new AcceptCallAns(ReturnCode.AuthFailed);
        Session s = session(req.getSession_id(), req.getUid(), req.getTarget_uid());
        if (s == null || !s.callee.equals(req.getUid())) return new AcceptCallAns(ReturnCode.NotFound);
        if (s.ended || s.accepted) return new AcceptCallAns(ReturnCode.InvalidState);
        s.accepted = true;
        send(s.caller, callMsg(s.callee, MType.MSG_ACCEPT_CALL, s));
        return new AcceptCallAns(ReturnCode.Success);
    }

    @Override
    public synchronized RejectCallAns RejectCall(RejectCallReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new RejectCallAns(ReturnCode.AuthFailed);
        Session s = session(req.getSession_id(), req.getUid(), req.getTarget_uid());
        if (s == null || !s.callee.equals(req.getUid())) return new RejectCallAns(ReturnCode.NotFound);
        if (s.ended || s.accepted) return new RejectCallAns(ReturnCode.InvalidState);
        s.ended = true;
        Msg msg = callMsg(s.callee, MType.MSG_REJECT_CALL, s);
        msg.setPayload(req.getPayload() == null ? "" : req.getPayload());
        send(s.caller, msg);
        return new RejectCallAns(ReturnCode.Success);
    }

    @Override
    public synchronized CancelCallAns CancelCall(CancelCallReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new CancelCallAns(ReturnCode.AuthFailed);
        Session s = session(req.getSession_id(), req.getUid(), req.getTarget_uid());
        if (s == null || !s.caller.equals(req.getUid())) return new CancelCallAns(ReturnCode.NotFound);
        if (s.ended || s.accepted) return new CancelCallAns(ReturnCode.InvalidState);
        s.ended = true;
        send(s.callee, callMsg(s.caller, MType.MSG_CANCEL_CALL, s));
        return new CancelCallAns(ReturnCode.Success);
    }

    @Override
    public synchronized HangupCallAns HangupCall(HangupCallReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new HangupCallAns(ReturnCode.AuthFailed);
        Session s = session(req.getSession_id(), req.getUid(), req.getTarget_uid());
        if (s == null) return new HangupCallAns(ReturnCode.NotFound);
        if (s.ended) return new HangupCallAns(ReturnCode.InvalidState);
        s.ended = true;
        send(req.getTarget_uid(), callMsg(req.getUid(), MType.MSG_HANGUP_CALL, s));
        return new HangupCallAns(ReturnCode.Success);
    }

    @Override
    public synchronized ReportCallDurationAns ReportCallDuration(ReportCallDurationReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new ReportCallDurationAns(ReturnCode.AuthFailed);
        Session s = session(req.getSession_id(), req.getUid(), req.getTarget_uid());
        if (s == null) return new ReportCallDurationAns(ReturnCode.NotFound);
        s.duration = Math.max(s.duration, req.getDuration());
        return new ReportCallDurationAns(ReturnCode.Success);
    }

    @Override
    public synchronized PeerChannelAns PeerChannel(PeerChannelReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new PeerChannelAns(ReturnCode.AuthFailed);
        Session s = session(req.getSession_id(), req.getUid(), req.getTarget_uid());
        if (s == null) return new PeerChannelAns(ReturnCode.NotFound);
        if (s.ended) return new PeerChannelAns(ReturnCode.InvalidState);
        Msg msg = callMsg(req.getUid(), MType.MSG_PEER_CHANNEL, s);
        msg.setPayload(req.getPayload());
        send(req.getTarget_uid(), msg);
        return new PeerChannelAns(ReturnCode.Success);
    }

    @Override
    public synchronized VideoLikeUserAns VideoLikeUser(VideoLikeUserReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new VideoLikeUserAns(ReturnCode.AuthFailed);
        Session s = session(req.getSession_id(), req.getUid(), req.getTarget_uid());
        if (s == null) return new VideoLikeUserAns(ReturnCode.NotFound);
        s.likes.add(req.getUid());
        send(req.getTarget_uid(), callMsg(req.getUid(), MType.MSG_VIDEO_LIKED, s));
        if (s.likes.contains(req.getTarget_uid())) makeFriends(req.getUid(), req.getTarget_uid());
        return new VideoLikeUserAns(ReturnCode.Success);
    }

    @Override
    public synchronized VideoPassUserAns VideoPassUser(VideoPassUserReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new VideoPassUserAns(ReturnCode.AuthFailed);
        Session s = session(req.getSession_id(), req.getUid(), req.getTarget_uid());
        if (s == null) return new VideoPassUserAns(ReturnCode.NotFound);
        s.ended = true;
        Activity activity = s.aid == null ? null : activity(s.aid);
        if (activity != null) {
            Like like = liked(s.aid, activity.getUid().equals(s.caller) ? s.callee : s.caller);
            if (like != null) like.callable = false;
        }
        send(req.getTarget_uid(), callMsg(req.getUid(), MType.MSG_VIDEO_PASSED, s));
        return new VideoPassUserAns(ReturnCode.Success);
    }

    @Override
    public synchronized SendGiftDuringVideoAns SendGiftDuringVideo(SendGiftDuringVideoReq req) {
        Account me = authed(req.getUid(), req.getToken());
        if (me == null) return new SendGiftDuringVideoAns().setRet(ReturnCode.AuthFailed);
        Session s = session(req.getSession_id(), req.getUid(), req.getTarget_uid());
        int roses = req.getGift() == null ? 0 : req.getGift().getRoses();
        SendGiftDuringVideoAns ans = new SendGiftDuringVideoAns().setBalance_coins(me.roses).setPending_roses(pending(me.user.getUid()));
        if (s == null) return ans.setRet(ReturnCode.NotFound);
        if (roses <= 0) return ans.setRet(ReturnCode.InvalidParam);
        if (me.roses - pending(me.user.getUid()) < roses) return ans.setRet(ReturnCode.InvalidState);
        give(me.user.getUid(), req.getTarget_uid(), roses);
        Msg msg = callMsg(req.getUid(), MType.MSG_GIFT_DURING_VIDEO, s);
        msg.setGift(new Gift(roses));
        if (req.getAid() != null) msg.setAid(req.getAid());
        send(req.getTarget_uid(), msg);
        return ans.setRet(ReturnCode.Success).setBalance_coins(me.roses);
    }

    private ReturnCode checkTarget(String uid, String target) {
        if (target == null || target.equals(uid) || account(target) == null) return ReturnCode.NotFound;
        return isBlocked(target, uid) || isBlocked(uid, target) ? ReturnCode.InvalidState : ReturnCode.Success;
    }

    private Session ring(String caller, String callee, String aid, boolean video) {
        Session s = new Session();
        s.id = Long.parseLong(nextId());
        s.caller = caller;
        s.callee = callee;
        s.aid = aid;
        s.video = video;
        sessions.put(s.id, s);
        return s;
    }

    /** The session of that id between uid and target (either side), or null. */
    private Session session(long id, String uid, String target) {
        Session s = sessions.get(id);
        if (s == null || uid == null || target == null) return null;
        boolean parties = s.caller.equals(uid) && s.callee.equals(target) || s.callee.equals(uid) && s.caller.equals(target);
        return parties ? s : null;
    }

    private Msg callMsg(String from, MType type, Session s) {
        Msg msg = newMsg(from, type);
        msg.setSession_id(s.id);
        msg.setIs_video_call(s.video);
        if (s.aid != null) msg.setAid(s.aid);
        return msg;
    }

    // ---- meets

    @Override
    public synchronized BroadcastForMeetAns BroadcastForMeet(BroadcastForMeetReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new BroadcastForMeetAns(ReturnCode.AuthFailed);
        if (req.getAid() == null) return new BroadcastForMeetAns(ReturnCode.InvalidParam);
        Spot spot = new Spot();
        spot.aid = req.getAid();
        spot.longitude = req.getLongitude();
        spot.latitude = req.getLatitude();
        spot.time = System.currentTimeMillis();
        spots.put(req.getUid(), spot);
        return new BroadcastForMeetAns(ReturnCode.Success);
    }

    @Override
    public synchronized GetNearbyUsersForMeetAns GetNearbyUsersForMeet(GetNearbyUsersForMeetReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new GetNearbyUsersForMeetAns().setRet(ReturnCode.AuthFailed);
        String me = req.getUid();
        long since = System.currentTimeMillis() - (req.getTimeout() > 0 ? req.getTimeout() : 30000);
        final Map<String, Double> found = new HashMap<>();
        for (Map.Entry<String, Spot> e : spots.entrySet()) {
            String uid = e.getKey();
            Spot spot = e.getValue();
            if (uid.equals(me) || !spot.aid.equals(req.getAid()) || spot.time < since) continue;
            if (isBlocked(uid, me) || isBlocked(me, uid) || isHiddenFrom(uid, me) || isHiddenFrom(me, uid)) continue;
            double d = distance(req.getLatitude(), req.getLongitude(), spot.latitude, spot.longitude);
            if (d <= MEET_RADIUS) found.put(uid, d);
        }
        List<String> uids = new ArrayList<>(found.keySet());
        uids.sort((a, b) -> Double.compare(found.get(a), found.get(b)));
        return new GetNearbyUsersForMeetAns().setRet(ReturnCode.Success).setUids(uids);
    }

    @Override
    public synchronized RequestMeetAns RequestMeet(RequestMeetReq req) {
        Account me = authed(req.getUid(), req.getToken());
        if (me == null) return new RequestMeetAns().setRet(ReturnCode.AuthFailed);
        ReturnCode check = checkTarget(req.getUid(), req.getTarget_uid());
        if (check != ReturnCode.Success) return new RequestMeetAns().setRet(check);
        Activity activity = req.getAid() == null ? null : activity(req.getAid());
        if (activity == null) return new RequestMeetAns().setRet(ReturnCode.NotFound);
        String author = activity.getUid();
        if (!author.equals(req.getUid()) && !author.equals(req.getTarget_uid())) return new RequestMeetAns().setRet(ReturnCode.InvalidParam);
        String liker = author.equals(req.getUid()) ? req.getTarget_uid() : req.getUid();
        if (met.contains(req.getAid() + "|" + liker)) return new RequestMeetAns().setRet(ReturnCode.InvalidState);
        if (me.roses - pending(req.getUid()) < pay(activity, req.getUid())) return new RequestMeetAns().setRet(ReturnCode.InvalidState);
        Meet meet = new Meet();
        meet.id = Long.parseLong(nextId());
        meet.aid = req.getAid();
        meet.from = req.getUid();
        meet.to = req.getTarget_uid();
        meets.put(meet.id, meet);
        Msg msg = meetMsg(meet.from, MType.MSG_MEET_REQUEST, meet);
        msg.setUser(me.user.deepCopy());
        send(meet.to, msg);
        return new RequestMeetAns().setRet(ReturnCode.Success).setMeet_id(meet.id);
    }

    /**
     * On accept each side pays what the app checks it holds at meet time: the author the
     * activity's gift to the liker, the liker the roses of the like to the author; each side gets
     * MSG_MEET with the roses it gets, the requester MSG_ACCEPT_MEET first.
     */
    @Override
    public synchronized RespondMeetAns RespondMeet(RespondMeetReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new RespondMeetAns(ReturnCode.AuthFailed);
        Meet meet = meets.get(req.getMeet_id());
        if (meet == null || !meet.to.equals(req.getUid()) || !meet.from.equals(req.getTarget_uid())) return new RespondMeetAns(ReturnCode.NotFound);
        if (!meet.open) return new RespondMeetAns(ReturnCode.InvalidState);
        if (!req.isAccept()) {
            meet.open = false;
            send(meet.from, meetMsg(meet.to, MType.MSG_REJECT_MEET, meet));
            return new RespondMeetAns(ReturnCode.Success);
        }
        Activity activity = activity(meet.aid);
        if (activity == null) return new RespondMeetAns(ReturnCode.NotFound);
        String author = activity.getUid(), liker = author.equals(meet.from) ? meet.to : meet.from;
        int authorPays = pay(activity, author), likerPaid = pay(activity, liker);
        if (met.contains(meet.aid + "|" + liker) || account(author).roses < authorPays || account(liker).roses < likerPaid)
            return new RespondMeetAns(ReturnCode.InvalidState);
        meet.open = false;
        met.add(meet.aid + "|" + liker);
        give(author, liker, authorPays);
        give(liker, author, likerPaid);
        send(meet.from, meetMsg(meet.to, MType.MSG_ACCEPT_MEET, meet));
        for (String[] pair : new String[][]{{author, liker}, {liker, author}}) {
            Msg msg = meetMsg(pair[1], MType.MSG_MEET, meet);
            msg.setGift(new Gift(pair[0].equals(author) ? likerPaid : authorPays));
            send(pair[0], msg);
        }
        return new RespondMeetAns(ReturnCode.Success);
    }

    private static int gift(Activity activity) {
        return activity.getGift() == null ? 0 : activity.getGift().getRoses();
    }

    /** What uid pays at an accepted meet of the activity: the gift as its author, else the roses of its like. */
    private int pay(Activity activity, String uid) {
        if (activity.getUid().equals(uid)) return gift(activity);
        Like like = liked(activity.getAid(), uid);
        return like == null ? 0 : like.roses;
    }

    /** Roses uid still owes in meets it requested that are open. */
    private int pending(String uid) {
        int sum = 0;
        for (Meet m : meets.values()) {
            Activity activity = m.open && m.from.equals(uid) ? activity(m.aid) : null;
            if (activity != null) sum += pay(activity, uid);
        }
        return sum;
    }

    private Msg meetMsg(String from, MType type, Meet meet) {
        Msg msg = newMsg(from, type);
        msg.setAid(meet.aid);
        msg.setMeet_id(meet.id);
        return msg;
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Moves roses from from's coins to to's credit. */
    private void give(String from, String to, int roses) {
        account(from).roses -= roses;
        credit(from, to, roses);
    }

    /** Credits roses from "from" to "to", counting from's sincerity and to's charm. */
    private void credit(String from, String to, int roses) {
        if (roses <= 0) return;
        credit.merge(to, (long) roses, Long::sum);
        charm.merge(to, (long) roses, Long::sum);
        sincerity.merge(from, (long) roses, Long::sum);
    }

    // ---- money

    @Override
    public synchronized GetBalanceAns GetBalance(GetBalanceReq req) {
        Account me = authed(req.getUid(), req.getToken());
        if (me == null) return new GetBalanceAns().setRet(ReturnCode.AuthFailed);
        return new GetBalanceAns().setRet(ReturnCode.Success).setCredit(credit.getOrDefault(req.getUid(), 0L)).setCoins(me.roses);
    }

    @Override
    public synchronized GetRechargeItemsAns GetRechargeItems(GetRechargeItemsReq req) {
        List<RechargeItem> list = new ArrayList<>();
        for (RechargeItem item : items) list.add(new RechargeItem(item));
        return new GetRechargeItemsAns().setRet(ReturnCode.Success).setItems(list);
    }

    @Override
    public synchronized GetAlipayPayInfoAns GetAlipayPayInfo(GetAlipayPayInfoReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new GetAlipayPayInfoAns().setRet(ReturnCode.AuthFailed);
        Order order = order(req.getUid(), req.getItem_id(), RechargeType.ALIPAY);
        if (order == null) return new GetAlipayPayInfoAns().setRet(ReturnCode.NotFound);
        String info = "out_trade_no=" + order.id + "&subject=" + order.item.getCoins() + " roses"
                + "&total_fee=" + String.format(Locale.ROOT, "%.2f", order.item.getPrice() / 100.0) + "&seller_id=standin";
        return new GetAlipayPayInfoAns().setRet(ReturnCode.Success).setPay_info(info);
    }

    @Override
    public synchronized GetWeixinPayInfoAns GetWeixinPayInfo(GetWeixinPayInfoReq req) {
        if (account(req.getUid()) == null) return new GetWeixinPayInfoAns().setRet(ReturnCode.NotFound);
        Order order = order(req.getUid(), req.getItem_id(), RechargeType.WEIXIN_PAY);
        if (order == null) return new GetWeixinPayInfoAns().setRet(ReturnCode.NotFound);
        String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // The sign here is the Java String hash, in hex, of these fields in name order with no
        // key, while WeChat Pay signs its app payment fields with an MD5 or HMAC-SHA256 digest
        // that takes in the merchant's API key.
        String fields = "appid=standin&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=standin&prepayid=" + order.id + "&timestamp=" + time;
        String info = "{\"appid\":\"standin\",\"partnerid\":\"standin\",\"prepayid\":\"" + order.id + "\",\"noncestr\":\"" + nonce
                + "\",\"timestamp\":\"" + time + "\",\"package\":\"Sign=WXPay\",\"sign\":\"" + Integer.toHexString(fields.hashCode()) + "\"}";
        return new GetWeixinPayInfoAns().setRet(ReturnCode.Success).setPay_info(info).setTid(order.id);
    }

    /** Confirms an order: Success with the new balance once it is paid, InvalidState while it is unpaid. */
    @Override
    public synchronized RechargeAns Recharge(RechargeReq req) {
        Account me = authed(req.getUid(), req.getToken());
        if (me == null) return new RechargeAns().setRet(ReturnCode.AuthFailed);
        Order order = req.getTid() != null ? orders.get(req.getTid()) : null;
        String result = req.getAlipay_pay_result();
        if (order == null && result != null && result.contains("out_trade_no=")) {
            order = orders.get(result.replaceAll(".*out_trade_no=\"?([0-9]+).*", "$1"));
        }
        if (order == null) {
            for (Order o : orders.values()) {
                boolean mine = o.uid.equals(req.getUid()) && o.type == req.getType() && o.item.getItem_id().equals(req.getItem_id());
                if (mine && (order == null || Long.parseLong(o.id) > Long.parseLong(order.id))) order = o;
            }
        }
        RechargeAns ans = new RechargeAns().setBalance_coins(me.roses);
        if (order == null || !order.uid.equals(req.getUid())) return ans.setRet(ReturnCode.NotFound);
        StandIns.log("recharge: order " + order.id + (order.paid ? " paid" : " unpaid"));
        return ans.setRet(order.paid ? ReturnCode.Success : ReturnCode.InvalidState);
    }

    /** For tests only (billing is not rebuilt): marks an order paid and credits its roses. */
    public synchronized void markPaid(String orderId) {
        Order order = orders.get(orderId);
        if (order == null || order.paid) return;
        order.paid = true;
        account(order.uid).roses += order.item.getCoins();
        recharges.computeIfAbsent(order.uid, k -> new ArrayList<>())
                .add(0, new RechargeRecord(order.item.getCoins(), System.currentTimeMillis() * 1000));
        send(order.uid, newMsg(order.uid, MType.MSG_RECHARGE_COMPLETED));
    }

    /** For tests: the id of uid's newest recharge order, or null. */
    public synchronized String lastOrder(String uid) {
        String last = null;
        for (Order o : orders.values()) {
            if (o.uid.equals(uid) && (last == null || Long.parseLong(o.id) > Long.parseLong(last))) last = o.id;
        }
        return last;
    }

    private Order order(String uid, String itemId, RechargeType type) {
        for (RechargeItem item : items) {
            if (!item.getItem_id().equals(itemId)) continue;
            Order order = new Order();
            order.id = nextId();
            order.uid = uid;
            order.item = item;
            order.type = type;
            orders.put(order.id, order);
            StandIns.log("recharge: order " + order.id + " for " + uid + ", " + itemId + ", unpaid");
            return order;
        }
        return null;
    }

    @Override
    public synchronized GetRechargeRecordsAns GetRechargeRecords(GetRechargeRecordsReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new GetRechargeRecordsAns().setRet(ReturnCode.AuthFailed);
        List<RechargeRecord> all = recharges.getOrDefault(req.getUid(), new ArrayList<>());
        int from = (int) Math.max(0, req.getCheckpoint());
        List<RechargeRecord> page = new ArrayList<>();
        for (int i = from; i < Math.min(all.size(), from + PAGE); i++) page.add(new RechargeRecord(all.get(i)));
        return new GetRechargeRecordsAns().setRet(ReturnCode.Success).setRecords(page)
                .setCheckpoint(from + PAGE < all.size() ? from + PAGE : 0);
    }

    @Override
    public synchronized RemainingWithdrawTodayAns RemainingWithdrawToday(RemainingWithdrawTodayReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new RemainingWithdrawTodayAns().setRet(ReturnCode.AuthFailed);
        return new RemainingWithdrawTodayAns().setRet(ReturnCode.Success).setTimes(remainingWithdraws(req.getUid()));
    }

    @Override
    public synchronized WithdrawAns Withdraw(WithdrawReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new WithdrawAns().setRet(ReturnCode.AuthFailed);
        long balance = credit.getOrDefault(req.getUid(), 0L);
        WithdrawAns ans = new WithdrawAns().setBalance_credit(balance);
        int amount = req.getAmount();
        if (amount < WITHDRAW_MIN || amount > WITHDRAW_MAX || empty(req.getAlipay_id()) || empty(req.getReal_name())) {
            return ans.setRet(ReturnCode.InvalidParam);
        }
        if (amount > balance || remainingWithdraws(req.getUid()) <= 0) return ans.setRet(ReturnCode.InvalidState);
        credit.put(req.getUid(), balance - amount);
        withdraws.computeIfAbsent(req.getUid(), k -> new ArrayList<>())
                .add(0, new WithdrawRecord(amount, System.currentTimeMillis() * 1000, WithdrawState.PROCESSING));
        StandIns.log("withdraw: " + req.getUid() + " " + amount + " roses to " + req.getAlipay_id() + ", processing");
        return ans.setRet(ReturnCode.Success).setBalance_credit(balance - amount);
    }

    @Override
    public synchronized GetWithdrawRecordsAns GetWithdrawRecords(GetWithdrawRecordsReq req) {
        if (authed(req.getUid(), req.getToken()) == null) return new GetWithdrawRecordsAns().setRet(ReturnCode.AuthFailed);
        List<WithdrawRecord> all = withdraws.getOrDefault(req.getUid(), new ArrayList<>());
        int from = (int) Math.max(0, req.getCheckpoint());
        List<WithdrawRecord> page = new ArrayList<>();
        for (int i = from; i < Math.min(all.size(), from + PAGE); i++) page.add(new WithdrawRecord(all.get(i)));
        return new GetWithdrawRecordsAns().setRet(ReturnCode.Success).setRecords(page)
                .setCheckpoint(from + PAGE < all.size() ? from + PAGE : 0);
    }

    @Override
    public synchronized GetUserScoresAns GetUserScores(GetUserScoresReq req) {
        if (account(req.getUid()) == null) return new GetUserScoresAns().setRet(ReturnCode.NotFound);
        return new GetUserScoresAns().setRet(ReturnCode.Success)
                .setCharm(charm.getOrDefault(req.getUid(), 0L)).setSincerity(sincerity.getOrDefault(req.getUid(), 0L));
    }

    private int remainingWithdraws(String uid) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long since = day.getTimeInMillis() * 1000;
        int done = 0;
        for (WithdrawRecord r : withdraws.getOrDefault(uid, new ArrayList<>())) if (r.getTimestamp() >= since) done++;
        return Math.max(0, WITHDRAWS_PER_DAY - done);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }
}
