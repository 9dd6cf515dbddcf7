/*
 * Keeps the signed-in player's account and profile data (IDs, tokens, phone, password, location,
 * birthday, profile review state, counters, coin and gift totals) as one PureMVC mediator
 * registered in the facade under NAME. Most values are read and written through a name-value
 * database helper that is built in onRegister, so register() must run before any accessor; until
 * then the helper is null and every call on it throws NullPointerException. Enum values such as
 * the player mode and profile status are stored as ordinals. Birthdays are kept as a yyyymmdd
 * integer, and age, display text and star sign are all derived from that integer. The photo wall
 * and the thread pool live only in memory, and the two withdraw fields go through CommonUtils
 * rather than the database helper.
 */
package com.welrorel.host.model.player;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.model.NameValueDBHelper;
import com.welrorel.host.R;
import com.welrorel.thrift.ProfileStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;

public class PlayerProxy extends Mediator {
    public static final String NAME = "PlayerProxy";
    /**
     * Created in onRegister from the facade's database; every persisted getter, setter and clear()
     * goes through it.
     */
    private NameValueDBHelper _nameValueHelper;
    /**
     * In-memory only and not written to the name-value store; it stays null until setPhotoWall is
     * first called.
     */
    private List<String> _photoWall;

    /**
     * Each key names one row in the name-value store, so renaming a string leaves values saved
     * under the old key unreachable.
     */
    private static final String KEY_CITY = "player_city";
    private static final String KEY_CITY_CODE = "player_city_code";
    private static final String KEY_PROVINCE= "player_province";
    private static final String KEY_COUNTRY = "player_country";
    private static final String KEY_DISTRICT = "player_district";
    private static final String KEY_PHOTO_URL = "player_photo_url";
    private static final String KEY_UID = "player_UID";
    private static final String KEY_TOKEN = "player_token"; //令牌
    private static final String KEY_SET_PW = "player_set_pw";//是否设置了密码
    private static final String KEY_PHONE = "player_phone"; //登录手机号
    private static final String KEY_PHONE_FORMAT = "player_phone_format"; //格式化后的登录手机号
    private static final String KEY_COUNTRY_CODE = "player_countryCode"; //登录手机号的国家码
    private static final String KEY_PHONE_TOKEN = "player_phoneToken"; //登录手机号的token
    private static final String KEY_PASSWORD_TOKEN = "player_passwordToken"; //密码token
    private static final String KEY_PASSWORD = "player_password"; //密码
    private static final String KEY_PLAYER_MODE = "player_player_mode";  //玩家模式
    private static final String KEY_FULL_NAME = "player_full_name";  //全名
    private static final String KEY_LONGITUDE = "player_longitude";  //经度
    private static final String KEY_LATITUDE = "player_latitude";  //纬度
    private static final String KEY_GENDER = "player_gender";  //性别
    private static final String KEY_PHOTO = "player_photo"; //头像
    private static final String KEY_NAME = "player_name";  //昵称
    private static final String KEY_BIRTHDAY = "player_birthday";  //生日
    private static final String KEY_COVER = "player_cover";  //封面
    private static final String KEY_COVER_URL = "player_cover_url"; //封面url
    private static final String KEY_BIO = "player_bio";  //个性签名
    private static final String KEY_EVER_LIKES = "player_ever_likes";  //给他点赞的人数
    private static final String KEY_PROFILE_STATUS = "player_profile_status";  //用户资料审核状态
    private static final String KEY_PROFILE_REASON = "player_profile_reason";  //用户资料审核未过原因
    private static final String KEY_DEL_CANCEL = "player_del_cancel"; //是否取消删除账号
    private static final String CODE_RETRIED_COUNT = "CODE_RETRIED_COUNT"; //用户登录 获取验证码的次数
    private static final String CODE_RETRIED_COUNT_CALL = "CODE_RETRIED_COUNT_CALL"; //用户登录 获取语音验证码的次数
    private static final String LAST_SHOW_EMO_TIPS_TIME = "LAST_SHOW_EMO_TIPS_TIME"; //上次显示表情提示的时间
    private static final String KEY_COINS = "player_coins_number"; //金币数量
    private static final String KEY_RECEIVE_ROSES = "player_receive_roses_number"; //收到的礼物数量
    /**
     * These two keys are saved through CommonUtils, not _nameValueHelper, so clear() does not
     * reach them.
     */
    private static final String KEY_ROSES_WITHDRAW_ACCOUNT = "KEY_ROSES_WITHDRAW_ACCOUNT"; //提取礼物的账号
    private static final String KEY_ROSES_WITHDRAW_NAME = "KEY_ROSES_WITHDRAW_NAME"; //提取礼物的真实姓名
    /**
     * Built lazily by getMyThreadPool and then reused for the lifetime of this instance.
     */
    private ExecutorService myThreadPool;

