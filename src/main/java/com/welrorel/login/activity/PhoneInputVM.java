/*
 * Mediator that links PhoneInputActivity to notifications and keeps the phone-login screen's
 * state: the parsed country list, the selected and locale-derived country indices, the number and
 * country being confirmed, and four state enums. It registers under the fixed NAME, so at most one
 * instance is registered at a time; register replaces any earlier one, and remove(key) removes
 * only the instance created with that key. handleNotification turns each listed notification into
 * a call on the activity, while the activity reads titles, tips and formatted numbers back from
 * this object. fetchData must run before getCountryParam, reLocaled or
 * getConfirmCurrentDisplayIndex can find any country.
 */
package com.welrorel.login.activity;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.login.model.CountryParam;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

public class PhoneInputVM extends Mediator {
    public static final String NAME = "PhoneInputVM";

    public static final String COLOR_START_HTML = "<font color='#FFC400'><b>";

    private PhoneInputActivity _activity;

    /**
     * Token chosen by the caller that identifies which registration this instance belongs to;
     * remove(long) compares against it.
     */
    private long _key;

    /**
     * Countries in string-array order, refilled by fetchData; a "code_index" returned by
     * CountryCodeSelectActivity refers to this order.
     */
    private ArrayList<CountryParam> _data = new ArrayList<>();

    /**
     * Position in _data of the country now shown; setCurrentDisplayIndex moves it and reLocaled
     * restores it.
     */
    private int _currentLocaleIndex;

    /**
     * Position in _data of the country matching the device region; only fetchData sets it.
     */
    private int _defaultLocaleIndex;

    /**
     * confirmNumber and confirmCountryParam hold the number and country being verified. getTips
     * formats them, so both must be set before TipsState leaves NONE.
     */
    private String confirmNumber;

    private CountryParam confirmCountryParam;

    private PhoneConfirmState phoneConfirmState = PhoneConfirmState.DEFAULT;

    private TipsState tipsState = TipsState.NONE;

    private InputState inputState = InputState.DEFAULT;

    private CodeState codeState = CodeState.NONE;



    /**
     * Chooses the screen title in getTitle.
     */
    enum InputState{
        DEFAULT,
        CODE,
        PASSWORD
    }

    /**
     * Chooses which HTML tip getTips builds when CodeState is NONE.
     */
    enum TipsState{
        NONE,
        CODE_SEND,
        WILL_CALL,
        ALREADY_CALL,
    }

    enum PhoneConfirmState{
        DEFAULT,
        MODIFY,
        FETCHING,
        REFETCH
    }

    /**
     * Verification outcome; any value other than NONE takes priority over TipsState in getTips.
     */
    enum CodeState{
        NONE,
        CODE_WRONG,
        CODE_CORRECT,
        PASSWORD_WRONG,
        PASSWORD_CORRECT
    }



    public PhoneInputVM(PhoneInputActivity activity, long key) {
        super(NAME, null);
        _activity = activity;
        _key = key;

    }

    public long getKey(){
        return _key;
    }

    /**
     * Any mediator already registered under NAME is removed first, so the new one replaces it
     * rather than sitting beside it.
     */
    public static void register(PhoneInputActivity activity, long key) {
        if (MyFacade.get().hasMediator(NAME)) {
            remove();
        }

        MyFacade.get().registerMediator(new PhoneInputVM(activity, key));
    }

