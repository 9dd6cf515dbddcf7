/*
 * Drives the phone-number login flow as a PureMVC mediator: it reacts to login notifications, runs
 * the matching server request, stores results in PlayerProxy and reports back through UI
 * notifications. A "CheckPhone" note stores the phone and country code, then starts a settings
 * pull, and the later "PullSettingOkay" note runs the phone check. Code checks store a phone token
 * that signInAccess sends. Both sign-in paths store the UID and token that bindPhone and
 * uploadPlayerInfo read. The fields _vCode and _password are set from a note's body just before
 * the check that reads them, so each check uses the value from the note that triggered it.
 */
package com.welrorel.login.model.player;

import android.app.Activity;
import android.os.Bundle;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.home.model.ImageStorageProxy;
import com.welrorel.host.model.picture.ImageDownloader;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.model.SettingExtractor;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.model.stat.UMengUtil;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.Gender;
import com.welrorel.thrift.ProfileStatus;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.User;
import com.welrorel.thrift.handlers.IHandler;
import com.welrorel.thrift.requests.CheckPhoneRequest;
import com.welrorel.thrift.requests.LoginByPasswordRequest;
import com.welrorel.thrift.requests.LoginRequest;
import com.welrorel.thrift.requests.UploadDeviceRequest;
import com.welrorel.thrift.requests.UploadUserInfoRequest;
import com.welrorel.thrift.requests.VCodeCheckRequest;
import com.welrorel.thrift.requests.VCodeFetchRequest;

