/*
 * Runs the screen for changing the account's phone number: check the new number, send a code by
 * SMS, let the user enter the code, then apply the change. Input is normalised and checked as the
 * user types; taps and server results pass through the shared ChangePhoneVM singleton. That
 * singleton keeps the confirmed number and country and the confirm-button, code and tips states.
 * The VM calls back through the public notify* methods, and each of them updates views from those
 * states. A 60-tick Timer drives the resend countdown and, when it runs out, requests the code by
 * phone call. One animator helper is shared by the phone and code confirm buttons.
 */
package com.welrorel.home.activities.account;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.activity.CountryCodeSelectActivity;
import com.welrorel.login.model.CountryParam;
import com.welrorel.login.model.player.PlayerKey;
import com.welrorel.ui.BubbleTextView;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.KeyboardHelper;
import com.melnedor.ThreadHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 更换手机号码
 */
public class ChangePhoneActivity extends AppCompatActivity {
    /**
     * Request code for a result where RESULT_OK closes this screen too.
     */
    private static final int PasswordCode = 10000;
    /**
     * Request code for the country picker; its result carries "code_index".
     */
    private static final int CountryCode = 10001;
    /**
     * Starting value of the resend countdown, stepped down once per 1000 ms tick.
     */
    private static final int FULL_TIME = 60;

    @Event(R.id.change_phone_back)
    private void onTapBack(View view) {
        finish();
    }

    @Event(R.id.change_phone_country_code)
    private void onTapCountryCode(View view) {
        // Clears the yellow "already registered" background before the user leaves for the picker.
        _phoneLayout.setBackgroundColor(Color.TRANSPARENT);
        refreshCodeState(false);
        KeyboardHelper.get(this).hide(_phoneEdit);
        _phoneEdit.clearFocus();
        startActivityForResult(new Intent(this, CountryCodeSelectActivity.class), CountryCode);
    }

    @ViewInject(R.id.change_phone_input)
    private EditText _phoneEdit;
    @ViewInject(R.id.change_phone_input_layout)
    private View _phoneLayout;
    @ViewInject(R.id.change_phone_input_confirm)
    private TextView _phoneConfirm;
    @ViewInject(R.id.change_phone_country_code)
    private TextView _countryCode;


    @ViewInject(R.id.change_phone_title_tips)
    private TextView _titleTips;
    @ViewInject(R.id.change_phone_tips)
    private TextView _tips;

    // 获取验证码
    @Event(R.id.change_phone_input_confirm)
    private void onTapConfirm(View view) {
        refreshCodeState(false);
        // The state was last set by refreshPhoneConfirmState; FETCHING has no case, so taps during
        // the countdown do nothing.
        switch (ChangePhoneVM.get().getPhoneConfirmState()) {
            case DEFAULT:
            case MODIFY:
                // isValidNumber is only recomputed in refreshPhoneConfirmState, so it reflects the
                // text as of the last edit or tick.
                if (!isValidNumber) {
                    break;
                }

                // A new number resets both retry counters; the call counter starts at -1 because
                // the first call request raises it to 0.
                PlayerProxy.get().setCodeRetriedCount(0);
                PlayerProxy.get().setCodeRetriedCountOfCall(-1);

                // 验证手机地址的有效性
                _progressView.setVisibility(View.VISIBLE);
                String country_code = _countryCode.getText().toString();
                // Drops the leading "+" that notifyCountryCode adds, so "+86" becomes "86".
                country_code = country_code.substring(1);
                String phone = ChangePhoneVM.get().getSimpleNumber(_phoneEdit.getText().toString());
                ChangePhoneVM.get().CheckPhone(phone, country_code);
                break;
            case REFETCH:
                // A resend counts as one more SMS retry and reuses the confirmed number already
                // held by the VM.
                PlayerProxy.get().setCodeRetriedCount(PlayerProxy.get().getCodeRetriedCount() + 1);
                _progressView.setVisibility(View.VISIBLE);
                MyFacade.get().sendAsyncNotification("FetchVCodeBySMS");
                break;
        }
    }

