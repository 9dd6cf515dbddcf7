package standin;

import com.welrorel.thrift.*;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Access server stand-in, account calls: verification codes (random, 4 digits as the login screen
 * takes them, logged as the SMS), verification tokens, login by code or password, profile, location,
 * logout and deferred deletion.
 */
public abstract class AccountCalls extends AccessBase {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> verified = new HashMap<>();
    private final Map<String, Long> deleteDeadlines = new HashMap<>();

    protected AccountCalls(PushServer push) {
        super(push);
    }

    /** The last code generated for a phone (tests read it as a person reads the SMS). */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** The account of a phone, after dropping it if its deferred deletion is due. */
    private Account byPhone(String phone) {
        String uid = uidByPhone.get(phone);
        Long deadline = uid == null ? null : deleteDeadlines.get(uid);
        if (deadline != null && deadline <= System.currentTimeMillis()) {
            deleteDeadlines.remove(uid);
            accounts.remove(uid);
            uidByPhone.remove(phone);
            StandIns.log("account " + uid + " deleted");
            return null;
        }
        return uid == null ? null : accounts.get(uid);
    }

    private String newVerification(String phone) {
        String token = UUID.randomUUID().toString();
        verified.put(token, phone);
        return token;
    }

    private boolean verifies(String token, String phone) {
        return token != null && phone != null && phone.equals(verified.get(token));
    }

    private static boolean profileUnset(User user) {
        return user.getNickname() == null || user.getNickname().isEmpty() || user.getGender() == Gender.UNSET;
    }

    @Override
    public synchronized CheckPhoneAns CheckPhone(CheckPhoneReq req) {
        Account account = byPhone(req.getPhone());
        return new CheckPhoneAns(ReturnCode.Success, account != null, account != null && account.password != null);
    }

    @Override
    public synchronized SendVerificationCodeAns SendVerificationCode(SendVerificationCodeReq req) {
        SendVerificationCodeAns ans = new SendVerificationCodeAns(ReturnCode.InvalidParam);
        if (req.getPhone() == null || req.getPhone().isEmpty()) return ans;
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(req.getPhone(), code);
        StandIns.log("verification code for +" + req.getCountry_code() + " " + req.getPhone() + ": " + code
                + (req.isAudio() ? " (call)" : " (sms)"));
        if (req.isTest()) ans.setVerification_code(code);
        return ans.setRet(ReturnCode.Success);
    }

    @Override
    public synchronized VerifyVerificationCodeAns VerifyVerificationCode(VerifyVerificationCodeReq req) {
        String code = codes.get(req.getPhone());
        if (code == null || !code.equals(req.getCode())) return new VerifyVerificationCodeAns(ReturnCode.InvalidParam);
        return new VerifyVerificationCodeAns(ReturnCode.Success).setVerification_token(newVerification(req.getPhone()));
    }

    @Override
    public synchronized LoginAns Login(LoginReq req) {
        Account account = byPhone(req.getPhone());
        if (req.isSetPassword()) {
            if (account == null) return new LoginAns(ReturnCode.NotFound, false, false);
            if (account.password == null || !account.password.equals(req.getPassword()))
                return new LoginAns(ReturnCode.AuthFailed, false, false);
        } else {
            if (!verifies(req.getReceipt(), req.getPhone())) return new LoginAns(ReturnCode.AuthFailed, false, false);
            if (account == null) {
                account = createAccount(req.getPhone(), req.getCountry_code());
                StandIns.log("account " + account.user.getUid() + " created for " + req.getPhone());
            }
        }
        boolean cancelled = deleteDeadlines.remove(account.user.getUid()) != null;
        account.deleteRequestedAt = 0;
        account.token = UUID.randomUUID().toString();
        return new LoginAns(ReturnCode.Success, profileUnset(account.user), cancelled)
                .setUid(account.user.getUid()).setToken(account.token).setInfo(new User(account.user));
    }

    @Override
    public synchronized VerifyPasswordAns VerifyPassword(VerifyPasswordReq req) {
        Account account = authed(req.getUid(), req.getToken());
        if (account == null || account.password == null || !account.password.equals(req.getPassword()))
            return new VerifyPasswordAns(ReturnCode.AuthFailed);
        return new VerifyPasswordAns(ReturnCode.Success).setVerification_token(newVerification(account.phone));
    }

    @Override
    public synchronized SetPasswordAns SetPassword(SetPasswordReq req) {
        Account account = authed(req.getUid(), req.getToken());
        if (account == null) return new SetPasswordAns(ReturnCode.AuthFailed);
        if (req.getPassword() == null || req.getPassword().isEmpty()) return new SetPasswordAns(ReturnCode.InvalidParam);
        if (account.password != null && !account.password.equals(req.getOld_password())
                && !verifies(req.getVerification_token(), account.phone))
            return new SetPasswordAns(ReturnCode.InvalidParam);
        account.password = req.getPassword();
        return new SetPasswordAns(ReturnCode.Success);
    }

