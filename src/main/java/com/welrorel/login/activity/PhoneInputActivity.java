/*
 * Runs a phone-number login and sign-up screen in two stages. First the user picks a country code
 * and types a number; a text watcher reformats and truncates it, and refreshPhoneConfirmState
 * checks it with libphonenumber and sets the confirm button's label and state. Tapping confirm
 * sends named notifications through MyFacade. The public notify methods then switch the lower
 * field into SMS-code or password mode, run a 60-second resend countdown and play the result
 * animations. Screen state is kept in the PhoneInputVM instance registered under key, and boolean
 * view tags guard against watcher re-entry and mark buttons that are mid-hide.
 */
package com.welrorel.login.activity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.HomeActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.activity.entry.LoginEntryActivity;
import com.welrorel.login.model.CountryParam;
import com.welrorel.login.model.LoginNow;
import com.welrorel.login.model.player.PlayerKey;
import com.welrorel.ui.BubbleTextView;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.KeyboardHelper;
import com.melnedor.ThreadHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class PhoneInputActivity extends AppCompatActivity {
    /**
     * Registration key for this screen's PhoneInputVM, set from the clock in onCreate and passed
     * to PhoneInputVM.remove in release so this instance's model is dropped.
     */
    private long key;
    /**
     * Intent extra name; when true, the screen opens and closes with the bottom-to-top flip
     * animations.
     */
    public static final String LOGIN_NOW = "LOGIN_NOW";
    private boolean _loginNow = false;
    /**
     * Request codes for startActivityForResult; onActivityResult branches on them. Only
     * CountryCode is started from this class.
     */
    private static final int PasswordCode = 10000;
    private static final int CountryCode = 10001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_input);

        // Read before any transition override because both onCreate and finish branch on it.
        _loginNow = getIntent().getBooleanExtra(LOGIN_NOW, false);

        if (_loginNow) {
            overridePendingTransition(R.anim.flip_btt_open, R.anim.none);
        }

        // One-shot flag, reset here so only this launch skips the animation. It is applied after
        // the LOGIN_NOW override, so it replaces that transition.
        if (LoginNow.quickShow) {
            LoginNow.quickShow = false;
            overridePendingTransition(R.anim.none, R.anim.none);
        }

        // Fills the @ViewInject fields and binds the @Event handlers. Every listener set below
        // needs these fields, so this must run after setContentView and before them.
        x.view().inject(this);

        MyFacade.setContext(this);
        DefaultRegister.registerAll(this);
        PlayerKey.register(this);
        _phoneEdit.addTextChangedListener(_watcher);
        _codeEdit.addTextChangedListener(_codeInputWatcher);

        // A millisecond timestamp keys this activity's model, so a later instance registers under
        // a different key from this one.
        key = System.currentTimeMillis();
        PhoneInputVM.register(this, key);
        PhoneInputVM.get().fetchData();

        // Wraps the link's existing text in an HTML underline tag so it renders underlined.
        _loginByCode.setText(Html.fromHtml("<u>" + _loginByCode.getText().toString() + "</u>"));

        _phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On gaining focus, refreshCodeState(false) clears any wrong-code or
                // wrong-password highlight, then the keyboard is shown for the phone field.
                if (b) {
                    refreshCodeState(false);
                    KeyboardHelper.get(PhoneInputActivity.this).show(_phoneEdit);
                }
            }
        });

        _codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    refreshCodeState(false);
                }
            }
        });

        // Created once and reused; refreshPhoneConfirmState shows it under the phone frame when a
        // full-length number fails validation.
        _bubble = new BubbleTextView(this, getString(R.string.please_input_correct_phone_number));

        PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
        AsYouTypeFormatter formatter = phoneNumberUtil.getAsYouTypeFormatter("CN");
        formatter.clear();


        // Focus is requested after 300 ms rather than at once; the focus listener above then opens
        // the keyboard.
        ThreadHelper.runDelay(300, new Runnable() {
            @Override
            public void run() {
                _phoneEdit.requestFocus();
            }
        });

        // Runs last so the fields are injected and the model is registered before the model and
        // views are reset.
        restart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng analytics session tracking needs matching onResume and onPause calls from each
        // activity.
        MobclickAgent.onResume(this);
        // Points the facade back at this activity when it returns to the foreground, for example
        // after the country picker closes.
        MyFacade.setContext(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
        // The exit transition must be set after super.finish() so it applies to this closing
        // activity.
        if (_loginNow) {
            overridePendingTransition(R.anim.none, R.anim.flip_btt_close);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        release();
    }

    /**
     * Cancels and clears the countdown timer so no tick posts notifications after destruction,
     * then removes this screen's model.
     */
    private void release() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        PhoneInputVM.remove(key);
    }

    @ViewInject(R.id.login_vc_input_confirm)
    private TextView _vcConfirm;
    @ViewInject(R.id.login_phone_input_frame)
    private RelativeLayout _phoneInputFrame;
    /**
     * Closes this screen and starts the login entry screen with type 4, the same intent that
     * onActivityResult builds for a RESULT_OK from PasswordCode.
     */
    @Event(R.id.login_phone_input_back)
    private void onTapBack(View view) {
        finish();
        Intent intent = new Intent(this, LoginEntryActivity.class);
        intent.putExtra("type", 4);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Clears any wrong highlight first, then acts on the confirm button's current meaning as last
     * set by refreshPhoneConfirmState.
     */
    @Event(R.id.login_phone_input_confirm)
    private void onTapConfirm(View view) {
        refreshCodeState(false);

        Bundle bundle = new Bundle();
        switch (PhoneInputVM.get().getPhoneConfirmState()) {
            case DEFAULT:
                // Nothing is sent unless the last validation passed. Both retry counters are
                // reset: SMS to 0 and call to -1, so the first notifyWillCall raises it to 0.
                if (isValidNumber) {
                    PlayerProxy.get().setCodeRetriedCount(0);
                    PlayerProxy.get().setCodeRetriedCountOfCall(-1);
                    String countryCode = _codeView.getText().toString();
                    // Drops the leading "+" that notifyDataChanged puts in front of the code, so
                    // "+86" is sent as "86".
                    countryCode = countryCode.substring(1);
                    // The bundle carries the digits-only number, the formatted text as displayed
                    // and the bare country code.
                    bundle.putString("phone", PhoneInputVM.get().getSimpleNumber(_phoneEdit.getText().toString()));
                    bundle.putString("phone_format", _phoneEdit.getText().toString());
                    bundle.putString("country_code", countryCode);
                    MyFacade.get().sendAsyncNotification("CheckPhone", bundle);
                }
                break;
            case MODIFY:
                if (isValidNumber) {
                    PlayerProxy.get().setCodeRetriedCount(0);
                    PlayerProxy.get().setCodeRetriedCountOfCall(-1);
                    String countryCode = _codeView.getText().toString();
                    countryCode = countryCode.substring(1);
                    bundle.putString("phone", PhoneInputVM.get().getSimpleNumber(_phoneEdit.getText().toString()));
                    bundle.putString("phone_format", _phoneEdit.getText().toString());
                    bundle.putString("country_code", countryCode);
                    MyFacade.get().sendAsyncNotification("CheckPhone", bundle);
                }
                break;
            case REFETCH:
                // Resend: counts one more SMS retry and asks for a new SMS code without checking
                // the number again.
                PlayerProxy.get().setCodeRetriedCount(PlayerProxy.get().getCodeRetriedCount() + 1);
                MyFacade.get().sendAsyncNotification("FetchVCodeBySMS");
                break;
        }
    }

    /**
     * Submits the code or password typed in the lower field.
     */
    @Event(R.id.login_vc_input_confirm)
    private void onTapCodeConfirm(View view) {

        //先进行界面刷新
        //1 设置号码
        _phoneEdit.setText(PhoneInputVM.get().getConfirmNumber());
        // Sends a check only in CODE or PASSWORD state; any other input state does nothing.
        switch (PhoneInputVM.get().getInputState()) {
            case CODE:
                MyFacade.get().sendAsyncNotification("CheckVCodeAndAutoSignIn", _codeEdit.getText().toString());
                PhoneInputVM.get().setInputState(PhoneInputVM.InputState.CODE);
                break;
            case PASSWORD:
                MyFacade.get().sendUINotification("UiPhoneInputShowProgress");
                // The progress overlay is shown by a UI notification before the password check is
                // sent asynchronously.
                MyFacade.get().sendAsyncNotification("CheckPassword", _codeEdit.getText().toString());
                break;
        }
    }

    @Event(R.id.login_phone_input_by_code)
    private void onTapLoginByCode(View view) {
        MyFacade.get().sendAsyncNotification("FetchVCodeBySMS");
    }

    /**
     * Before opening the country picker, resets the code highlight, hides the keyboard, drops
     * focus and dismisses the invalid-number bubble.
     */
    @Event(R.id.login_phone_input_code_name)
    private void onTapCountryName(View view) {
        refreshCodeState(false);
        KeyboardHelper.get(this).hide(_phoneEdit);
        _phoneEdit.clearFocus();
        if (_bubble != null && _bubble.isShowing()) {
            _bubble.dismiss();
        }
        KeyboardHelper.get(this).hide(_phoneEdit);
        startActivityForResult(new Intent(this, CountryCodeSelectActivity.class), CountryCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PasswordCode:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Intent intent = new Intent(this, LoginEntryActivity.class);
                        intent.putExtra("type", 4);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        break;
                }
                break;
            case CountryCode:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (PhoneInputVM.get() != null) {
                            // The picker returns a row index in the country_code array, defaulting
                            // to 0 when the extra is absent; it is saved in the model and used to
                            // rebuild the code label.
                            PhoneInputVM.get().setCurrentDisplayIndex(data.getIntExtra("code_index", 0));
                            notifyDataChanged(getCountryParam(data.getIntExtra("code_index", 0)));

                            // Clearing and requesting focus again makes the focus listener fire,
                            // which resets the code state and shows the keyboard.
                            _phoneEdit.clearFocus();
                            _phoneEdit.requestFocus();
                            KeyboardHelper.get(this).show(_phoneEdit);

                            // Validates the existing digits against the new country. If they fail,
                            // the confirm button is hidden and the number is cut to the new
                            // length. For example, 11 digits with a numberLength of 8 keep only
                            // the first 8. setText re-runs the watcher, which formats the result.
                            if (!refreshPhoneConfirmState()) {
                                hidePhoneConfirm();
                                String simpleNumber = PhoneInputVM.get().getSimpleNumber(_phoneEdit.getText().toString());
                                if (simpleNumber.length() > PhoneInputVM.get().getCountryParam().numberLength) {
                                    String number = simpleNumber.substring(0, PhoneInputVM.get().getCountryParam().numberLength);
                                    _phoneEdit.setText(number);
                                } else {
                                    _phoneEdit.setText(simpleNumber);
                                    ThreadHelper.runDelay(500, new Runnable() {
                                        @Override
                                        public void run() {
                                            _phoneEdit.requestFocus();
                                        }
                                    });
                                }
                            } else {
                                // The number is valid for the new country, so the bubble is closed
                                // and the confirm button slides in. Focus is requested again after
                                // 500 ms.
                                _bubble.dismiss();
                                showPhoneConfirm();
                                _phoneEdit.requestFocus();
                                ThreadHelper.runDelay(500, new Runnable() {
                                    @Override
                                    public void run() {
                                        _phoneEdit.requestFocus();
                                    }
                                });
                            }
                        }
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sign-up path: hides progress, stores the typed number and the country as confirmed, asks for
     * an SMS code and moves to CODE input.
     */
    public void notifySignUp() {
        if (PhoneInputVM.get() != null) {
            _progressView.setVisibility(View.GONE);
            // getSimpleNumber is applied twice; the confirmed number is that reduced form of the
            // field text, which later checks compare against.
            PhoneInputVM.get().setConfirmNumber(PhoneInputVM.get().getSimpleNumber(PhoneInputVM.get().getSimpleNumber(_phoneEdit.getText().toString())));
            PhoneInputVM.get().setConfirmCountryParam();
            MyFacade.get().sendAsyncNotification("FetchVCodeBySMS");
            PhoneInputVM.get().setInputState(PhoneInputVM.InputState.CODE);
            refreshPasswordAndCodeState();
        }
    }

    /**
     * Signing in by code follows the same steps as sign-up.
     */
    public void notifySignInByCode() {
        notifySignUp();
    }

    /**
     * Existing-account path: stops any countdown, stores the confirmed number and country, and
     * switches the lower field to password entry with focus and keyboard on it.
     */
    public void notifySignIn() {
        if (PhoneInputVM.get() != null) {
            _progressView.setVisibility(View.GONE);
            if (timer != null) {
                timer.cancel();
            }
            PhoneInputVM.get().setConfirmNumber(PhoneInputVM.get().getSimpleNumber(PhoneInputVM.get().getSimpleNumber(_phoneEdit.getText().toString())));
            PhoneInputVM.get().setConfirmCountryParam();
            PhoneInputVM.get().setInputState(PhoneInputVM.InputState.PASSWORD);
            refreshPasswordAndCodeState();
            _codeEdit.requestFocus();
            KeyboardHelper.get(this).show(_codeEdit);
        }
    }

    /**
     * Hides progress and shows a connection-failure dialog.
     */
    public void notifyCheckPhoneError() {
        _progressView.setVisibility(View.GONE);
        MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.common_connect_failure), getString(R.string.common_confirm), false);
    }

    public void notifyShowProgress() {
        _progressView.setVisibility(View.VISIBLE);
    }

    @ViewInject(R.id.login_phone_input_edit)
    private EditText _phoneEdit;
    @ViewInject(R.id.login_phone_input_code)
    private TextView _codeView;

    @ViewInject(R.id.login_phone_correct)
    private View _correct;

    /**
     * Shows the country code with a leading "+", which onTapConfirm later strips with
     * substring(1).
     */
    public void notifyDataChanged(CountryParam countryParam) {
        String code = "+" + countryParam.code;
        _codeView.setText(code);
    }

    public void notifyDataChanged(String code) {
        code = "+" + code;
        _codeView.setText(code);
    }

    /**
     * Each country_code entry is one comma-separated string with at least five fields, the fifth
     * being an integer. An out-of-range index or a short row throws, and a non-numeric fifth field
     * makes Integer.valueOf throw NumberFormatException.
     */
    public CountryParam getCountryParam(int which) {

        String[] data = getResources().getStringArray(R.array.country_code);

        String[] realTimeData = data[which].split(",");

        return new CountryParam(
                realTimeData[0],
                realTimeData[1],
                realTimeData[2],
                realTimeData[3],
                Integer.valueOf(realTimeData[4]));
    }
    @ViewInject(R.id.login_phone_input_title)
    private TextView _title;
    @ViewInject(R.id.login_vc_input_edit)
    private EditText _codeEdit;
    @ViewInject(R.id.login_phone_input_confirm)
    private TextView _phoneConfirm;
    @ViewInject(R.id.login_phone_input_by_code)
    private TextView _loginByCode;
    @ViewInject(R.id.login_phone_progress)
    private View _progressView;

    /**
     * One animator set shared by the phone confirm and code confirm slide animations;
     * checkAnimState creates it on first use.
     */
    private MyAnimatorSetHelper _animatorSetHelper;

    /**
     * Result of the latest refreshPhoneConfirmState check; onTapConfirm reads it before sending
     * CheckPhone.
     */
    private boolean isValidNumber = false;
    private BubbleTextView _bubble;

    private TextWatcher _watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        // Reformats the number as the user types. Because setText re-enters this watcher, the tag
        // is set to true during the rewrite and back to false after, so the nested call does
        // nothing.
        @Override
        public void afterTextChanged(Editable editable) {

            if (PhoneInputVM.get() != null) {
                if (_phoneEdit.getTag() == null || !(boolean)_phoneEdit.getTag()) {
                    _phoneEdit.setTag(true);
                    String simpleNumber = PhoneInputVM.get().getSimpleNumber(_phoneEdit.getText().toString());

                    // Digits beyond the country's numberLength are discarded, then the rest is
                    // formatted for the country's locale. The cursor is moved to the end because
                    // setText resets it.
                    if(simpleNumber.length() > PhoneInputVM.get().getCountryParam().numberLength) {
                        String number = simpleNumber.substring(0, PhoneInputVM.get().getCountryParam().numberLength);
                        _phoneEdit.setText(PhoneInputVM.get().getFormatNumber(number, PhoneInputVM.get().getCountryParam().local));
                        _phoneEdit.setSelection(_phoneEdit.getText().length());
                    } else {
                        _phoneEdit.setText(PhoneInputVM.get().getFormatNumber(simpleNumber, PhoneInputVM.get().getCountryParam().local));
                        _phoneEdit.setSelection(_phoneEdit.getText().length());
                    }

                    // This local shadows the field of the same name. refreshPhoneConfirmState has
                    // just set the field, so both hold the same value here.
                    boolean isValidNumber = refreshPhoneConfirmState();

                    // Slides the confirm button in when the number is full length and valid, the
                    // button is hidden or mid-hide (tag true), and the screen is not in PASSWORD
                    // state. In PASSWORD state it still shows when the state is MODIFY and the
                    // number differs from the confirmed one.
                    if(simpleNumber.length() >= PhoneInputVM.get().getCountryParam().numberLength &&
                            ((_phoneConfirm.getVisibility() != View.VISIBLE || _phoneConfirm.getTag() != null && (boolean) _phoneConfirm.getTag()) &&
                            isValidNumber && (PhoneInputVM.get().getInputState() != PhoneInputVM.InputState.PASSWORD || PhoneInputVM.get().getInputState() == PhoneInputVM.InputState.PASSWORD && PhoneInputVM.get().getPhoneConfirmState() == PhoneInputVM.PhoneConfirmState.MODIFY && !simpleNumber.equals(PhoneInputVM.get().getConfirmNumber())))) {
                        showPhoneConfirm();
                    } else if(_phoneConfirm.getVisibility() == View.VISIBLE && (_phoneConfirm.getTag() == null || !(boolean) _phoneConfirm.getTag() || PhoneInputVM.get().getInputState() == PhoneInputVM.InputState.PASSWORD)) {
                        if(simpleNumber.length() < PhoneInputVM.get().getCountryParam().numberLength || PhoneInputVM.get().getInputState() == PhoneInputVM.InputState.PASSWORD && PhoneInputVM.get().getPhoneConfirmState() == PhoneInputVM.PhoneConfirmState.MODIFY) {
                            hidePhoneConfirm();
                        }
                    }
                    _phoneEdit.setTag(false);
                }
            }
        }
    };

    /**
     * Countdown timer for code resends; null means no countdown is running, and
     * refreshPhoneConfirmState uses that to choose the resend label.
     */
    private Timer timer;

    /**
     * Seconds left in the countdown, shown on the confirm button and passed to getTips.
     */
    private int timerCount = 60;

    private TextWatcher _codeInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (PhoneInputVM.get() != null) {
                // Password text is drawn at 20 once something is typed; the hint and SMS codes
                // stay at 14.
                if(PhoneInputVM.get().getInputState() == PhoneInputVM.InputState.PASSWORD && _codeEdit.getText().length() > 0) {
                    _codeEdit.setTextSize(20);
                } else {
                    _codeEdit.setTextSize(14);
                }
                // Guarded like the phone watcher. Typing in the lower field restores the confirmed
                // country and number into the phone field, so edits to the phone field are undone
                // once the user types here.
                if (_codeEdit.getTag() == null || !(boolean) _codeEdit.getTag()) {
                    _codeEdit.setTag(true);
                    if (PhoneInputVM.get().getConfirmCurrentDisplayIndex() != -1) {
                        PhoneInputVM.get().setCurrentDisplayIndex(PhoneInputVM.get().getConfirmCurrentDisplayIndex());
                    }
                    if (PhoneInputVM.get().getConfirmCountryParam() != null) {
                        _codeView.setText(String.format(PhoneInputActivity.this.getResources().getString(R.string.plus), PhoneInputVM.get().getConfirmCountryParam().code));
                    }
                    if (PhoneInputVM.get().getConfirmNumber() != null) {
                        // This setText runs the phone watcher as well, which reformats the number
                        // and refreshes the confirm state.
                        _phoneEdit.setText(PhoneInputVM.get().getConfirmNumber());
                    }

                    // Passing false clears a previous wrong result, so the yellow highlight goes
                    // away as soon as the user edits the field.
                    refreshCodeState(false);

                    _codeEdit.setTag(false);
                }
            }
        }
    };

    /**
     * Countdown expiry path: switches the tips to WILL_CALL, counts one more call attempt, asks
     * for the code by phone call and refreshes the confirm label.
     */
    public void notifyWillCall() {
        if (PhoneInputVM.get() != null) {
            PhoneInputVM.get().setTipsState(PhoneInputVM.TipsState.WILL_CALL);
            refreshCodeState(false);

            PlayerProxy.get().setCodeRetriedCountOfCall(PlayerProxy.get().getCodeRetriedCountOfCall() + 1);

            MyFacade.get().sendAsyncNotification("FetchVCodeByCall");

            refreshPhoneConfirmState();
        }
    }

    public void notifyBanned() {

    }

    /**
     * Stops the countdown and resets the screen before opening the player setup screen, so the
     * form is empty if the user comes back.
     */
    public void notifyShowSetPlayer() {
        if (timer != null) {
            timer.cancel();
        }
        restart();
        startActivity(new Intent(this, SetPlayerDataActivity.class));
    }

    public void notifyShowHome() {
        if (timer != null) {
            timer.cancel();
        }
        KeyboardHelper.get(this).hide(_codeEdit);
        Intent intent = new Intent(this, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK clears the existing task, so the home screen becomes the new
        // root and back does not return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Same handling as notifyCheckPhoneError: hide progress and show the connection-failure
     * dialog.
     */
    public void notifyLoginFail() {
        _progressView.setVisibility(View.GONE);
        MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.common_connect_failure), getString(R.string.common_confirm), false);
    }

    @ViewInject(R.id.login_phone_input_tips)
    private TextView _tips;


    /**
     * Lazily creates the shared animator set and ends any animation still running on it, so the
     * next animation does not run over a previous one.
     */
    private void checkAnimState() {
        if (_animatorSetHelper == null) {
            _animatorSetHelper = new MyAnimatorSetHelper();
        }

        if (_animatorSetHelper.isRunning()) {
            _animatorSetHelper.end();
        }
    }

    /**
     * Starts the resend countdown with no initial delay and a 1-second period. A tick at second k
     * sees 60 - k. Ticks 0 to 59 post UiRefreshPhoneConfirmState and decrement; at second 60 the
     * count is 0, so the timer cancels itself and posts UiWillCall.
     */
    private void startTimer() {
        if (PhoneInputVM.get() != null) {
            // Any earlier countdown is cancelled first so only one Timer ever posts ticks.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer(this.getClass().getName());
            // CODE_SEND makes refreshCodeState set the tips text directly instead of fading it.
            PhoneInputVM.get().setTipsState(PhoneInputVM.TipsState.CODE_SEND);
            timerCount = 60;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Checks the field because release or a code result may already have cleared
                    // the timer while a tick was pending.
                    if (timer != null) {
                        if (timerCount <= 0) {
                            timer.cancel();
                            timer = null;

                            MyFacade.get().sendUINotification("UiWillCall");
                        } else {
                            MyFacade.get().sendUINotification("UiRefreshPhoneConfirmState");
                            timerCount--;
                        }
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * After an SMS code is sent: leaves password mode if needed, restarts the countdown, and
     * focuses and reveals the code field.
     */
    public void notifyFetchVCodeOkay(String sms) {
        if (PhoneInputVM.get() != null) {
            _progressView.setVisibility(View.GONE);
            if (PhoneInputVM.get().getInputState() == PhoneInputVM.InputState.PASSWORD) {
                PhoneInputVM.get().setInputState(PhoneInputVM.InputState.CODE);
                refreshPasswordAndCodeState();
            }
            startTimer();
            _codeEdit.requestFocus();
            KeyboardHelper.get(this).show(_codeEdit);
            showCodeInput();
        }
    }

    /**
     * Applies the input mode to the lower field. CODE is numeric, at most 4 characters and shown
     * in plain text, with the confirm button visible and the code-login link hidden. PASSWORD is
     * masked text of up to 20 characters, with the confirm button invisible and the link shown.
     */
    private void refreshPasswordAndCodeState() {
        if (PhoneInputVM.get() != null) {
            if (PhoneInputVM.get().getInputState() == PhoneInputVM.InputState.CODE) {
                refreshTitle();
                _codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
                _codeEdit.setHint(R.string.cv_input_hint);
                _phoneConfirm.setVisibility(View.VISIBLE);
                showCodeInput();

                refreshCodeState(false);
                _codeEdit.setMaxEms(4);
                _codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
                // Clearing the text runs the code watcher, which restores the confirmed number
                // into the phone field.
                _codeEdit.setText("");

                // Removes any password masking left from PASSWORD mode so digits show in clear
                // text.
                _codeEdit.setTransformationMethod(null);

                _codeEdit.setTextColor(ContextCompat.getColor(PhoneInputActivity.this, R.color.afs_black_font));

                MyAnimatorSetHelper.alphaHide(_loginByCode, 300);
            } else if (PhoneInputVM.get().getInputState() == PhoneInputVM.InputState.PASSWORD) {
                _codeEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                _codeEdit.setHint(R.string.login_hint_password);
                _phoneConfirm.setVisibility(View.INVISIBLE);
                showCodeInput();
                _codeEdit.setMaxEms(20);
                _codeEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});

                _codeEdit.setTextColor(ContextCompat.getColor(PhoneInputActivity.this, R.color.afs_black_font));
                MyAnimatorSetHelper.alphaShow(_loginByCode, 300);

                // Code and tips states are set to NONE before the title and tips refresh, so no
                // code-mode message remains.
                _codeEdit.setText("");
                PhoneInputVM.get().setCodeState(PhoneInputVM.CodeState.NONE);
                PhoneInputVM.get().setTipsState(PhoneInputVM.TipsState.NONE);
                refreshTitle();
                refreshCodeState(false);
            }
        }
    }

    /**
     * After a voice call has been placed: shows the ALREADY_CALL tips and focuses the code field
     * with the keyboard.
     */
    public void notifyFetchVCodeByCallOkay(String call) {
        if (PhoneInputVM.get() != null) {
            _progressView.setVisibility(View.GONE);
            PhoneInputVM.get().setTipsState(PhoneInputVM.TipsState.ALREADY_CALL);
            refreshCodeState(false);

            _codeEdit.requestFocus();
            KeyboardHelper.get(this).show(_codeEdit);
        }
    }

    /**
     * Hides progress, logs a warning and shows an operation-failure dialog.
     */
    public void notifyFetchVCodeFail() {
        _progressView.setVisibility(View.GONE);
        LogUtil.w("获取验证码失败");
        MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.common_operation_fail), getString(R.string.common_confirm), true);
    }

    /**
     * Success path: stops and clears the countdown so no more ticks change the tips, then shows a
     * fully opaque progress overlay while login continues.
     */
    public void notifyCheckVCodeCorrect() {
        if (PhoneInputVM.get() != null) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            _progressView.setVisibility(View.VISIBLE);
            _progressView.setAlpha(1);
            PhoneInputVM.get().setCodeState(PhoneInputVM.CodeState.CODE_CORRECT);
            MyAnimatorSetHelper.alphaChangeText(_tips, Html.fromHtml(PhoneInputVM.get().getTips(timerCount)), 300);

            // Focus moves off both fields to the tips view, so the focus listeners do not reset
            // the code state.
            _phoneEdit.clearFocus();
            _codeEdit.clearFocus();
            _tips.requestFocus();

            showCorrect();
        }
    }

    /**
     * Records the wrong result, then calls refreshCodeState(true) so CODE_WRONG is kept and the
     * yellow highlight shows.
     */
    public void notifyCheckVCodeWrong() {
        if (PhoneInputVM.get() != null) {
            _progressView.setVisibility(View.GONE);
            PhoneInputVM.get().setCodeState(PhoneInputVM.CodeState.CODE_WRONG);
            MyAnimatorSetHelper.alphaChangeText(_tips, Html.fromHtml(PhoneInputVM.get().getTips(timerCount)), 300);
            refreshCodeState(true);
        }
    }

    /**
     * Same steps as a correct code, but with PASSWORD_CORRECT, which selects the password tips.
     */
    public void notifyCheckPasswordCorrect() {
        if (PhoneInputVM.get() != null) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            _progressView.setVisibility(View.VISIBLE);
            _progressView.setAlpha(1);

            PhoneInputVM.get().setCodeState(PhoneInputVM.CodeState.PASSWORD_CORRECT);
            MyAnimatorSetHelper.alphaChangeText(_tips, Html.fromHtml(PhoneInputVM.get().getTips(timerCount)), 300);

            _phoneEdit.clearFocus();
            _codeEdit.clearFocus();
            _tips.requestFocus();

            showCorrect();
        }
    }

    public void notifyCheckPasswordWrong() {
        if (PhoneInputVM.get() != null) {
            _progressView.setVisibility(View.GONE);
            PhoneInputVM.get().setCodeState(PhoneInputVM.CodeState.PASSWORD_WRONG);
            MyAnimatorSetHelper.alphaChangeText(_tips, Html.fromHtml(PhoneInputVM.get().getTips(timerCount)), 300);
            refreshCodeState(true);

            // The tag makes the code watcher skip this clear. Without it the watcher would call
            // refreshCodeState(false) and reset PASSWORD_WRONG, removing the highlight just drawn.
            _codeEdit.setTag(true);
            _codeEdit.setText("");
            _codeEdit.setTag(false);
        }
    }

    @ViewInject(R.id.login_vc_input_layout)
    private View _vcLayout;

    private void refreshTitle() {
        MyAnimatorSetHelper.alphaChangeText(_title, PhoneInputVM.get().getTitle(), 300);
    }

    /**
     * Runs only while the code layout is hidden. It starts one layout height above its place and
     * fully transparent, then slides down and fades in over 500 ms.
     */
    private void showCodeInput() {
        if (_vcLayout.getVisibility() != View.VISIBLE) {
            _vcLayout.setVisibility(View.VISIBLE);
            _vcLayout.setTranslationY(-_vcLayout.getHeight());
            _vcLayout.setAlpha(0);

            new MyAnimatorSetHelper()
                    .setDuration(500)
                    .refresh()
                    .setTimeInterpolator(new DecelerateInterpolator())
                    .play(ObjectAnimator.ofFloat(_vcLayout, "translationY", 0))
                    .play(ObjectAnimator.ofFloat(_vcLayout, "alpha", 1))
                    .start();
        }
    }

    /**
     * Hides the code confirm button and pops the check mark: it starts at 4x scale, then goes to
     * 0.8, then 1.6, and ends at normal size.
     */
    private void showCorrect() {
        _vcConfirm.setVisibility(View.GONE);
        _correct.setVisibility(View.VISIBLE);
        _correct.setScaleX(4);
        _correct.setScaleY(4);
        new MyAnimatorSetHelper()
                .setDuration(500)
                .refresh()
                .setTimeInterpolator(new DecelerateInterpolator())
                .playWith(ObjectAnimator.ofFloat(_correct, "scaleX", 0.8f), ObjectAnimator.ofFloat(_correct, "scaleY", 0.8f))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(_correct, "scaleX", 1.6f), ObjectAnimator.ofFloat(_correct, "scaleY", 1.6f))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(_correct, "scaleX", 1f), ObjectAnimator.ofFloat(_correct, "scaleY", 1f))
                .start();
    }

    /**
     * With mainSetting false, any state other than a correct result is reset to NONE, so only a
     * call with true straight after a wrong result shows the highlight.
     */
    private void refreshCodeState(boolean mainSetting) {
        if (PhoneInputVM.get() != null) {
            if (!mainSetting && PhoneInputVM.get().getCodeState() != PhoneInputVM.CodeState.CODE_CORRECT && PhoneInputVM.get().getCodeState() != PhoneInputVM.CodeState.PASSWORD_CORRECT) {
                PhoneInputVM.get().setCodeState(PhoneInputVM.CodeState.NONE);
            }

            if (PhoneInputVM.get().getCodeState() == PhoneInputVM.CodeState.CODE_WRONG || PhoneInputVM.get().getCodeState() == PhoneInputVM.CodeState.PASSWORD_WRONG) {
                // Wrong result: yellow background, and the confirm button slides right by its own
                // width. The tag is true while it moves, so other checks treat it as already
                // hidden.
                _vcLayout.setBackgroundColor(Color.parseColor("#fff698"));
                checkAnimState();
                _vcConfirm.setTranslationX(0);
                _vcConfirm.setTag(true);
                _animatorSetHelper
                        .setDuration(800)
                        .refresh()
                        .play(ObjectAnimator.ofFloat(_vcConfirm, "translationX", _vcConfirm.getWidth()))
                        .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                _vcConfirm.setVisibility(View.INVISIBLE);
                                _vcConfirm.setTag(false);
                            }
                        })
                        .start();
            } else {
                _vcLayout.setBackgroundColor(0);
                // Neutral state: the confirm button slides in when there is text and it is hidden
                // or mid-hide, and slides out when the field is empty and it is fully shown.
                if (_codeEdit.getText().length() > 0) {
                    if (_vcConfirm.getVisibility() != View.VISIBLE || _vcConfirm.getTag() != null && (boolean) _vcConfirm.getTag()) {
                        checkAnimState();
                        _vcConfirm.setVisibility(View.VISIBLE);
                        _vcConfirm.setTranslationX(_vcConfirm.getWidth());
                        _animatorSetHelper
                                .setDuration(800)
                                .refresh()
                                .setTimeInterpolator(new BounceInterpolator())
                                .play(ObjectAnimator.ofFloat(_vcConfirm, "translationX", 0))
                                .start();
                    }
                } else {
                    if (_vcConfirm.getVisibility() == View.VISIBLE && (_vcConfirm.getTag() == null || !(boolean) _vcConfirm.getTag())) {
                        checkAnimState();
                        _vcConfirm.setTranslationX(0);
                        _vcConfirm.setTag(true);
                        _animatorSetHelper
                                .setDuration(800)
                                .refresh()
                                .play(ObjectAnimator.ofFloat(_vcConfirm, "translationX", _vcConfirm.getWidth()))
                                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                                    @Override
                                    public void onAnimationEnd() {
                                        _vcConfirm.setVisibility(View.INVISIBLE);
                                        _vcConfirm.setTag(false);
                                    }
                                })
                                .start();
                    }
                }
            }

            // While a code is pending, the tips are set directly, so frequent updates do not each
            // start a fade.
            if (PhoneInputVM.get().getTipsState() == PhoneInputVM.TipsState.CODE_SEND) {
                _tips.setText(Html.fromHtml(PhoneInputVM.get().getTips(timerCount)));
            } else {
                MyAnimatorSetHelper.alphaChangeText(_tips, Html.fromHtml(PhoneInputVM.get().getTips(timerCount)), 300);
            }
        }
    }

    /**
     * Valid only when the digits parse for the country's locale, their count equals numberLength
     * exactly and libphonenumber accepts them. For example, with numberLength 11, ten digits are
     * invalid but show no bubble; eleven digits that fail the check show it.
     */
    public boolean refreshPhoneConfirmState() {
        boolean result = false;
        if (PhoneInputVM.get() != null) {
            String number = PhoneInputVM.get().getSimpleNumber(_phoneEdit.getText().toString());

            Phonenumber.PhoneNumber phoneNumber = null;

            if (number != null && number.length() > 0) {
                try {
                    phoneNumber = PhoneNumberUtil.getInstance().parse(number, PhoneInputVM.get().getCountryParam().local);
                } catch (NumberParseException e) {
                    LogUtil.d(e.getMessage());
                }
            }

            isValidNumber = phoneNumber != null && number.length() == PhoneInputVM.get().getCountryParam().numberLength && PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);

            if (!isValidNumber &&
                    (number != null && number.length() == PhoneInputVM.get().getCountryParam().numberLength)) {
                if (_bubble != null && !_bubble.isShowing()) {
                    _bubble.showAtAnchor(_phoneInputFrame);
                }
            } else {
                _bubble.dismiss();
            }

            // Sets the confirm label and state. No confirmed number gives DEFAULT. A different
            // valid number gives MODIFY. Otherwise, outside PASSWORD mode, it gives REFETCH when
            // no timer runs and FETCHING with the seconds left while one does.
            if (PhoneInputVM.get().getConfirmNumber() == null) {
                _phoneConfirm.setText(getString(R.string.affirm));
                PhoneInputVM.get().setPhoneConfirmState(PhoneInputVM.PhoneConfirmState.DEFAULT);
            } else if (number != null && !number.equals(PhoneInputVM.get().getConfirmNumber()) && isValidNumber) {
                _phoneConfirm.setText(getString(R.string.modify));
                PhoneInputVM.get().setPhoneConfirmState(PhoneInputVM.PhoneConfirmState.MODIFY);

                if (timer != null) {
                    _tips.setText(Html.fromHtml(PhoneInputVM.get().getTips(timerCount)));
                }
            } else if (PhoneInputVM.get().getInputState() != PhoneInputVM.InputState.PASSWORD) {
                if (timer == null) {
                    _phoneConfirm.setText(getString(R.string.re_get));
                    PhoneInputVM.get().setPhoneConfirmState(PhoneInputVM.PhoneConfirmState.REFETCH);
                } else {
                    // Negative counts are shown as 0.
                    _phoneConfirm.setText(String.format(getResources().getString(R.string.second), timerCount < 0 ? 0 : timerCount));
                    _tips.setText(Html.fromHtml(PhoneInputVM.get().getTips(timerCount)));
                    PhoneInputVM.get().setPhoneConfirmState(PhoneInputVM.PhoneConfirmState.FETCHING);
                }
            }
            // In PASSWORD mode with the confirmed number, none of the branches above run, so the
            // previous label and state stay.
            result = isValidNumber;
        }
        return result;
    }

    /**
     * Slides the phone confirm button in from one button width to the right with a bounce, over
     * 800 ms on the shared animator.
     */
    private void showPhoneConfirm() {
        checkAnimState();
        _phoneConfirm.setVisibility(View.VISIBLE);
        _phoneConfirm.setTranslationX(_phoneConfirm.getWidth());
        _animatorSetHelper
                .setDuration(800)
                .refresh()
                .setTimeInterpolator(new BounceInterpolator())
                .play(ObjectAnimator.ofFloat(_phoneConfirm, "translationX", 0))
                .start();
    }

    /**
     * Slides the button right by its width over 800 ms and makes it invisible at the end. The tag
     * is true until then, so the watcher treats it as hidden and can bring it back.
     */
    private void hidePhoneConfirm() {
        checkAnimState();
        _phoneConfirm.setTranslationX(0);
        _phoneConfirm.setTag(true);
        _animatorSetHelper
                .setDuration(800)
                .refresh()
                .play(ObjectAnimator.ofFloat(_phoneConfirm, "translationX", _phoneConfirm.getWidth()))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        _phoneConfirm.setVisibility(View.INVISIBLE);
                        _phoneConfirm.setTag(false);
                    }
                })
                .start();
    }

    /**
     * Resets the screen to its first state and is also used after the player setup screen is
     * opened. The code field is cleared before the phone field, so the confirmed number the code
     * watcher may restore is then cleared too.
     */
    public void restart() {
        if (PhoneInputVM.get() != null) {
            _codeEdit.setText("");
            _phoneEdit.setText("");
            _progressView.setAlpha(1);
            _correct.setVisibility(View.GONE);
            _progressView.setVisibility(View.GONE);
            // All model states are reset before the refresh calls below, which read them to choose
            // the DEFAULT label, the title and the tips.
            PhoneInputVM.get().reLocaled();
            PhoneInputVM.get().setConfirmCountryParam(null);
            PhoneInputVM.get().setConfirmNumber(null);
            PhoneInputVM.get().setInputState(PhoneInputVM.InputState.DEFAULT);
            PhoneInputVM.get().setCodeState(PhoneInputVM.CodeState.NONE);
            PhoneInputVM.get().setTipsState(PhoneInputVM.TipsState.NONE);
            PhoneInputVM.get().setPhoneConfirmState(PhoneInputVM.PhoneConfirmState.DEFAULT);
            refreshPhoneConfirmState();
            refreshTitle();
            refreshCodeState(false);
            // The code layout is hidden, so the next showCodeInput plays its slide-in again.
            _vcLayout.setVisibility(View.INVISIBLE);
        }
    }


}