    @ViewInject(R.id.change_phone_code_input_layout)
    private View _vcLayout;
    @ViewInject(R.id.change_phone_code_input)
    private EditText _codeEdit;
    @ViewInject(R.id.change_phone_code_input_confirm)
    private TextView _vcConfirm;
    @Event(R.id.change_phone_code_input_confirm)
    private void onTapCodeConfirm(View view) {
        // The progress view stays up until one of the notify callbacks hides it.
        _progressView.setVisibility(View.VISIBLE);
        // 恢复成确认的数据
        _phoneEdit.setText(ChangePhoneVM.get().getConfirmNumber());
        // code正确的情况下，将修改手机号码
        ChangePhoneVM.get().checkVCode(_codeEdit.getText().toString());
    }
    @ViewInject(R.id.change_phone_correct)
    private View _correct;

    // 进度条
    @ViewInject(R.id.change_phone_progress)
    private View _progressView;

    /**
     * The xUtils inject must come before the listeners are added, since the view fields are null
     * until then. The VM is registered before fetchData so that its callbacks find this activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_phone);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        x.view().inject(this);
        MyFacade.setContext(this);

        _phoneEdit.addTextChangedListener(_watcher);
        _codeEdit.addTextChangedListener(_codeInputWatcher);

        ChangePhoneVM.register(this);
        PlayerKey.register(this);

        ChangePhoneVM.get().fetchData();

        _phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // 每次点击之后，都将Code给变成原来的样式
                if (b) {
                    // Editing the phone again clears any "wrong code" marking, unless the code was
                    // already accepted.
                    refreshCodeState(false);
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

        AsYouTypeFormatter formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter("CN");
        formatter.clear();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume so that VM callbacks go to this instance.
        ChangePhoneVM.register(this);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 活动销毁的时候如果还有timer,需要将其关闭
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    public void finish() {
        super.finish();
        ChangePasswordVM.remove();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PasswordCode:
                switch (resultCode) {
                    case RESULT_OK:
                        finish();
                        break;
                }
                break;
            case CountryCode:
                switch (resultCode) {
                    case RESULT_OK:
                        // Both the VM index and the visible "+code" label come from the same
                        // "code_index" extra, which defaults to 0.
                        ChangePhoneVM.get().setCurrentDisplayIndex(data.getIntExtra("code_index", 0));
                        notifyCountryCode(ChangePhoneVM.get().getCountryParam(data.getIntExtra("code_index", 0)));

                        // Clearing and then requesting focus fires the focus listener again, which
                        // resets the code state before the keyboard opens.
                        _phoneEdit.clearFocus();
                        _phoneEdit.requestFocus();
                        KeyboardHelper.get(this).show(_phoneEdit);
                        break;
                }
                break;
        }
    }

    public void notifyCheckPhoneOkay() {
        // 输入手机的验证已经通过
        // 获取验证码
        ChangePhoneVM.get().setConfirmNumber(ChangePhoneVM.get().getSimpleNumber(ChangePhoneVM.get().getSimpleNumber(_phoneEdit.getText().toString())));
        ChangePhoneVM.get().setConfirmCountryParam();

        Bundle data = new Bundle();
        data.putString("phone", ChangePhoneVM.get().getConfirmNumber());
        data.putString("country_code", ChangePhoneVM.get().getConfirmCountryParam().code);
        // The progress view stays visible until the FetchVCode success or failure callback.
        MyFacade.get().sendAsyncNotification("FetchVCodeBySMS", data);
    }

    public void notifyCheckPhoneError() {
        _progressView.setVisibility(View.GONE);
        MyDialog.showSimpleDialogBlueBtn(this,
                getString(R.string.common_connect_failure),
                getString(R.string.common_confirm),
                false);
    }

    public void notifyCheckPhoneAlreadyRegistered() {
        // A stopped timer lets refreshPhoneConfirmState show "modify" instead of a countdown for
        // this number.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        _progressView.setVisibility(View.GONE);
        ChangePhoneVM.get().setTipsState(ChangePhoneVM.TipsState.ALREADY_REGISTERED);
        ChangePhoneVM.get().setConfirmNumber(ChangePhoneVM.get().getSimpleNumber(ChangePhoneVM.get().getSimpleNumber(_phoneEdit.getText().toString())));
        ChangePhoneVM.get().setConfirmCountryParam();

        // tips正常显示,不需要决策，因为此时一定没有timer
        _tips.setText(ChangePhoneVM.get().getTips(timerCount));
        // 隐藏验证码框
        hideCodeInput();
        // 显示提示背景，抖动Confirm
        _phoneLayout.setBackgroundColor(Color.parseColor("#fff698"));
        // Slides the confirm button off to its right by its own width. The tag is true while it
        // moves, so refreshPhoneConfirmState treats it as already hiding.
        checkAnimState();
        _phoneConfirm.setTranslationX(0);
        _phoneConfirm.setTag(true);
        _animatorSetHelper.setDuration(800).refresh().play(ObjectAnimator.ofFloat(_phoneConfirm, "translationX", _phoneConfirm.getWidth())).setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                _phoneConfirm.setVisibility(View.INVISIBLE);
                _phoneConfirm.setTag(false);
            }
        }).start();
        refreshTitleTips();
    }

    /**
     * Created lazily by checkAnimState and reused for every confirm-button slide, so only one
     * slide runs at a time.
     */
    private MyAnimatorSetHelper _animatorSetHelper;

