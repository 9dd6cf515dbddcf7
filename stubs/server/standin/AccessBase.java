package standin;

import com.welrorel.thrift.Gender;
import com.welrorel.thrift.MType;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.ProfileStatus;
import com.welrorel.thrift.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared state of the access server stand-in: accounts by uid and phone, tokens, and the push
 * queue. Each call area (AccountCalls, PeopleCalls, EventCalls, MessageCalls, CallCalls) extends
 * the one before it and keeps its own state; AccessHandler is the concrete end of the chain.
 */
public abstract class AccessBase implements com.welrorel.thrift.AccessService.Iface {

    /** One registered user. */
    public static class Account {
        public final User user = new User();
        public String phone;
        public String countryCode;
        public String password;
        public String token;
        public double latitude;
        public double longitude;
        public int roses;
        public long deleteRequestedAt;
    }

    protected final PushServer push;
    protected final Map<String, Account> accounts = new HashMap<>();
    protected final Map<String, String> uidByPhone = new HashMap<>();
    private final AtomicLong ids = new AtomicLong(100000);

    protected AccessBase(PushServer push) {
        this.push = push;
    }

    protected String nextId() {
        return String.valueOf(ids.incrementAndGet());
    }

    /** Creates an account for a phone number that has none yet. */
    protected synchronized Account createAccount(String phone, String countryCode) {
        Account account = new Account();
        account.phone = phone;
        account.countryCode = countryCode;
        User user = account.user;
        user.setUid(nextId());
        user.setNickname("");
        user.setAvatar("");
        user.setCover("");
        user.setBio("");
        user.setGender(Gender.UNSET);
        user.setPhotowall(new ArrayList<>());
        user.setProfile_status(ProfileStatus.UNREVIEWED);
        accounts.put(user.getUid(), account);
        uidByPhone.put(phone, user.getUid());
        return account;
    }

    /** The account whose token this is, or null (the caller answers AuthFailed). */
    protected synchronized Account authed(String uid, String token) {
        Account account = accounts.get(uid);
        return account != null && account.token != null && account.token.equals(token) ? account : null;
    }

    protected synchronized Account account(String uid) {
        return accounts.get(uid);
    }

    /** A push message of the given type from a user, stamped now in microseconds; send() queues it. */
    protected Msg newMsg(String fromUid, MType type) {
        Msg msg = new Msg();
        msg.setType(type);
        msg.setFrom_uid(fromUid);
        msg.setSend_time(System.currentTimeMillis() * 1000);
        msg.setMsg_id(Long.parseLong(nextId()));
        return msg;
    }

    protected void send(String toUid, Msg msg) {
        push.deliver(toUid, msg);
    }
}