import java.io.File;
import java.util.HashMap;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class PlayerKey extends Mediator {
    // Key under which the facade stores this mediator; register, remove and get all use it, and
    // register checks it first, so at most one instance is registered.
    public final static String NAME = "PlayerKey";

    /* 刚输入的手机验证码. 不要保存此状态 */
    private String _vCode;

    /* 刚输入的密码. 不要保存此状态 */
    private String _password;

    /**
     * 注册手机登陆器
     * @param activity 当前的activity对象
     */
    public static void register(Activity activity) {
        // The hasMediator guard makes repeated calls harmless; the activity argument plays no part
        // in the registration.
        if (!MyFacade.get().hasMediator(PlayerKey.NAME))
            MyFacade.get().registerMediator(new PlayerKey());
    }

    public static void remove() {
        MyFacade.get().removeMediator(PlayerKey.NAME);
    }

    public static PlayerKey get() {
        return (PlayerKey)MyFacade.get().retrieveMediator(PlayerKey.NAME);
    }

    // The view component is null; this mediator reaches the UI only through sendUINotification.
    public PlayerKey() {
        super(PlayerKey.NAME, null);
    }

    @Override
    public void handleNotification(INotification note) {
        PlayerProxy player = PlayerProxy.get();
        switch (note.getName()) {
            // The body must be a Bundle holding "phone", "phone_format" and "country_code". These
            // are stored before the settings pull because checkPhone later reads them back from
            // PlayerProxy.
            case "CheckPhone": //检查手机号码状态
            {
                MyFacade.get().sendUINotification("UiPhoneInputShowProgress");
                Bundle data = (Bundle)note.getBody();
                String phone = (String)data.getString("phone");
                String phone_format = (String)data.getString("phone_format");
                String country_code = (String)data.getString("country_code");
                player.setPhone(phone);
                player.setFormatPhoneNumber(phone_format);
                player.setCountryCode(country_code);
                // The phone check does not run here; it waits for the "PullSettingOkay"
                // notification that follows a successful settings pull.
                SettingExtractor.get().pullSettingFromServer();
                break;
            }
            // Any "PullSettingOkay" note starts a phone check with whatever phone is stored,
            // whoever started the settings pull.
            case "PullSettingOkay":  //设置下载OK, 继续流程
                checkPhone();
                break;
            case "PullSettingFail":
                MyFacade.get().sendUINotification("UiCheckPhoneFail");
                break;
            // With a null body, fetchVCode falls back to the stored phone and country code. The
            // stat counters are updated even when fetchVCode sends nothing because none of its
            // input mediators is registered.
            case "FetchVCodeBySMS":
            {
                // 发送验证码SMS给用户
                Bundle dat = (Bundle) note.getBody();
                if(dat!=null) {
                    String phone = dat.getString("phone");
                    String country_code = dat.getString("country_code");
                    fetchVCodeBySMS(phone, country_code);
                } else {
                    fetchVCodeBySMS(null, null);
                }
                StatAccessor.get().incRequestCodeCount();
                StatAccessor.get().saveFirstRequestCodeTime();
                break;
            }
            case "FetchVCodeByCall":
            {
                // 发送验证码给用户
                Bundle dat = (Bundle) note.getBody();
                if(dat!=null) {
                    String phone = dat.getString("phone");
                    String country_code = dat.getString("country_code");
                    fetchVCodeByPhoneCall(phone, country_code);
                } else {
                    fetchVCodeByPhoneCall(null, null);
                }
                StatAccessor.get().incRequestVoiceCodeCount();
                break;
            }
            // The body is cast to String and kept in _vCode, which checkVCode sends as the code.
            case "CheckVCodeOnly":
            {
                // 检查用户输入的手机验证码正确，不自动登陆
                _vCode = (String)note.getBody();
                checkVCode();
                break;
            }

            // Sign-in follows only when checkVCode returns true. signInAccess then sends the phone
            // token that checkVCode's success callback stored.
            case "CheckVCodeAndAutoSignIn":
            {
                // 检查用户输入的手机验证码正确，自动登陆
                _vCode = (String)note.getBody();
                if (checkVCode()) {
                    signInAccess();  //自动登陆到服务器, 登陆流程同"SignInAccess"
                }
                break;
            }
            // signInAccessByPassword also returns false when login succeeds but bindPhone fails.
            // In that case, and when login fails, the UI gets UiSignInServerFail as well as
            // UiCheckPasswordWrong.
            case "CheckPassword":  // 检查密码
            {
                _password = (String)note.getBody();
                if (!signInAccessByPassword()) {
                    MyFacade.get().sendUINotification("UiCheckPasswordWrong");
                }
                break;
            }
            case "SignInAccess":
            {
                // 登陆到Access服务器.
                signInAccess();
                break;
            }
            // On failure the mode goes back to UNSET. The photo wall is cleared in both cases, and
            // the first-login and register stats are sent only on success.
            case "UploadPlayerData":
                boolean ret = uploadPlayerInfo();
                player.setPlayerMode(ret ? PlayerProxy.PlayerMode.PLAYER : PlayerProxy.PlayerMode.UNSET);
                player.setPhotoWall(null);
                if(ret) {
                    StatUtils.firstLogin();
                    UMengUtil.statRegister();
                }
                MyFacade.get().sendUINotification(ret ? "UiUploadPlayerDataOkay" : "UiUploadPlayerDataFail");
                break;
        }
    }

    // Only names listed here reach handleNotification. The ten names match the ten switch cases,
    // so a new case needs a new entry here too.
    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "CheckPhone",   //检查手机号码状态
                "FetchVCodeBySMS", //发送SMS验证码
                "FetchVCodeByCall", //拨打手机验证码
                "PullSettingOkay", //下载设置okay
                "PullSettingFail", //设置下载失败
                "CheckVCodeAndAutoSignIn",  //检查手机验证码是否正确, 正确则自动登录到access服务器
                "CheckPassword",   //检查密码是否正确.
                "UploadPlayerData", // 上传玩家信息
                "SignInAccess", // 登陆到Access服务器
                "CheckVCodeOnly" //检查用户输入的手机验证码正确，不自动登陆
        };
    }

    @Override
    public void onRegister() {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.e("注销");
    }

    //检查手机号码状态
    private void checkPhone() {
        final PlayerProxy playerData = PlayerProxy.get();
        final String phone = playerData.getPhone();
        final String countryCode = playerData.getCountryCode();
        LogUtil.d("在服务器上检查手机号码状态...");
        playerData.setPlayerMode(PlayerProxy.PlayerMode.UNSET);
        CheckPhoneRequest r = new CheckPhoneRequest(phone, countryCode, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                // Both values are unboxed from the result map, so a missing "reg" or "HasPW" key
                // throws NullPointerException here.
                boolean isRegistered = (boolean) results.get("reg");
                boolean hasPw = (boolean) results.get("HasPW");
                LogUtil.d(String.format("[%s]状态:已注册(%b) 设置密码(%b)", phone, isRegistered, hasPw));
                playerData.setHadPassword(hasPw);
                playerData.setPlayerMode(PlayerProxy.PlayerMode.SIGNING);
                // Three outcomes: reg=true with HasPW=true shows UiShowSignIn, reg=true with
                // HasPW=false shows UiShowSignInByCode, and reg=false shows UiShowSignUp whatever
                // HasPW is.
                if (isRegistered) {
                    if (hasPw) {
                        playerData.setHadPassword(true);
                        MyFacade.get().sendUINotification("UiShowSignIn");
                    } else {  //验证码登陆
                        playerData.setHadPassword(false);
                        MyFacade.get().sendUINotification("UiShowSignInByCode");
                    }
                } else {  //未注册，需要注册帐号
                    MyFacade.get().sendUINotification("UiShowSignUp");
                }
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("在服务器上检查手机号码状态, 失败");
                MyFacade.get().sendUINotification("UiCheckPhoneFail");
            }
        });
        r.run();
    }

    // 客户端获得手机验证码
    private void fetchVCode(final boolean byCall, String phone, String countryCode) {
        if (MyFacade.get().hasMediator("PhoneInputVM") ||
            MyFacade.get().hasMediator("ChangePWByCodeVM") ||
            MyFacade.get().hasMediator("ChangePhoneVM")) {

            LogUtil.d("获取手机验证...");
            if(!byCall) {
                MyFacade.get().sendUINotification("UiPhoneInputShowProgress");
            }
            final PlayerProxy playerData = PlayerProxy.get();

            // Null arguments fall back to stored values; e.g. "FetchVCodeBySMS" with a null body
            // sends the stored phone and country code.
            String _phone       = phone==null       ? playerData.getPhone() : phone;
            String _countryCode = countryCode==null ? playerData.getCountryCode() : countryCode;
            // The retry counter is taken per channel: the call count for voice, the plain count
            // for SMS.
            int retryCount = byCall ? PlayerProxy.get().getCodeRetriedCountOfCall() : PlayerProxy.get().getCodeRetriedCount();

            VCodeFetchRequest r = new VCodeFetchRequest(_phone, _countryCode, byCall, retryCount, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {
                    // The returned code is passed as the body of the UI notification.
                    String v_code = (String)results.get("VCODE");
                    LogUtil.d(String.format("%s 已返回验证码", playerData.getPhone()));
                    MyFacade.get().sendUINotification(byCall ? "UiFetchVCodeByCallOkay" : "UiFetchVCodeBySMSOkay", v_code);
                }

                @Override
                public void onFailure(ReturnCode code) {
                    MyFacade.get().sendUINotification(byCall ? "UIFetchVCodeByCallFail" : "UIFetchVCodeBySMSFail");
                }
            });
            // Unlike every other request here, this one runs on a new thread, so the notification
            // handler returns at once and the listener's callbacks arrive on that thread.
            new Thread(r).start();  // 异步请求验证码
        }
    }

    // 通过发送短信获取验证码
    private void fetchVCodeBySMS(String phone, String countryCode){
        fetchVCode(false, phone, countryCode);
    }

    // 通过语音电话获取
    private void fetchVCodeByPhoneCall(String phone, String countryCode){
        fetchVCode(true, phone, countryCode);
    }

    // The one-element array lets the anonymous listener set the result, since a captured local
    // must be effectively final. The return value reflects the callback only if run() invokes the
    // listener before returning.
    private boolean checkVCode() {
        //校验验证码
        final boolean[] ret = {false};
        LogUtil.d("开始进行验证码验证...");
        final PlayerProxy player = PlayerProxy.get();
        MyFacade.get().sendUINotification("UiPhoneInputShowProgress");
        VCodeCheckRequest request = new VCodeCheckRequest(player.getPhone(), player.getCountryCode(), _vCode, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                String token = (String)results.get("TOKEN");
                LogUtil.i("验证码正确");
                // The same token serves as both phone token and password token; signInAccess and
                // signInAccessByPassword both send the phone token.
                player.setPhoneToken(token);
                player.setPasswordToken(token);
                MyFacade.get().sendUINotification("UiPhoneCodeCorrect");
                ret[0] = true;
                StatAccessor.get().incInputRightCount();  //输入成功次数加1
            }

            @Override
            public void onFailure(ReturnCode code) {
                MyFacade.get().sendUINotification("UiPhoneCodeWrong");
                LogUtil.e("验证码错误...");
                ret[0] = false;
                StatAccessor.get().incInputWrongCount();  //输入失败次数加1
                StatAccessor.get().savePhoneCodeSuccessTime();   //验证码成功时间
            }
        });
        // An auth failure sends UiPhoneCodeWrong without touching ret, so the method then returns
        // its initial false.
        request.setAuthListener(new IHandler() {
            @Override
            public void onAuthFail() {
                MyFacade.get().sendUINotification("UiPhoneCodeWrong");
                LogUtil.e("验证码错误...");
            }
            @Override
            public void onBanned() {}
        });
        request.run();
        return ret[0];
    }

    // 登陆服务器成功.
    protected void handleSignInOkay(boolean need, User data) {
        final PlayerProxy player = PlayerProxy.get();

        StatUtils.phoneCode();
        // A new account is marked PENDING_AUDIT and stays in SIGNING mode until "UploadPlayerData"
        // sets PLAYER.
        if (need) {  //完善资料
            /* 新注册, 需要上传资料, 跳转到完善资料界面 */
            player.setProfileStatus(ProfileStatus.PENDING_AUDIT);
            player.setPlayerMode(PlayerProxy.PlayerMode.SIGNING);
            MyFacade.get().sendUINotification("UiShowSetPlayer");
        } else {  //信息无改动 进入主界面
            player.setPlayerMode(PlayerProxy.PlayerMode.PLAYER);
            player.setBirthday(data.getBirthday());
            player.setGender(data.getGender().getValue());
            player.setName(data.getNickname());
            player.setBio(data.getBio());
            player.setEverLikes(data.getEver_likes());
            player.setProfileStatus(data.getProfile_status());
            player.setProfileReason(data.getProfile_rejected_reason());

            // 已注册, 在后台下载头像和封面
            ImageDownloader.register();

            String url = data.getAvatar();
            File file = ImageStorageProxy.get()
                    .getUserPhotoAndAutoDownload(url, null, ImageStorageProxy.ImageSize.LARGE);
            // A null file from the storage proxy is stored as an empty path, while the URL is
            // stored either way, so the image can still be resolved later.
            player.setPhoto(file == null ? "" : file.getAbsolutePath());
            player.setPhotoUrl(url);

            /* 更新封面数据 */
            String url_cover = data.getCover();
            // The cover URL must be non-null. An empty string clears both cover fields instead of
            // requesting a download.
            if(!url_cover.isEmpty()){
                File path_cover = ImageStorageProxy.get()
                        .getUserPhotoAndAutoDownload(url_cover, null, ImageStorageProxy.ImageSize.LARGE);
                player.setCoverUrl(url_cover);
                player.setCover(path_cover == null ? "" : path_cover.getAbsolutePath());
            } else {
                player.setCoverUrl("");
                player.setCover("");
            }

            MyFacade.get().sendUINotification("UiSignInServerOkay");
        }
    }

    protected void  handleSignInFail() {
        MyFacade.get().sendUINotification("UiSignInServerFail");
    }

    //发送验证码之后自动登陆到服务器
    private boolean signInAccess() {
        final boolean[] ret = {false};
        LogUtil.d("开始登录Access服务器...");
        final PlayerProxy playerData = PlayerProxy.get();
        LoginRequest r = new LoginRequest(playerData.getPhone(), playerData.getPhoneToken(), playerData.getCountryCode(), new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                boolean need_data       = (Boolean)results.get("NEEDUSR"); // true : 需要完善资料
                String uid = (String) results.get("UID");
                String token = (String) results.get("TOKEN");
                boolean cancel         = (Boolean) results.get("DEL_CANCEL");
                // 更新一次照片墙数据.
                User data               = (User)results.get("USERINFO");
                // The photo wall is refreshed only when the response carries USERINFO; UID, token
                // and the delete-cancel flag are stored regardless.
                if (data != null) playerData.setPhotoWall(data.getPhotowall());
                playerData.setUID(uid);
                playerData.setToken(token);
                playerData.setDelAccountCancel(cancel);
                LogUtil.i("登录Access服务器成功!");
                // A bind failure ends the flow with UiSignInServerFail and a false result, and
                // handleSignInOkay is skipped.
                if(!bindPhone()){
                    // 绑定失败. 停止后面的操作
                    MyFacade.get().sendUINotification("UiSignInServerFail");
                    ret[0] = false;
                }else {
                    ret[0] = true;
                    // 稍作等待再进入后续流程
                    try {
                        // Blocks the calling thread for 200 ms before the next step. An interrupt
                        // is only logged and the flow continues; the thread's interrupt flag is
                        // not restored.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        LogUtil.e(e.getMessage());
                    }
                    handleSignInOkay(need_data, data);
                }
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("登录Access服务器失败...");
                handleSignInFail();
                ret[0] = false;
            }
        });

        // An auth failure is only logged, with no UI notification, and the method returns false.
        r.setAuthListener(new IHandler() {
            @Override
            public void onAuthFail() {
                LogUtil.e("登录Access服务器失败...");
            }

            @Override
            public void onBanned() {

            }
        });
        r.run();
        return ret[0];
    }

    //使用密码登陆到服务器
    private boolean signInAccessByPassword() {
        final boolean[] ret = {false};
        LogUtil.d("开始通过Password登录Access服务器...");
        final PlayerProxy playerData = PlayerProxy.get();
        LoginByPasswordRequest request = new LoginByPasswordRequest(playerData.getPhone(), playerData.getPhoneToken(), playerData.getCountryCode(), _password, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                boolean need_data       = (Boolean)results.get("NEEDUSR"); // true : 需要完善资料
                String uid = (String) results.get("UID");
                String token = (String) results.get("TOKEN");
                boolean cancel         = (Boolean) results.get("DEL_CANCEL");
                // 更新一次照片墙数据.
                User data               = (User)results.get("USERINFO");
                if (data != null) playerData.setPhotoWall(data.getPhotowall());
                playerData.setUID(uid);
                playerData.setToken(token);
                playerData.setDelAccountCancel(cancel);
                LogUtil.i("登录Access服务器成功!");
                if(!bindPhone()) {
                    // 绑定失败. 停止后面的操作
                    MyFacade.get().sendUINotification("UiSignInServerFail");
                    ret[0] = false;
                } else {
                    ret[0] = true;
                    // Sent only after binding succeeds, so a correct password with a failed bind
                    // never reports correct.
                    MyFacade.get().sendUINotification("UiCheckPasswordCorrect");
                    // 稍作等待再进入后续流程
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        LogUtil.e(e.getMessage());
                    }
                    handleSignInOkay(need_data, data);
                }
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("登录Access服务器失败...");
                handleSignInFail();
                ret[0] = false;
            }
        });

        request.setAuthListener(new IHandler() {
            @Override
            public void onAuthFail() {
                LogUtil.e("登录Access服务器失败...");
            }

            @Override
            public void onBanned() {
            }
        });

        request.run();
        return ret[0];
    }

    //绑定手机UUID和MiToken
    private boolean bindPhone(){
        final boolean[] ret = {false};
        final PlayerProxy playerData = PlayerProxy.get();
        String UUID = SettingProxy.get().getDeviceUUID();
        String miToken = SettingProxy.get().getMiToken();
        LogUtil.d("绑定手机UUID:"+UUID+" mi:"+miToken);
        UploadDeviceRequest r = new UploadDeviceRequest(playerData.getUID(), playerData.getToken(), UUID, "", miToken, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                LogUtil.i("绑定手机UUID-成功");
                ret[0] = true;
            }

            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("绑定手机UUID-失败, " + code);
                ret[0] = false;
            }
        });
        r.run();
        return ret[0];
    }

    /**
     * 上传玩家信息
     * @return 是否上传成功
     */
    public boolean uploadPlayerInfo(){
        LogUtil.d("上传用户数据...");
        final boolean[] ret = {false};
        final PlayerProxy player = PlayerProxy.get();
        UploadUserInfoRequest r = new UploadUserInfoRequest(player.getUID(), player.getToken(),
                player.getPhotoUrl(), player.getCoverUrl(), player.getBirthday(), player.getBio(),
                Gender.findByValue(player.getGender()), player.getName(),
                (byte)player.getGender(), null, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                ret[0] =true;
                LogUtil.i("上传用户数据...OK");
            }

            // Failure only logs the code, leaving ret at false, and "UploadPlayerData" then resets
            // the mode to UNSET.
            @Override
            public void onFailure(ReturnCode code) {
                LogUtil.e("上传用户数据..." + code);
            }
        });
        r.run();
        return ret[0];
    }
}