    public void notifyCountryCode(CountryParam param) {
        String code = "+" + param.code;
        _countryCode.setText(code);
    }

    /**
     * Call before each use of _animatorSetHelper: it creates the helper if needed and ends a
     * running slide, so the new one starts from a settled view.
     */
    private void checkAnimState() {
        if (_animatorSetHelper == null) {
            _animatorSetHelper = new MyAnimatorSetHelper();
        }

        if (_animatorSetHelper.isRunning()) {
            _animatorSetHelper.end();
        }
    }

    public void notifyFetchVCodeOkay(String v_code) {
        _progressView.setVisibility(View.GONE);
        // 短信已发送
        Toast.makeText(ChangePhoneActivity.this, "短信已发送", Toast.LENGTH_LONG).show();
        // Restarts the 60 s countdown; the button label then follows timerCount on each tick.
        startTimer();
        _codeEdit.requestFocus();
        KeyboardHelper.get(this).show(_codeEdit);
        showCodeInput();
        refreshTitleTips();
    }

    public void notifyFetchVCodeByCallOkay(String v_code) {
        _progressView.setVisibility(View.GONE);
        // Call-based delivery has no countdown; the tips text for ALREADY_CALL is shown by
        // refreshCodeState.
        ChangePhoneVM.get().setTipsState(ChangePhoneVM.TipsState.ALREADY_CALL);
        refreshCodeState(false);
        _codeEdit.requestFocus();
        KeyboardHelper.get(this).show(_codeEdit);
    }


    public void notifyFetchVCodeFail() {
        _progressView.setVisibility(View.GONE);

        MyDialog.showSimpleDialogBlueBtn(this,
                getString(R.string.common_operation_fail),
                getString(R.string.common_confirm),
                true);
    }

    // 检查验证码正确
    public void notifyCheckVCodeCorrect() {
        ChangePhoneVM.get().changePhone();
    }

    // 检查验证码失败
    public void notifyCheckVCodeWrong() {
        _progressView.setVisibility(View.GONE);
        // refreshCodeState(true) below keeps CODE_WRONG instead of resetting it to NONE, so the
        // field turns yellow and the code confirm button slides away.
        ChangePhoneVM.get().setCodeState(ChangePhoneVM.CodeState.CODE_WRONG);
        MyAnimatorSetHelper.alphaChangeText(_tips, Html.fromHtml(ChangePhoneVM.get().getTips(timerCount)), 300);
        refreshCodeState(true);
    }