    @Override
    public synchronized ChangePhoneAns ChangePhone(ChangePhoneReq req) {
        Account account = authed(req.getUid(), req.getToken());
        if (account == null) return new ChangePhoneAns(ReturnCode.AuthFailed);
        if (!account.phone.equals(req.getOld_phone()) || !verifies(req.getCurrent_verification_token(), account.phone)
                || !verifies(req.getNew_phone_verification_token(), req.getNew_phone()))
            return new ChangePhoneAns(ReturnCode.InvalidParam);
        if (byPhone(req.getNew_phone()) != null) return new ChangePhoneAns(ReturnCode.InvalidState);
        uidByPhone.remove(account.phone);
        account.phone = req.getNew_phone();
        account.countryCode = req.getNew_country_code();
        uidByPhone.put(account.phone, account.user.getUid());
        return new ChangePhoneAns(ReturnCode.Success);
    }

    @Override
    public synchronized UpdateDeviceInfoAns UpdateDeviceInfo(UpdateDeviceInfoReq req) {
        Account account = authed(req.getUid(), req.getToken());
        return new UpdateDeviceInfoAns(account == null ? ReturnCode.AuthFailed : ReturnCode.Success);
    }

    @Override
    public synchronized GetUserInfoAns GetUserInfo(GetUserInfoReq req) {
        Account account = account(req.getUid());
        if (account == null) return new GetUserInfoAns(ReturnCode.NotFound);
        return new GetUserInfoAns(ReturnCode.Success).setUserinfo(new User(account.user));
    }

    @Override
    public synchronized UpdateUserInfoAns UpdateUserInfo(UpdateUserInfoReq req) {
        Account account = authed(req.getUid(), req.getToken());
        if (account == null) return new UpdateUserInfoAns(ReturnCode.AuthFailed);
        User user = account.user;
        if (req.isSetAvatar()) user.setAvatar(req.getAvatar());
        if (req.isSetGender()) user.setGender(req.getGender());
        if (req.isSetNickname()) user.setNickname(req.getNickname());
        if (req.isSetBio()) user.setBio(req.getBio());
        if (req.isSetPhotowall()) user.setPhotowall(req.getPhotowall());
        if (req.isSetCover()) user.setCover(req.getCover());
        if (req.isSetBirthday()) user.setBirthday(req.getBirthday());
        user.setProfile_status(ProfileStatus.PENDING_AUDIT);
        user.unsetProfile_rejected_reason();
        return new UpdateUserInfoAns(ReturnCode.Success);
    }

    /** The last location a user uploaded, {latitude, longitude} (0, 0 before any upload). */
    public synchronized double[] location(String uid) {
        Account account = account(uid);
        return account == null ? null : new double[]{account.latitude, account.longitude};
    }

    @Override
    public synchronized UploadLocationAns UploadLocation(UploadLocationReq req) {
        Account account = authed(req.getUid(), req.getToken());
        if (account == null) return new UploadLocationAns(ReturnCode.AuthFailed);
        account.latitude = req.getLatitude();
        account.longitude = req.getLongitude();
        return new UploadLocationAns(ReturnCode.Success);
    }

    @Override
    public synchronized CheckStatusAns CheckStatus(CheckStatusReq req) {
        // A guest (home resumes without an account) asks with no uid: no session to fail.
        if (req.getUid() == null || req.getUid().isEmpty())
            return new CheckStatusAns(ReturnCode.InvalidParam, ProfileStatus.UNREVIEWED);
        Account account = authed(req.getUid(), req.getToken());
        if (account == null) return new CheckStatusAns(ReturnCode.AuthFailed, ProfileStatus.UNREVIEWED);
        CheckStatusAns ans = new CheckStatusAns(ReturnCode.Success, account.user.getProfile_status());
        return ans.setProfile_rejected_reason(account.user.getProfile_rejected_reason());
    }

    @Override
    public synchronized LogoutAns Logout(LogoutReq req) {
        Account account = authed(req.getUid(), req.getToken());
        if (account == null) return new LogoutAns(ReturnCode.AuthFailed);
        account.token = null;
        return new LogoutAns(ReturnCode.Success);
    }

    @Override
    public synchronized DeferredDeleteAccountAns DeferredDeleteAccount(DeferredDeleteAccountReq req) {
        Account account = authed(req.getUid(), req.getToken());
        if (account == null) return new DeferredDeleteAccountAns(ReturnCode.AuthFailed);
        account.deleteRequestedAt = System.currentTimeMillis();
        deleteDeadlines.put(account.user.getUid(), account.deleteRequestedAt + req.getDelay() * 1000L);
        account.token = null;
        StandIns.log("account " + account.user.getUid() + " to be deleted in " + req.getDelay() + " s");
        return new DeferredDeleteAccountAns(ReturnCode.Success);
    }
}
