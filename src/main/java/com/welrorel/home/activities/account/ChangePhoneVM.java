/*
 * Drives the change-phone flow: a PureMVC mediator that holds the screen's activity, the country
 * list and the chosen new number. fetchData loads countries from a string-array resource and
 * preselects one by SIM country, then device locale, then "CN". CheckPhone asks the server whether
 * a number is already registered, and code-fetch results arrive as facade notifications forwarded
 * to the activity. checkVCode verifies the code for confirmNumber and confirmCountryParam and
 * stores the returned token, which changePhone then sends along with the player's old phone to
 * swap numbers. The three state enums only choose the text that getTips and getTitleTips build.
 */
package com.welrorel.home.activities.account;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.model.CountryParam;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.ChangePhoneRequest;
import com.welrorel.thrift.requests.CheckPhoneRequest;
import com.welrorel.thrift.requests.VCodeCheckRequest;
import com.melnedor.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class ChangePhoneVM extends Mediator {
    public static final String NAME = "ChangePhoneVM";

    private ChangePhoneActivity _activity;
    private ArrayList<CountryParam> _data = new ArrayList<>();
    /**
     * Index into _data of the country shown in the picker; it starts at 0 and keeps its last value
     * when fetchData finds no locale match.
     */
    private int _currentLocaleIndex;
    /**
     * The new number and its country under verification; checkVCode, changePhone and getTips
     * dereference the country, so setConfirmNumber and setConfirmCountryParam must run first.
     */
    private String confirmNumber;
    private CountryParam confirmCountryParam;
    private PhoneConfirmState phoneConfirmState = PhoneConfirmState.DEFAULT;
    private TipsState tipsState = TipsState.NONE;
    private CodeState codeState = CodeState.NONE;

    /**
     * Token from a successful checkVCode; changePhone sends it, so a verified code must come
     * before the change, or null is sent.
     */
    private String _newToken;

    public ChangePhoneVM(ChangePhoneActivity activity) {
        super(NAME, null);
        this._activity = activity;
    }

    /**
     * Reuses an existing instance and only swaps the activity, so state such as the loaded country
     * list and the confirmed number survives a new activity.
     */
    public static void register(ChangePhoneActivity activity) {
        if (MyFacade.get().hasMediator(NAME)) {
            get()._activity = activity;
        } else {
            MyFacade.get().registerMediator(new ChangePhoneVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    public static ChangePhoneVM get() {
        return (ChangePhoneVM) MyFacade.get().retrieveMediator(NAME);
    }

    @Override
    public void handleNotification(INotification notification) {
        // SMS and call successes carry the code string as the body and go to separate callbacks,
        // while both failures share notifyFetchVCodeFail.
        switch (notification.getName()) {
            case "UiFetchVCodeBySMSOkay": {
                String v_code = (String) notification.getBody();
                _activity.notifyFetchVCodeOkay(v_code);
            }
            break;
            case "UIFetchVCodeBySMSFail": {

                this._activity.notifyFetchVCodeFail();
                break;
            }
            case "UiFetchVCodeByCallOkay": {
                this._activity.notifyFetchVCodeByCallOkay((String) notification.getBody());
                break;
            }
            case "UIFetchVCodeByCallFail": {
                this._activity.notifyFetchVCodeFail();
                break;
            }
        }
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "UiFetchVCodeBySMSOkay",
                "UIFetchVCodeBySMSFail",
                "UiFetchVCodeByCallOkay",
                "UIFetchVCodeByCallFail"};
    }

    @Override
    public void onRegister() {
        LogUtil.i ("ChangePhoneVM: 注册！");
    }

    @Override
    public void onRemove() {
        LogUtil.w("ChangePhoneVM: 注销");
    }


    public void fetchData(){
        x.task().run(new Runnable() {
            @Override
            public void run() {
                // The list is rebuilt from scratch on every call, so repeated calls do not
                // duplicate entries.
                _data.clear();
                // Each entry must split into at least five comma-separated fields with an integer
                // fifth; for example "a,b,c,d,7" gives a CountryParam whose last argument is 7,
                // while fewer fields or a non-number throw.
                String [] countries = _activity.getResources().getStringArray(R.array.country_code);
                for(String s : countries){
                    String temp [] = s.split(",");
                    CountryParam ci = new CountryParam(temp[0],temp[1],temp[2],temp[3],Integer.valueOf(temp[4]));
                    _data.add(ci);
                }
                final TelephonyManager tm = (TelephonyManager)_activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Fallback order: SIM country ISO, then the default Locale country, then "CN" when
                // both are null or empty.
                String locale = tm.getSimCountryIso();
                if(locale == null || locale.length() == 0){
                    locale = Locale.getDefault().getCountry();
                }
                if(locale == null || locale.length() == 0){
                    locale = "CN";
                }
                // Uppercased because the comparison with each entry's local value is exact and
                // case-sensitive, and getSimCountryIso returns a lowercase code.
                locale = locale.toUpperCase();
                LogUtil.d("当前本地化:"+locale);
                // The first matching entry wins; with no match the index is left unchanged.
                for(int i = 0;i<_data.size();i++){
                    CountryParam param = _data.get(i);
                    if(param.local.equals(locale)){
                        _currentLocaleIndex = i;

                        break;
                    }
                }
                // Posted to the UI thread; if the resource yielded no entries, the get here
                // throws.
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _activity.notifyCountryCode(_data.get(_currentLocaleIndex));
                    }
                });
            }
        });
    }

    /**
     * codeState takes precedence: any value other than NONE returns the code-check message and
     * ignores tipsState, so a tip only shows while no check result is set.
     */
    public String getTips(int time) {
        String tips = "";
        String originalTips;
        String htmlTips;
        String colorStart;
        String colorEnd;
        switch (codeState) {
            case NONE:
                switch (tipsState) {
                    case CODE_SEND:
                        originalTips = _activity.getResources().getString(R.string.login_tips_fetch_code);
                        // Newlines become <br> because the text is wrapped in <html> and rendered
                        // as markup.
                        originalTips = originalTips.replaceAll("\n", "<br>");
                        colorStart = COLOR_START_HTML;
                        colorEnd = "</b></font>";
                        // Three format arguments, each wrapped in the highlight markup: the
                        // literal 4, the confirm number formatted for its country's local region,
                        // and the time passed in.
                        htmlTips = String.format(originalTips, colorStart + 4 + colorEnd, colorStart + get().getFormatNumber(get().getConfirmNumber(), get().getConfirmCountryParam().local) + colorEnd, colorStart + time + colorEnd);
                        tips = "<html>" + htmlTips + "</html>";
                        break;
                    case WILL_CALL:
                        originalTips = _activity.getResources().getString(R.string.login_tips_will_call);

                        colorStart = COLOR_START_HTML;
                        colorEnd = "</b></font>";
                        htmlTips = String.format(originalTips, colorStart + get().getFormatNumber(get().getConfirmNumber(), get().getConfirmCountryParam().local) + colorEnd);
                        tips = "<html>" + htmlTips + "</html>";
                        break;
                    case ALREADY_CALL:
                        originalTips = _activity.getResources().getString(R.string.login_tips_already_called);
                        colorStart = COLOR_START_HTML;
                        colorEnd = "</b></font>";
                        htmlTips = String.format(originalTips, colorStart + get().getFormatNumber(get().getConfirmNumber(), get().getConfirmCountryParam().local) + colorEnd);
                        tips = "<html>" + htmlTips + "</html>";
                        break;
                    case ALREADY_REGISTERED:
                        // Unlike the other tips, this one is plain resource text without the HTML
                        // wrapper; unknown states leave tips as the empty string.
                        tips = _activity.getString(R.string.change_phone_already_registered);
                    default:
                        break;
                }
                break;
            case CODE_CORRECT:
                tips = _activity.getResources().getString(R.string.change_phone_tips_code_correct);
                break;
            case CODE_WRONG:
                tips = _activity.getResources().getString(R.string.login_tips_code_wrong);
                break;
            default:
                break;
        }
        return tips;
    }
    /**
     * Returns the new-number prompt only in DEFAULT state, otherwise the code prompt, but
     * ALREADY_REGISTERED forces the new-number prompt back whatever the confirm state.
     */
    public String getTitleTips() {
        String tips;
        switch (phoneConfirmState) {
            case DEFAULT:
                tips = "请输入新的手机号码";
                break;
            default:
                tips = "请输入验证码";
                break;
        }
        if (tipsState == TipsState.ALREADY_REGISTERED) {
            tips = "请输入新的手机号码";
        }
        return tips;
    }




    /**
     * Strips the input to digits and feeds them one by one into libphonenumber's as-you-type
     * formatter for the region, keeping only the last output; an empty input returns "".
     */
    public String getFormatNumber(String orginalNumber,String regionCode){
        String simpleNumber = getSimpleNumber(orginalNumber);
        String formatString = "";
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter(regionCode);
        for (int i = 0;i<simpleNumber.length();i++){
            formatString = formatter.inputDigit(simpleNumber.charAt(i));
        }
        // For region "CN" spaces become hyphens; for example, a formatter output of "138 0013
        // 8000" is returned as "138-0013-8000", while other regions keep the spaces.
        return (regionCode.equals("CN") ? formatString.trim().replaceAll(" ", "-") : formatString.trim());
    }

    /**
     * Drops every non-digit character; for example "+86 (10) 1234" becomes "86101234".
     */
    public String getSimpleNumber(String orginalNumber){
        String regEx = "[^0-9]";
        Pattern p = Pattern.compile(regEx);
        return  p.matcher(orginalNumber).replaceAll("").trim();
    }
    /**
     * Paired everywhere with "</b></font>", which closes the bold and then the font tag.
     */
    public static final  String  COLOR_START_HTML = "<font color='#FFC400'><b>";
    /**
     * The result of the last code check; any value but NONE overrides tipsState in getTips.
     */
    enum CodeState {
        NONE,
        CODE_WRONG,
        CODE_CORRECT
    }
    /**
     * Selects which tip getTips shows while codeState is NONE; ALREADY_REGISTERED also resets the
     * title prompt.
     */
    enum TipsState {
        NONE,
        CODE_SEND,
        WILL_CALL,
        ALREADY_CALL,
        ALREADY_REGISTERED
    }
    /**
     * getTitleTips only tells DEFAULT apart from the rest; MODIFY, FETCHING and REFETCH all give
     * the code prompt.
     */
    enum PhoneConfirmState {
        DEFAULT,
        MODIFY,
        FETCHING,
        REFETCH
    }

    public void CheckPhone(String phone, String countryCode) {
        // The request object is itself handed to the task runner, so it runs on the background
        // thread.
        x.task().run(new CheckPhoneRequest(phone, countryCode, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(final HashMap<String, Object> results) {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        // Expects the result map to hold a Boolean under "reg"; true means the
                        // number already belongs to an account.
                        if ((boolean) results.get("reg")) {
                            _activity.notifyCheckPhoneAlreadyRegistered();


                        } else {
                            _activity.notifyCheckPhoneOkay();
                        }
                    }
                });
            }

            @Override
            public void onFailure(ReturnCode code) {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        _activity.notifyCheckPhoneError();
                    }
                });
            }
        }));
    }



    /**
     * Sends the player's current phone, country code, token and password token together with the
     * verified token and the new number, so checkVCode must have succeeded first.
     */
    public void changePhone(){
        x.task().run(new Runnable() {
            @Override
            public void run() {
                PlayerProxy playerProxy = PlayerProxy.get();
                ChangePhoneRequest request = new ChangePhoneRequest(playerProxy.getUID(),playerProxy.getToken(),playerProxy.getPasswordToken(),playerProxy.getPhone(),
                        playerProxy.getCountryCode(),_newToken,confirmNumber,confirmCountryParam.code,new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        PlayerProxy playerProxy = PlayerProxy.get();
                        playerProxy.setPhone(confirmNumber);
                        // On success PlayerProxy gets the raw number, its formatted form for the
                        // country's local region, and the country code, before the activity is
                        // told.
                        playerProxy.setFormatPhoneNumber(ChangePhoneVM.this.getFormatNumber(confirmNumber,confirmCountryParam.local));
                        playerProxy.setCountryCode(confirmCountryParam.code);
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifyChangePhoneSuccess();
                            }
                        });

                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifyChangePhoneFailure();
                            }
                        });

                    }
                });
                request.run();
            }
        });

    }


    public void checkVCode(final String vCode){

        x.task().run(new Runnable() {
            @Override
            public void run() {
                // The progress notification is sent from the background task, before the request
                // is built.
                MyFacade.get().sendUINotification("UiPhoneInputShowProgress");
                VCodeCheckRequest request = new VCodeCheckRequest(confirmNumber,confirmCountryParam.code,vCode,new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        // The token is stored on the worker thread before the UI callback, so
                        // changePhone can use it as soon as the activity reacts.
                        String token = (String) results.get("TOKEN");
                        LogUtil.i("验证码正确, 返回token:" + token);
                        _newToken = token;
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifyCheckVCodeCorrect();
                            }
                        });

                    }

                    @Override
                    public void onFailure(ReturnCode ret) {
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                _activity.notifyCheckVCodeWrong();
                            }
                        });
                    }
                });
                request.run();
            }
        });
    }
    /**
     * No bounds check; an index outside _data only fails later, when getCountryParam() reads it.
     */
    public void setCurrentDisplayIndex(int _currentLocaleIndex){
        this._currentLocaleIndex = _currentLocaleIndex;
    }

    public CountryParam getCountryParam(int index){
        return _data.get(index);
    }
    public CountryParam getCountryParam(){
        return _data.get(_currentLocaleIndex);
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
     * Matches on country code, not on local; the first match wins, and a null confirm country or
     * no match both give 0.
     */
    public int getConfirmCurrentDisplayIndex(){
        if (confirmCountryParam != null) {
            for (int i = 0; i < _data.size(); i++) {
                if (_data.get(i).code.equals(confirmCountryParam.code)) {
                    return i;
                }
            }
            return 0;
        } else {
            return 0;
        }
    }
    /**
     * Snapshots the picker's current country as the confirm country; it must run after fetchData
     * has filled _data, or the get throws.
     */
    public void setConfirmCountryParam() {
        this.confirmCountryParam = getCountryParam();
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


}