    public void notifyChangePhoneSuccess() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Alpha 0 hides the spinner but keeps its layout while the success animation plays.
        _progressView.setAlpha(0f);
        // CODE_CORRECT is never reset by refreshCodeState(false), so later focus changes keep the
        // success tips.
        ChangePhoneVM.get().setCodeState(ChangePhoneVM.CodeState.CODE_CORRECT);
        MyAnimatorSetHelper.alphaChangeText(_tips, Html.fromHtml(ChangePhoneVM.get().getTips(timerCount)), 300);
        _phoneEdit.clearFocus();
        _codeEdit.clearFocus();
        _tips.requestFocus();
        showCorrect();

        // 执行动画，动画执行完毕就可以结束了
        ThreadHelper.runDelay(1000, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

    }

    public void notifyChangePhoneFailure() {
        _progressView.setVisibility(View.GONE);
        refreshCodeState(true);
    }

    /**
     * Non-null only while a countdown runs; refreshPhoneConfirmState uses that to choose between a
     * "Ns" label and "re-get".
     */
    private Timer timer;
    /**
     * Seconds left on the countdown; it reaches -1 after the final tick, which is why the label
     * clamps it at 0.
     */
    private int timerCount = FULL_TIME;

    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        // Any earlier timer is cancelled first, so at most one countdown ticks.
        timer = new Timer(ChangePhoneActivity.class.getSimpleName());
        ChangePhoneVM.get().setTipsState(ChangePhoneVM.TipsState.CODE_SEND);
        timerCount = FULL_TIME;
        // Fires at once and then every 1000 ms. Each tick is handed to ThreadHelper.run before it
        // touches views, because java.util.Timer runs tasks on its own thread. With 60 as the
        // start, ticks show 60s down to 1s. The 61st tick sees 0: it stops the timer, switches the
        // tips to WILL_CALL and requests the code by phone call with the confirmed number and
        // country. After that tick the button reads "re-get".
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        if (timerCount <= 0) {
                            timer.cancel();
                            timer = null;
                            ChangePhoneVM.get().setTipsState(ChangePhoneVM.TipsState.WILL_CALL);
                            // 直接刷新一下UI
                            refreshCodeState(false);

                            PlayerProxy.get().setCodeRetriedCountOfCall(PlayerProxy.get().getCodeRetriedCountOfCall() + 1);

                            Bundle data = new Bundle();
                            data.putString("phone", ChangePhoneVM.get().getConfirmNumber());
                            data.putString("country_code", ChangePhoneVM.get().getConfirmCountryParam().code);
                            MyFacade.get().sendAsyncNotification("FetchVCodeByCall", data);
                        }
                        refreshPhoneConfirmState();
                        timerCount--;
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Fades the heading to the VM's current title text over 300 ms.
     */
    private void refreshTitleTips() {
        MyAnimatorSetHelper.alphaChangeText(_titleTips, ChangePhoneVM.get().getTitleTips(), 300);
    }