    private static void remove(){
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * The key check lets an older activity's teardown leave a newer activity's mediator
     * registered. A mismatched key, or nothing registered, makes this a no-op.
     */
    public static void remove(long key){
        if (!MyFacade.get().hasMediator(NAME)) return;
        if (get().getKey() != key) return;
        MyFacade.get().removeMediator(NAME);
    }

    public static PhoneInputVM get() {
        return (PhoneInputVM) MyFacade.get().retrieveMediator(NAME);
    }


    /**
     * Notifications that arrive after the activity has started finishing are dropped, so no UI
     * update runs on a closing screen. Both fetch-failure names lead to the same
     * notifyFetchVCodeFail call, and the two fetch-okay cases pass the notification body to the
     * activity as a String.
     */
    @Override
    public void handleNotification(INotification notification) {

        if (_activity.isFinishing()) return;

        switch (notification.getName()) {
            case "UiShowSignIn":
                _activity.notifySignIn();
                break;
            case "UiShowSignInByCode":
                _activity.notifySignInByCode();
                break;
            case "UiShowSignUp":
                _activity.notifySignUp();
                break;
            case "UiCheckPhoneFail":
                _activity.notifyCheckPhoneError();
                break;
            case "UiPhoneInputShowProgress":
                _activity.notifyShowProgress();
                break;
            case "UiFetchVCodeBySMSOkay":
                String v_code = (String) notification.getBody();
                _activity.notifyFetchVCodeOkay(v_code);
                break;
            case "UIFetchVCodeBySMSFail":
                _activity.notifyFetchVCodeFail();
                break;
            case "UiFetchVCodeByCallOkay":
                _activity.notifyFetchVCodeByCallOkay((String)notification.getBody());
                break;
            case "UIFetchVCodeByCallFail":
                _activity.notifyFetchVCodeFail();
                break;
            case "PlayerBanned":
                _activity.notifyBanned();
                break;
            case "UiShowSetPlayer":
                _activity.notifyShowSetPlayer();
                break;
            case "UiSignInServerOkay":
                _activity.notifyShowHome();
                break;
            case "UiSignInServerFail":
                _activity.notifyLoginFail();
                break;
            case "UiPhoneCodeCorrect":
                _activity.notifyCheckVCodeCorrect();
                break;
            case "UiPhoneCodeWrong":
                _activity.notifyCheckVCodeWrong();
                break;
            case "UiCheckPasswordCorrect":
                _activity.notifyCheckPasswordCorrect();
                break;
            case "UiCheckPasswordWrong":
                _activity.notifyCheckPasswordWrong();
                break;
            case "UiPhoneInputRestart":
                _activity.restart();
                break;
            case "UiWillCall":
                _activity.notifyWillCall();
                break;
            case "UiRefreshPhoneConfirmState":
                _activity.refreshPhoneConfirmState();
                break;
            default:
                break;
        }
    }

    /**
     * Only names listed here are delivered to handleNotification. Its case labels must match these
     * strings exactly, including the "UI" versus "Ui" capitalization.
     */
    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UiWillCall",
                "UiRefreshPhoneConfirmState",
                "UiShowSignIn",
                "UiShowSignInByCode",
                "UiShowSignUp",
                "UiCheckPhoneFail",
                "UiPhoneInputShowProgress",
                "UiFetchVCodeBySMSOkay",
                "UIFetchVCodeBySMSFail",
                "UiFetchVCodeByCallOkay",
                "UIFetchVCodeByCallFail",
                "UiPhoneCodeCorrect",
                "UiPhoneCodeWrong",
                "UiCheckPasswordCorrect",
                "UiCheckPasswordWrong",
                "UiShowSetPlayer",
                "UiSignInServerOkay",
                "UiPhoneInputRestart",
                "PlayerBanned",
                "UiSignInServerFail",
        };
    }

    @Override
    public void onRegister() {
        LogUtil.i("PhoneInputVM: 注册！");
    }

    @Override
    public void onRemove() {
        LogUtil.w("PhoneInputVM: 注销");
    }

    /**
     * Rebuilds _data from the same string array the country picker uses, then picks the default
     * country from the SIM's country ISO, falling back to the default Locale's country and finally
     * to "CN". The code is upper-cased before it is compared with each entry's local field, and
     * the first matching entry sets both indices. If nothing matches, both indices keep their
     * previous values, which are 0 on a new instance. The chosen entry is then pushed to the
     * activity.
     */
    public void fetchData(){
        _data.clear();
        String[] countries = _activity.getResources().getStringArray(R.array.country_code);
        for(String s: countries) {
            String[] segments = s.split(",");
            CountryParam ci = new CountryParam(segments[0], segments[1], segments[2], segments[3], Integer.valueOf(segments[4]));
            _data.add(ci);
        }


        // 根据Sim ISO设置默认国家码
        String locale;
        TelephonyManager tm = (TelephonyManager)_activity.getSystemService(Context.TELEPHONY_SERVICE);
        locale = tm.getSimCountryIso();

        // 若获取Sim状态失败，则尝试获取全局Locale
        if (locale == null || locale.length() == 0)
            locale = Locale.getDefault().getCountry();

        // 若仍然无法确认区域，默认使用中国
        if (locale == null || locale.length() == 0)
            locale = "CN";

        locale = locale.toUpperCase();
        LogUtil.d("当前本地化:" + locale);

        for(int i = 0; i < _data.size(); i++){
            CountryParam param = _data.get(i);
            if(param.local.equals(locale)){
                _currentLocaleIndex = i;
                _defaultLocaleIndex = i;
                break;
            }
        }

        _activity.notifyDataChanged(_data.get(_currentLocaleIndex));
    }
    /**
     * Drops any user choice by moving the current index back to the locale-derived one, then
     * pushes that country to the activity.
     */
    public void reLocaled(){
        setCurrentDisplayIndex(_defaultLocaleIndex);
        _activity.notifyDataChanged(_data.get(_defaultLocaleIndex));
    }

    /**
     * A CodeState other than NONE wins and returns a plain resource string at once. Otherwise
     * TipsState picks an HTML string in which the confirmed number, formatted for the confirmed
     * country's region, is wrapped in bold colored tags. When both states are NONE the result is
     * "".
     */
    public String getTips(int time){
        String tips = "";
        switch (codeState){
            case NONE:
                break;
            case CODE_CORRECT:
                tips = _activity.getResources().getString(R.string.login_tips_code_correct);
                return tips;
            case CODE_WRONG:
                tips = _activity.getResources().getString(R.string.login_tips_code_wrong);
                return tips;
            case PASSWORD_CORRECT:
                tips =  _activity.getString(R.string.login_tips_password_correct);
                return tips;
            case PASSWORD_WRONG:
                tips = _activity.getString(R.string.login_tips_password_wrong);
                return tips;
            default:
                break;

        }
        switch (tipsState){
            case NONE:
                break;
            case CODE_SEND:
                String originalTips = _activity.getResources().getString(R.string.login_tips_fetch_code);
                // The text is later shown as HTML, where a plain newline would not break the line.
                originalTips = originalTips.replaceAll("\n", "<br>");
                String colorStart = "<font color='#FFC400'><b>";
                String colorEnd   = "</b></font>";
                // Fills the resource text's three placeholders in order: the fixed "4", the
                // formatted confirmed number and the time argument, each inside the same color
                // tags.
                String htmlTips = String.format(originalTips, colorStart + "4" + colorEnd, colorStart + getFormatNumber(getConfirmNumber(), getConfirmCountryParam().local) + colorEnd, colorStart + time + colorEnd);
                tips = "<html>" + htmlTips + "</html>";
                return tips;
            case WILL_CALL:
                originalTips = _activity.getResources().getString(R.string.login_tips_will_call);
                colorStart = "<font color='#FFC400'><b>";
                colorEnd   = "</b></font>";
                htmlTips = String.format(originalTips,  colorStart + getFormatNumber(getConfirmNumber(), getConfirmCountryParam().local) + colorEnd);
                tips = "<html>" + htmlTips + "</html>";
                return tips;
            case ALREADY_CALL:
                originalTips = _activity.getResources().getString(R.string.login_tips_already_called);
                colorStart = "<font color='#FFC400'><b>";
                colorEnd   = "</b></font>";
                htmlTips = String.format(originalTips,  colorStart + getFormatNumber(getConfirmNumber(), getConfirmCountryParam().local) + colorEnd);
                tips = "<html>" + htmlTips + "</html>";
                return tips;
        }
        return tips;
    }

    /**
     * Strips the input to digits, then feeds them one at a time to libphonenumber's
     * AsYouTypeFormatter for the region, keeping only the output after the last digit. For "CN",
     * the spaces in that output become hyphens. An input with no digits returns "".
     */
    public String getFormatNumber(String orginalNumber, String regionCode){
        String simpleNumber = getSimpleNumber(orginalNumber);
        String formatString = "";

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter(regionCode);
        for (int i = 0; i < simpleNumber.length();i++) {
            formatString = formatter.inputDigit(simpleNumber.charAt(i));
        }
        if(regionCode.equals("CN")){
            formatString = formatString.trim().replaceAll(" ", "-");
        }else {
            formatString = formatString.trim();
        }
        return formatString;

    }
    /**
     * Removes every character that is not 0–9; for example, "(010) 555-01" gives "01055501", and a
     * leading "+" is dropped as well.
     */
    public String getSimpleNumber(String orginalNumber){
        String regEx="[^0-9]";
        Pattern p = Pattern.compile(regEx);
        String simpleNumber = p.matcher(orginalNumber).replaceAll("").trim();
        return simpleNumber;
    }

    /**
     * Picks the title string resource that matches the current InputState.
     */
    public String getTitle(){
        String title = "";
        switch (inputState){
            case DEFAULT:
                title = _activity.getResources().getString(R.string.login_title_phone);
                break;
            case CODE:
                title = _activity.getResources().getString(R.string.login_title_code);
                break;
            case PASSWORD:
                title = _activity.getResources().getString(R.string.login_title_password);
                break;
            default:
                break;
        }
        return title;
    }

    public void setCurrentDisplayIndex(int index) {
        _currentLocaleIndex = index;
    }

    /**
     * Returns null instead of throwing while the index is past the end of _data, for example
     * before fetchData has filled it.
     */
    public CountryParam getCountryParam(){
        return  _data.size() > _currentLocaleIndex ? _data.get(_currentLocaleIndex) : null;
    }

    public String getConfirmNumber() {
        return confirmNumber;
    }

    public void setConfirmNumber(String confirmNumber) {
        this.confirmNumber = confirmNumber;
    }

    public PhoneConfirmState getPhoneConfirmState() {
        return phoneConfirmState;
    }

    public void setPhoneConfirmState(PhoneConfirmState phoneConfirmState) {
        this.phoneConfirmState = phoneConfirmState;
    }

    public CountryParam getConfirmCountryParam() {
        return confirmCountryParam;
    }

    /**
     * Looks up the confirmed country in _data by dialing code. It returns the first entry with an
     * equal code, 0 when no entry matches and -1 when no country has been confirmed. When several
     * entries share a code, the first of them is returned.
     */
    public int getConfirmCurrentDisplayIndex(){
        if(confirmCountryParam != null) {
            for (int i = 0; i < _data.size(); i++) {
                if (_data.get(i).code.equals(confirmCountryParam.code)) {
                    return i;
                }
            }
            return 0;
        }
        return -1;
    }


    /**
     * Takes the currently displayed country as the confirmed one; it receives null if _data is
     * shorter than the current index.
     */
    public void setConfirmCountryParam() {
        this.confirmCountryParam = getCountryParam();
    }

    /**
     * A null argument is ignored and the previously confirmed country is kept.
     */
    public void setConfirmCountryParam(CountryParam confirmCountryParam) {
        if(confirmCountryParam != null) {
            this.confirmCountryParam = confirmCountryParam;
        }
    }

    public TipsState getTipsState() {
        return tipsState;
    }

    public void setTipsState(TipsState tipsState) {
        this.tipsState = tipsState;
    }

    public CodeState getCodeState() {
        return codeState;
    }

    public void setCodeState(CodeState codeState) {
        this.codeState = codeState;
    }

    public InputState getInputState() {
        return inputState;
    }

    public void setInputState(InputState inputState) {
        this.inputState = inputState;
    }
}