    /**
     * Persisted by ordinal in setPlayerMode, so the order of these constants is part of the stored
     * format; add new modes only at the end.
     */
    public enum PlayerMode {
        /**
         * 未指定模式
         */
        UNSET,
        /**
         * 访客模式
         */
        GUEST,
        /**
         * 正在登录、注册
         */
        SIGNING,
        /**
         * 正式玩家模式，登录成功
         */
        PLAYER,
        /**
         * 被踢了
         */
        KICKED,
        /**
         * 封号了
         */
        BANNED
    }

    /**
     * Creates and registers an instance only when the facade's hasProxy check for NAME is false;
     * otherwise it does nothing.
     */
    public static void register() {
        if (!MyFacade.get().hasProxy(NAME)) {
            MyFacade.get().registerMediator(new PlayerProxy());
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Returns whatever the facade holds under NAME, cast to this type; callers rely on register()
     * having run first.
     */
    public static PlayerProxy get() {
        return (PlayerProxy) MyFacade.get().retrieveMediator(NAME);
    }

    public PlayerProxy() {
        // Passes no view component, so this mediator serves only as a data holder reached through
        // the facade.
        super(NAME, null);
    }

    @Override
    public void handleNotification(INotification note) {
        super.handleNotification(note);
    }

    @Override
    public String[] listNotificationInterests() {
        return super.listNotificationInterests();
    }

    /**
     * PureMVC calls this during registerMediator, which is why the helper exists only after
     * register().
     */
    @Override
    public void onRegister() {
        _nameValueHelper = new NameValueDBHelper(MyFacade.getDB());
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    public String getUID() {
        return _nameValueHelper.getString(KEY_UID);
    }

    public void setUID(String UID) {
        _nameValueHelper.config(KEY_UID, UID);
    }

    public void removeUID() {
        _nameValueHelper.delete(KEY_UID);
    }

    public String getToken() {
        return _nameValueHelper.getString(KEY_TOKEN);
    }

    public void setToken(String token) {
        _nameValueHelper.config(KEY_TOKEN, token);
    }

    public void removeToken() {
        _nameValueHelper.delete(KEY_TOKEN);
    }


    public void setHadPassword(boolean hadPW) {
        // Stored as a boolean flag; hadPassword reads the same key back.
        _nameValueHelper.config(KEY_SET_PW, hadPW);
    }

    public boolean hadPassword() {
        return _nameValueHelper.getBoolean(KEY_SET_PW);
    }

    public void setPhone(String phone) {
        _nameValueHelper.config(KEY_PHONE, phone);
    }

    public String getPhone() {
        return _nameValueHelper.getString(KEY_PHONE);
    }

    public void setFormatPhoneNumber(String formatPhone) {
        _nameValueHelper.config(KEY_PHONE_FORMAT, formatPhone);
    }

    public String getFormatPhoneNumber() {
        return _nameValueHelper.getString(KEY_PHONE_FORMAT);
    }

    public void setCountryCode(String countryCode) {
        _nameValueHelper.config(KEY_COUNTRY_CODE, countryCode);
    }

    public String getCountryCode() {
        return _nameValueHelper.getString(KEY_COUNTRY_CODE);
    }

    public void setPhoneToken(String phoneToken) {
        _nameValueHelper.config(KEY_PHONE_TOKEN, phoneToken);
    }

    public String getPhoneToken() {
        return _nameValueHelper.getString(KEY_PHONE_TOKEN);
    }

    public String getPasswordToken() {
        return _nameValueHelper.getString(KEY_PASSWORD_TOKEN);
    }

    public void setPasswordToken(String passwordToken) {
        _nameValueHelper.config(KEY_PASSWORD_TOKEN, passwordToken);
    }

    public String getPassword() {
        return _nameValueHelper.getString(KEY_PASSWORD);
    }

    public void setPassword(String password) {
        _nameValueHelper.config(KEY_PASSWORD, password);
    }

    public void setDelAccountCancel(boolean delCancel) {
        _nameValueHelper.config(KEY_DEL_CANCEL, delCancel);
    }

    public boolean getDelAccountCancel() {
        return _nameValueHelper.getBoolean(KEY_DEL_CANCEL);
    }

    public void setPlayerMode(PlayerMode playerMode) {
        // Writes the enum's ordinal, for example PLAYER is stored as 3 because it is the fourth
        // constant.
        _nameValueHelper.config(KEY_PLAYER_MODE, playerMode.ordinal());
    }

    public PlayerMode getPlayerMode() {
        // The stored int is used directly as an index into values(), so a value outside 0..5 makes
        // the array lookup throw.
        int ordinal = _nameValueHelper.getInt(KEY_PLAYER_MODE);
        PlayerMode[] playerModes = PlayerMode.values();
        return playerModes[ordinal];
    }

    public boolean isPlayer() {
        // Returns true only for PLAYER; GUEST, SIGNING, KICKED, BANNED and UNSET all give false.
        return PlayerMode.PLAYER.equals(getPlayerMode());
    }

    public void setFullName(String fullName) {
        _nameValueHelper.config(KEY_FULL_NAME, fullName);
    }

    public String getFullName() {
        return _nameValueHelper.getString(KEY_FULL_NAME);
    }

    public void setLongitude(double longitude) {
        _nameValueHelper.config(KEY_LONGITUDE, longitude);
    }

    public double getLongitude() {
        return _nameValueHelper.getDouble(KEY_LONGITUDE);
    }

    public void setLatitude(double latitude) {
        _nameValueHelper.config(KEY_LATITUDE, latitude);
    }

    public double getLatitude() {
        return _nameValueHelper.getDouble(KEY_LATITUDE);
    }

    public void setGender(int gender) {
        _nameValueHelper.config(KEY_GENDER, gender);
    }

    public int getGender() {
        return _nameValueHelper.getInt(KEY_GENDER);
    }

    public void setPhoto(String photoURL) {
        _nameValueHelper.config(KEY_PHOTO, photoURL);
    }

    public String getPhoto() {
        return _nameValueHelper.getString(KEY_PHOTO);
    }

    public void setCover(String cover) {
        _nameValueHelper.config(KEY_COVER, cover);
    }

    public String getCover() {
        return _nameValueHelper.getString(KEY_COVER);
    }

    public void setCoverUrl(String coverURL) {
        _nameValueHelper.config(KEY_COVER_URL, coverURL);
    }

    public String getCoverUrl() {
        return _nameValueHelper.getString(KEY_COVER_URL);
    }

    public void setName(String name) {
        _nameValueHelper.config(KEY_NAME, name);
    }

    public String getName() {
        return _nameValueHelper.getString(KEY_NAME);
    }

    public void setBirthday(int birthday) {
        // Any value whose decimal form is not exactly eight characters is replaced by 0, so the
        // other birthday methods see it as having no birthday.
        String birth = String.valueOf(birthday);
        if (birth.length() != 8) {
            _nameValueHelper.config(KEY_BIRTHDAY, 0);
            return;
        }
        _nameValueHelper.config(KEY_BIRTHDAY, birthday);
    }
    public void setBirthday(String birthday) {
        // Only a string with exactly three slash-separated parts is stored; anything else leaves
        // the old value unchanged.
        String[] items = birthday.split("/");
        if (items.length == 3) {
            // The slashes are only removed, so the parts keep their given order and must already
            // be year, month, day with two-digit month and day for an eight-digit result.
            birthday = birthday.replaceAll("/", "");
            // Integer.valueOf throws NumberFormatException if any part holds non-digit characters.
            int birth = Integer.valueOf(birthday).intValue();//格式是yyyymmdd
            _nameValueHelper.config(KEY_BIRTHDAY, birth);
        }
    }

    /**
     * 把FB 传过来的生日格式转成我们的格式
     * facebook的格式是mm/dd/yyyy 我们的格式是yyyymmdd
     */
    public void setBirthdayFB(String birthday) {
        String[] items = birthday.split("/");
        if (items.length == 3) {
            // Reorders parts "MM","DD","YYYY" to "YYYYMMDD" without zero-padding, so a one-digit
            // month or day yields seven digits, which the age, display and star-sign methods treat
            // as no birthday.
            birthday = String.format("%s%s%s", items[2], items[0], items[1]);
            int birth = Integer.valueOf(birthday).intValue();//格式是yyyymmdd
            _nameValueHelper.config(KEY_BIRTHDAY, birth);
        }
    }


    public int getBirthday() {
        // Returns the stored yyyymmdd integer, or 0 when a bad int was passed to setBirthday(int).
        return _nameValueHelper.getInt(KEY_BIRTHDAY);
    }
    /**
     * Parses without storing: same slash removal as setBirthday(String), returning 0 when the
     * string does not split into three parts.
     */
    public int getBirthday(String birthday) {
        String[] items = birthday.split("/");
        if (items.length == 3) {
            birthday = birthday.replaceAll("/", "");
            int birth = Integer.valueOf(birthday).intValue();//格式是yyyymmdd
            return birth;
        }
        return 0;
    }

    /**
     * 直接显示年月日
     */
    public String getBirthdayYMD() {
        // Formats the stored birthday; returns an empty string when nothing valid is stored.
        int birthDay = getBirthday();
        return getBirthdayYMD(birthDay);
    }

    public String getBirthdayYMD(int birthDay) {
        String birth = String.valueOf(birthDay);
        // Guards the substring calls below, which need exactly eight characters; 0, for example,
        // becomes "0" and returns "".
        if (birth.length() != 8) {
            return "";
        }
        // Characters 0-3 are the year, 4-5 the month and 6-7 the day, kept as text so leading
        // zeros in month and day remain.
        String year = birth.substring(0, 4);
        String month = birth.substring(4, 6);
        String day = birth.substring(6, 8);
        // The localized pattern receives year, month and day as its three arguments in that order.
        return String.format(MyFacade.getContext().getString(R.string.year_month_day), year, month, day);
    }

    /**
     * 计算年龄
     */
    public int getAge(String birthday) {
        // A string that fails to parse gives 0, which leads getAge(int) to return 0.
        int birth = getBirthday(birthday);
        return getAge(birth);
    }

    public int getAge(int birthday) {
        int age = 0;
        // Only an eight-digit value is treated as a date; anything else returns the initial age of
        // 0.
        String birth = String.valueOf(birthday);
        if (birth.length() == 8) {
            // Integer arithmetic splits yyyymmdd: dividing by 10000 gives the year, (x/100)%100
            // the month and x%100 the day.
            int birthYear = birthday/10000;
            int birthMonth = (birthday/100)%100;
            int birthDay = (birthday%100);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(System.currentTimeMillis()));
            int currentYear = calendar.get(Calendar.YEAR);
            // Calendar months start at 0, so 1 is added to compare with the 1-12 month in the
            // stored value.
            int currentMonth = calendar.get(Calendar.MONTH)+1;
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Starts from the year difference and subtracts one when this year's birthday has not
            // come yet.
            age = currentYear - birthYear;
            // Example: year difference 30, current month 3, birth month 6 gives age 29; in the
            // same month, a current day of 10 against birth day 15 also gives 29.
            if(currentMonth<birthMonth){
                age--;
            }else if(birthMonth==currentMonth && currentDay<birthDay){
                age--;
            }
            // A birthday later than today would give a negative age, so it is clamped to 0.
            if(age<0){
                age = 0;
            }
        }
        return age;
    }

    /**
     * 计算星座
     */
    public String getConstellation(String birthday) {
        // An unparseable string yields 0, and the int overload then returns an empty string.
        int birth = getBirthday(birthday);
        return getConstellation(birth);
    }

    public String getConstellation(int birthday) {
        String constellation = "";
        String birth = String.valueOf(birthday);
        // Values that are not eight digits skip every range and return the empty string.
        if (birth.length() == 8) {

            // Only month and day matter; the year digits are discarded.
            int birthMonth = (birthday / 100) % 100;
            int birthdayValue = (birthday % 100);
            // Each branch covers a day range spanning two months; for example month 3 day 21
            // matches the first branch, while month 3 day 20 falls through to the last one. A
            // month or day outside all the ranges, such as month 13, leaves the empty string.
            if (birthMonth == 3 && birthdayValue >= 21 || birthMonth == 4 && birthdayValue <= 19) {
                //白羊座
                constellation = MyFacade.getContext().getString(R.string.astro_aries);
            } else if (birthMonth == 4 && birthdayValue >= 20 || birthMonth == 5 && birthdayValue <= 20) {
                //金牛座
                constellation = MyFacade.getContext().getString(R.string.astro_taurus);
            } else if (birthMonth == 5 && birthdayValue >= 21 || birthMonth == 6 && birthdayValue <= 21) {
                //双子座
                constellation = MyFacade.getContext().getString(R.string.astro_gemini);
            } else if (birthMonth == 6 && birthdayValue >= 22 || birthMonth == 7 && birthdayValue <= 22) {
                //巨蟹座
                constellation = MyFacade.getContext().getString(R.string.astro_cancer) ;
            } else if (birthMonth == 7 && birthdayValue >= 23 || birthMonth == 8 && birthdayValue <= 22) {
                //狮子座
                constellation = MyFacade.getContext().getString(R.string.astro_leo);
            } else if (birthMonth == 8 && birthdayValue >= 23 || birthMonth == 9 && birthdayValue <= 22) {
                //处女座
                constellation = MyFacade.getContext().getString(R.string.astro_virgo);
            } else if (birthMonth == 9 && birthdayValue >= 23 || birthMonth == 10 && birthdayValue <= 23) {
                //天秤座
                constellation = MyFacade.getContext().getString(R.string.astro_libra);
            } else if (birthMonth == 10 && birthdayValue >= 24 || birthMonth == 11 && birthdayValue <= 21) {
                //天蝎座
                constellation = MyFacade.getContext().getString(R.string.astro_scorpio);
            } else if (birthMonth == 11 && birthdayValue >= 22 || birthMonth == 12 && birthdayValue <= 21) {
                //射手座
                constellation = MyFacade.getContext().getString(R.string.astro_sagittarius);
            } else if (birthMonth == 12 && birthdayValue >= 22 || birthMonth == 1 && birthdayValue <= 19) {
                //摩羯座
                constellation = MyFacade.getContext().getString(R.string.astro_capricorn);
            } else if (birthMonth == 1 && birthdayValue >= 20 || birthMonth == 2 && birthdayValue <= 18) {
                //水瓶座
                constellation = MyFacade.getContext().getString(R.string.astro_aquarius);
            } else if (birthMonth == 2 && birthdayValue >= 19 || birthMonth == 3 && birthdayValue <= 20) {
                //双鱼座
                constellation = MyFacade.getContext().getString(R.string.astro_pisces);
            }
        }


        return constellation;
    }


    /**
     * true:用户资料审核中或审核通过  false:用户资料未提交或未审核通过
     */
    public boolean isApprovedAudit(){
        boolean isApproved = false;
        // Treats both APPROVED and PENDING_AUDIT as passing; every other ProfileStatus gives
        // false.
        if (getProfileStatus().equals(ProfileStatus.APPROVED) || getProfileStatus().equals(ProfileStatus.PENDING_AUDIT)){
            isApproved = true;
        }
        return isApproved;
    }

    public void setPhotoUrl(String photoUrl) {
        _nameValueHelper.config(KEY_PHOTO_URL, photoUrl);
    }

    public String getPhotoUrl() {
        return _nameValueHelper.getString(KEY_PHOTO_URL);
    }

    public void setCity(String city) {
        _nameValueHelper.config(KEY_CITY, city);
    }

    public String getCity() {
        return _nameValueHelper.getString(KEY_CITY);
    }

    public void setCityCode(String cityCode) {
        _nameValueHelper.config(KEY_CITY_CODE, cityCode);
    }

    public String getCityCode() {
        return _nameValueHelper.getString(KEY_CITY_CODE);
    }

    public void setProvince(String province) {
        _nameValueHelper.config(KEY_PROVINCE, province);
    }

    public String getProvince() {
        return _nameValueHelper.getString(KEY_PROVINCE);
    }

    public void setCountry(String country) {
        _nameValueHelper.config(KEY_COUNTRY, country);
    }

    public String getCountry() {
        return _nameValueHelper.getString(KEY_COUNTRY);
    }

    public void setDistrict(String district) {
        _nameValueHelper.config(KEY_DISTRICT, district);
    }

    public String getDistrict() {
        return _nameValueHelper.getString(KEY_DISTRICT);
    }

    public void displayDebug() {
        _nameValueHelper.print();
    }

    public List<String> getPhotoWall() {
        // Returns the held list itself, so changes made by the caller are seen by later callers.
        return _photoWall;
    }

    public void setPhotoWall(List<String> photoWall) {
        // A null argument is turned into an empty list, so once this has been called getPhotoWall
        // never returns null.
        if (photoWall == null) {
            _photoWall = new ArrayList<>();
        } else {
            _photoWall = photoWall;
        }
    }

    public void setBio(String bio) {
        _nameValueHelper.config(KEY_BIO, bio);
    }

    public String getBio() {
        return _nameValueHelper.getString(KEY_BIO);
    }

    public void setEverLikes(int everLikes) {
        _nameValueHelper.config(KEY_EVER_LIKES, everLikes);
    }

    public int getEverLikes() {
        return _nameValueHelper.getInt(KEY_EVER_LIKES);
    }


    public ProfileStatus getProfileStatus() {
        ProfileStatus[] profileStatuses = ProfileStatus.values();
        // Like the player mode, the status is kept as an ordinal and used directly as an index
        // into values(), so the order of ProfileStatus constants fixes what each stored number
        // means.
        return profileStatuses[_nameValueHelper.getInt(KEY_PROFILE_STATUS)];
    }

    public void setProfileStatus(ProfileStatus profileStatus) {
        // Writes the ordinal that getProfileStatus turns back into a constant.
        _nameValueHelper.config(KEY_PROFILE_STATUS, profileStatus.ordinal());
    }

    public void setProfileReason(String reason){
        _nameValueHelper.config(KEY_PROFILE_REASON, reason);
    }

    public String getProfileReason(){
        return _nameValueHelper.getString(KEY_PROFILE_REASON);
    }

    /**
     *  设置获取验证码的次数
     */
    public void setCodeRetriedCount(int count) {
        _nameValueHelper.config(CODE_RETRIED_COUNT, count);
    }

    /**
     *  获取验证码的次数
     */
    public int getCodeRetriedCount() {
        return _nameValueHelper.getInt(CODE_RETRIED_COUNT);
    }

    /**
     *  设置获取语音验证码的次数
     */
    public void setCodeRetriedCountOfCall(int count) {
        _nameValueHelper.config(CODE_RETRIED_COUNT_CALL, count);
    }

    /**
     *  获取语音验证码的次数
     */
    public int getCodeRetriedCountOfCall() {
        return _nameValueHelper.getInt(CODE_RETRIED_COUNT_CALL);
    }

    /**
     *  设置上次显示表情提示的时间
     */
    public void setLastShowEmoTipsTime(long lastShowEmoTipsTime) {
        // Stored as a long, matching getLastShowEmoTipsTime, which reads it with getLong.
        _nameValueHelper.config(LAST_SHOW_EMO_TIPS_TIME, lastShowEmoTipsTime);
    }

    /**
     *  获取上次显示表情提示的时间
     */
    public long getLastShowEmoTipsTime() {
        return _nameValueHelper.getLong(LAST_SHOW_EMO_TIPS_TIME);
    }

    /**
     *  设置玩家金币数量
     */
    public void setCoinsNumber(long coinsNumber) {
        _nameValueHelper.config(KEY_COINS, coinsNumber);
    }

    /**
     *  获取玩家金币数量
     */
    public long getCoinsNumber() {
        return _nameValueHelper.getLong(KEY_COINS);
    }

    /**
     *  设置收到的礼物数量
     */
    public void setReceiveCredit(long receiveRoses) {
        // Writes the same key that getReceiveRosesNumber reads.
        _nameValueHelper.config(KEY_RECEIVE_ROSES, receiveRoses);
    }

    public long getReceiveRosesNumber() {
        return _nameValueHelper.getLong(KEY_RECEIVE_ROSES);
    }

    public void setWithdrawAccount(String account) {
        // Goes through CommonUtils under its own key rather than the name-value store used by the
        // other setters.
        CommonUtils.saveString(KEY_ROSES_WITHDRAW_ACCOUNT, account);
    }

    public String getWithdrawAccount() {
       return CommonUtils.getString(KEY_ROSES_WITHDRAW_ACCOUNT);
    }

    public void setWithdrawRealName(String realName) {
        CommonUtils.saveString(KEY_ROSES_WITHDRAW_NAME, realName);
    }

    public String getWithdrawRealName() {
        return CommonUtils.getString(KEY_ROSES_WITHDRAW_NAME);
    }

    public void clear() {
        // Clears the name-value store through the helper; the in-memory photo wall, the thread
        // pool and the CommonUtils withdraw values are not touched here.
        _nameValueHelper.clear();
    }

    public ExecutorService getMyThreadPool() {
        // The cached pool is created on first use and the same instance is returned on every later
        // call.
        if (myThreadPool == null) {
            myThreadPool = Executors.newCachedThreadPool();
        }
        return myThreadPool;
    }
}