    private void showCodeInput() {
        if (_vcLayout.getVisibility() == View.VISIBLE) {
            return;
        } else if (_vcLayout.getVisibility() == View.GONE
                || _vcLayout.getVisibility() == View.INVISIBLE) {
            _vcLayout.setVisibility(View.VISIBLE);
            // Starts one layout-height above its slot and transparent, then slides down and fades
            // in.
            _vcLayout.setTranslationY(-_vcLayout.getHeight());
            _vcLayout.setAlpha(0f);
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
     * Sliding up and fading out; INVISIBLE rather than GONE keeps the height, so a later
     * showCodeInput can slide it back.
     */
    private void hideCodeInput() {
        if (_vcLayout.getVisibility() == View.VISIBLE) {
            new MyAnimatorSetHelper()
                    .setDuration(500)
                    .refresh()
                    .setTimeInterpolator(new DecelerateInterpolator())
                    .play(ObjectAnimator.ofFloat(_vcLayout, "translationY", -_vcLayout.getHeight()))
                    .play(ObjectAnimator.ofFloat(_vcLayout, "alpha", 0))
                    .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            _vcLayout.setVisibility(View.INVISIBLE);
                        }
                    })
                    .start();
        }
    }

    /**
     * The check mark scales 4 → 0.8 → 1.6 → 1 in sequence, which makes it bounce into place.
     */
    private void showCorrect() {
        _vcConfirm.setVisibility(View.GONE);
        _correct.setVisibility(View.VISIBLE);
        _correct.setScaleX(4f);
        _correct.setScaleY(4f);
        new MyAnimatorSetHelper()
                .setDuration(500)
                .refresh()
                .setTimeInterpolator(new DecelerateInterpolator())
                .playWith(ObjectAnimator.ofFloat(_correct, "scaleX", 0.8f), ObjectAnimator.ofFloat(_correct, "scaleY", 0.8f))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(_correct, "scaleX", 1.6f), ObjectAnimator.ofFloat(_correct, "scaleY", 1.6f))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(_correct, "scaleX", 1f), ObjectAnimator.ofFloat(_correct, "scaleY", 1f))
                .start();
    }


    private TextWatcher _watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The tag is set during this handler because setText below fires afterTextChanged
            // again; the guard stops that nested call.
            if (_phoneEdit.getTag() == null || !(Boolean) _phoneEdit.getTag()) {
                _phoneEdit.setTag(true);
                String number = ChangePhoneVM.get().getSimpleNumber(_phoneEdit.getText().toString());
                // 检查是否已经达到最大的允许号码长度
                if (number.length() > ChangePhoneVM.get().getCountryParam().numberLength) {
                    number = number.substring(0, ChangePhoneVM.get().getCountryParam().numberLength);
                    // 最简单的操作因为是最后的长度,所以就直接不再添加字符了
                    _phoneEdit.setText(ChangePhoneVM.get().getFormatNumber(number, ChangePhoneVM.get().getCountryParam().local));
                    // Reformatting replaces the whole text, so the caret is put back at the end.
                    _phoneEdit.setSelection(_phoneEdit.getText().length());
                } else {
                    _phoneEdit.setText(ChangePhoneVM.get().getFormatNumber(number, ChangePhoneVM.get().getCountryParam().local));
                    _phoneEdit.setSelection(_phoneEdit.getText().length());
                }

                refreshPhoneConfirmState();
                _phoneEdit.setTag(false);
            }
        }
    };

    /**
     * The "enter a correct number" hint; it is kept so that it is not stacked while showing and
     * can be dismissed once the input changes.
     */
    private BubbleTextView _bubble;

    /**
     * Set only by refreshPhoneConfirmState and read by onTapConfirm.
     */
    private boolean isValidNumber = false;

    /**
     * Called after each phone edit and on each countdown tick. It rechecks validity, then picks
     * the confirm label and VM state. It also slides the button in or out.
     */
    private boolean refreshPhoneConfirmState() {
        String number = ChangePhoneVM.get().getSimpleNumber(_phoneEdit.getText().toString());
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = PhoneNumberUtil.getInstance().parse(number, ChangePhoneVM.get().getCountryParam().local);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        // Valid only if libphonenumber can parse the digits for the country's region, the length
        // equals numberLength exactly, and the number passes isValidNumber.
        isValidNumber = phoneNumber != null &&
                number.length() == ChangePhoneVM.get().getCountryParam().numberLength &&
                PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);

        // The hint appears only when the full length has been typed and the number is still
        // invalid; shorter input just dismisses it.
        if (!isValidNumber && number.length() == ChangePhoneVM.get().getCountryParam().numberLength) {
            if (_bubble == null || !_bubble.isShowing()) {
                _bubble = new BubbleTextView(ChangePhoneActivity.this, getString(R.string.please_input_correct_phone_number));
                _bubble.showAtAnchor(_phoneLayout, 3000);
            }
        } else {
            if (_bubble != null) {
                _bubble.dismiss();
            }
        }

        _phoneLayout.setBackgroundColor(Color.TRANSPARENT);


        // No confirmed number yet means the first check: label "affirm", state DEFAULT.
        if (ChangePhoneVM.get().getConfirmNumber() == null) {
            _phoneConfirm.setText(R.string.affirm);
            ChangePhoneVM.get().setPhoneConfirmState(ChangePhoneVM.PhoneConfirmState.DEFAULT);
        } else if (
                (number.equals(ChangePhoneVM.get().getConfirmNumber()) || !isValidNumber) &&
                        ChangePhoneVM.get().getTipsState() != ChangePhoneVM.TipsState.ALREADY_REGISTERED) {
            // Same number as confirmed, or invalid input while not flagged as registered: show the
            // countdown while the timer runs, else "re-get" (REFETCH).
            if (timer == null) {
                _phoneConfirm.setText(R.string.re_get);
                ChangePhoneVM.get().setPhoneConfirmState(ChangePhoneVM.PhoneConfirmState.REFETCH);
            } else {
                _phoneConfirm.setText((timerCount >= 0 ? timerCount : 0) + "s");
                _tips.setText(Html.fromHtml(ChangePhoneVM.get().getTips(timerCount)));
                ChangePhoneVM.get().setPhoneConfirmState(ChangePhoneVM.PhoneConfirmState.FETCHING);
            }
        } else {
            // A different valid number, or any number after ALREADY_REGISTERED: the tap will run a
            // new check (MODIFY).
            _phoneConfirm.setText(R.string.modify);
            ChangePhoneVM.get().setPhoneConfirmState(ChangePhoneVM.PhoneConfirmState.MODIFY);
            if (timer != null) {
                _tips.setText(Html.fromHtml(ChangePhoneVM.get().getTips(timerCount)));
            }
        }

        String simpleNumber = ChangePhoneVM.get().getSimpleNumber(_phoneEdit.getText().toString());
        // Slides the button in once the number is valid and full-length and the button is hidden
        // or still sliding out. It slides out only when the input is shorter than numberLength and
        // the button is fully shown. A full-length invalid number leaves the button as it is.
        if (simpleNumber.length() >= ChangePhoneVM.get().getCountryParam().numberLength &&
                (_phoneConfirm.getVisibility() != View.VISIBLE || (_phoneConfirm.getTag() != null && ((Boolean) _phoneConfirm.getTag()))) &&
                isValidNumber) {
            showPhoneConfirm();
        } else if (_phoneConfirm.getVisibility() == View.VISIBLE &&
                (_phoneConfirm.getTag() == null || !(Boolean) _phoneConfirm.getTag()) &&
                simpleNumber.length() < ChangePhoneVM.get().getCountryParam().numberLength) {
            hidePhoneConfirm();
        }
        return isValidNumber;
    }

    /**
     * Enters from one width to the right and bounces back to its resting position over 800 ms.
     */
    private void showPhoneConfirm() {
        checkAnimState();
        _phoneConfirm.setVisibility(View.VISIBLE);
        _phoneConfirm.setTranslationX(_phoneConfirm.getWidth());
        _animatorSetHelper.setDuration(800)
                .refresh()
                .setTimeInterpolator(new BounceInterpolator())
                .play(ObjectAnimator.ofFloat(_phoneConfirm, "translationX", 0)).start();
    }

    /**
     * The tag stays true until the slide ends, and the visibility checks in
     * refreshPhoneConfirmState use it to mean "on its way out".
     */
    private void hidePhoneConfirm() {
        checkAnimState();
        _phoneConfirm.setTranslationX(0);
        _phoneConfirm.setTag(true);
        _animatorSetHelper.setDuration(800).refresh().play(ObjectAnimator.ofFloat(_phoneConfirm, "translationX", _phoneConfirm.getWidth())).setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                _phoneConfirm.setVisibility(View.INVISIBLE);
                _phoneConfirm.setTag(false);
            }
        }).start();
    }

    private TextWatcher _codeInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (_codeEdit.getTag() == null || !(Boolean) _codeEdit.getTag()) {
                _codeEdit.setTag(true);
                ChangePhoneVM.get().setCurrentDisplayIndex(ChangePhoneVM.get().getConfirmCurrentDisplayIndex());
                _countryCode.setText("+" + ChangePhoneVM.get().getConfirmCountryParam().code);
                _phoneEdit.setText(ChangePhoneVM.get().getConfirmNumber());
                refreshCodeState(false);
                _codeEdit.setTag(false);
            }
        }
    };

    /**
     * settingWrong is true only when showing a rejected code. Otherwise any state but CODE_CORRECT
     * goes back to NONE. The code confirm button follows the state: it slides out for CODE_WRONG,
     * slides in when code text exists, and slides out when the field is empty.
     */
    private void refreshCodeState(boolean settingWrong) {
        // 每次点击的时候，只要不是在CORRECT的状态下，都可以将CodeState重新置为NONE
        if (!settingWrong && ChangePhoneVM.get().getCodeState() != ChangePhoneVM.CodeState.CODE_CORRECT) {
            ChangePhoneVM.get().setCodeState(ChangePhoneVM.CodeState.NONE);
        }

        // 是否显示确认按钮
        if (ChangePhoneVM.get().getCodeState() == ChangePhoneVM.CodeState.CODE_WRONG) {
            // 输入不正确需要显示错误的背景，并且锁定按钮
            _vcLayout.setBackgroundColor(Color.parseColor("#fff698"));

            checkAnimState();
            _vcConfirm.setTranslationX(0);
            _vcConfirm.setTag(true);
            _animatorSetHelper.setDuration(800).refresh().play(ObjectAnimator.ofFloat(_vcConfirm, "translationX", _vcConfirm.getWidth())).setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    _vcConfirm.setVisibility(View.INVISIBLE);
                    _vcConfirm.setTag(false);
                }
            }).start();
        } else {
            // 置为NONE,此处也包括了正确的状态
            _vcLayout.setBackgroundColor(Color.TRANSPARENT);
            if (_codeEdit.getText().length() > 0) {
                // Slides in only if the button is hidden or mid-hide, so a button at rest is not
                // animated again.
                if (_vcConfirm.getVisibility() != View.VISIBLE || (_vcConfirm.getTag() != null && ((Boolean) _vcConfirm.getTag()))) {
                    checkAnimState();
                    _vcConfirm.setVisibility(View.VISIBLE);
                    _vcConfirm.setTranslationX(_vcConfirm.getWidth());
                    _animatorSetHelper.setDuration(800).refresh().setTimeInterpolator(new BounceInterpolator()).play(ObjectAnimator.ofFloat(_vcConfirm, "translationX", 0)).start();
                }
            } else if (_vcConfirm.getVisibility() == View.VISIBLE && (_vcConfirm.getTag() == null || !(Boolean) _vcConfirm.getTag())) {
                checkAnimState();
                _vcConfirm.setTranslationX(0);
                _vcConfirm.setTag(true);
                _animatorSetHelper.setDuration(800).refresh().play(ObjectAnimator.ofFloat(_vcConfirm, "translationX", _vcConfirm.getWidth())).setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        _vcConfirm.setVisibility(View.INVISIBLE);
                        _vcConfirm.setTag(false);
                    }
                }).start();
            }
        }

        // CODE_SEND text contains the countdown and is set directly; other tips fade in over 300
        // ms.
        if (ChangePhoneVM.get().getTipsState() == ChangePhoneVM.TipsState.CODE_SEND) {
            _tips.setText(Html.fromHtml(ChangePhoneVM.get().getTips(timerCount)));
        } else {
            MyAnimatorSetHelper.alphaChangeText(_tips, Html.fromHtml(ChangePhoneVM.get().getTips(timerCount)), 300);
        }
    }
}
