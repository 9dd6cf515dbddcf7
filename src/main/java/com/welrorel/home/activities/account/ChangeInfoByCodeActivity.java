/*
 * Runs the screen that checks a verification code sent to the account's phone before the user goes
 * on to change either the password or the phone number, chosen by MyAccountVM's info type. Taps
 * send facade notifications (FetchVCodeBySMS, CheckVCodeOnly, FetchVCodeByCall), and results come
 * back through the ChangeInfoByCodeVM mediator, which calls the public notify and showProgress
 * methods here. The tip and code states live on that mediator, so every refresh reads them through
 * ChangeInfoByCodeVM.get(), which returns null once finish() has removed it. A one-second Timer
 * counts down from FULL_TIME after each SMS success and, at zero, switches to a voice-call
 * request.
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

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.login.model.player.PlayerKey;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.KeyboardHelper;
import com.melnedor.ThreadHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.Timer;
import java.util.TimerTask;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 使用验证码的方式修改
 * 手机号或密码
 */
public class ChangeInfoByCodeActivity extends AppCompatActivity {
    /**
     * Number of one-second ticks in a countdown; startTimer resets timerCount to it, and the tick
     * that finds timerCount at 0 comes about 60 seconds after the first.
     */
    private static final int FULL_TIME = 60;
    private int timerCount = FULL_TIME;//倒计时秒数
    /**
     * Only one countdown runs at a time: startTimer cancels any earlier Timer, and the Timer is
     * also cancelled on a correct code, on reaching zero and in onDestroy.
     */
    private Timer timer;//用来回调后面提示的时间
    @ViewInject(R.id.change_pw_by_pw)
    private TextView _changeByPW;//使用密码修改
    @ViewInject(R.id.change_pw_by_code_correct)
    private View _correct;//验证码正确
    @ViewInject(R.id.change_pw_by_code_fetch)
    private TextView _fetchView;// 获取验证码
    @ViewInject(R.id.change_pw_by_code_confirm)
    private TextView _confirmView;// 确定验证码
    @ViewInject(R.id.change_pw_by_code_tips)
    private TextView _tipsView;// 倒计时提示
    @ViewInject(R.id.change_pw_by_code_country_code)
    private TextView _countryCodeView;//国家码
    @ViewInject(R.id.change_pw_by_code_input_layout)
    private View _inputLayout;//输入的位置
    @ViewInject(R.id.change_pw_by_code_phone_number)
    private TextView _phoneNumberView;//手机号码
    @ViewInject(R.id.change_pw_by_code_input)
    private EditText _inputView;//输入框
    @ViewInject(R.id.change_pw_by_code_progress)
    private View _progressView;//进度提示
    @ViewInject(R.id.change_pw_by_code_title)
    private TextView _title;//本页面标题
    @ViewInject(R.id.change_pw_by_code_title_tips)
    private TextView _titleTips;//提交手机码页面标题下方提示
    /**
     * Shared by the confirm button's slide-in, slide-out and wrong-code animations; it is created
     * lazily in checkAnimState, which also ends a running set before a new one starts.
     */
    private MyAnimatorSetHelper _animatorSetHelper;//确定按钮动画

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pw_by_code);
        // xUtils injection fills the @ViewInject fields and binds the @Event handlers, so every
        // view access below depends on it running right after setContentView.
        x.view().inject(this);
        //vm注册
        ChangeInfoByCodeVM.register(this);
        //设置facade上下文
        MyFacade.setContext(this);
        //手机信息
        final PlayerProxy playerProxy = PlayerProxy.get();
        _phoneNumberView.setText(playerProxy.getFormatPhoneNumber()); //展示手机号
        _countryCodeView.setText(String.format(getString(R.string.plus), playerProxy.getCountryCode()));// 展示国家码
        //修改密码
        _changeByPW.setTranslationY(-LocalDisplay.dp2px(43));
        // Underlines the label by wrapping its current text in <u> and parsing it as HTML. The
        // label starts 43 dp above its place and slides back down when the code input is revealed
        // in notifyFetchVCodeOkay.
        _changeByPW.setText(Html.fromHtml("<u>" + _changeByPW.getText().toString() + "</u>"));
        //输入框,监听
        _inputView.addTextChangedListener(_codeInputWatcher);
        // Focusing the input clears an earlier wrong-code highlight, so the yellow background from
        // showWrong goes away as soon as the user returns to edit.
        _inputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    refreshWrongCodeVIew();
                }
            }
        });
        //注册PlayerKey
        PlayerKey.register(this);
        //修改手机号时更换标题
        if (MyAccountVM.get().getInfoType() == MyAccountVM.InfoType.PHONE) {
            _title.setText(R.string.setting_change_phone_title);
        }
        //隐藏密码修改如果没有密码
        if (!playerProxy.hadPassword()) {
            _changeByPW.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 验证码输入监听
     */
    private TextWatcher _codeInputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit clears the wrong-code state, just as gaining focus does.
            refreshWrongCodeVIew();
            if (_inputView.getText().length() > 0) {
                // The confirm view's tag is true only while its slide-out animation runs. A
                // visible button that is not sliding out is already shown, so nothing changes; a
                // hidden or still-leaving one is brought back.
                if (_confirmView.getVisibility() == View.VISIBLE &&
                        (_confirmView.getTag() == null || !((Boolean) _confirmView.getTag()))) {
                    return;
                }
                // Stops any running animation on the shared helper before the slide-in; visibility
                // is set after this call, so it wins over anything that ending the old animation
                // did.
                checkAnimState();
                _confirmView.setVisibility(View.VISIBLE);
                // Starts offset by its own width and bounces in to translationX 0 over 800 ms.
                _confirmView.setTranslationX(_confirmView.getWidth());
                _animatorSetHelper.setDuration(800).refresh()
                        .setTimeInterpolator(new BounceInterpolator())
                        .play(ObjectAnimator.ofFloat(_confirmView, "translationX", 0)).start();
            } else {
                // Empty input: leave the button alone if it is already hidden or already sliding
                // out; otherwise slide it out by its width, with the tag true until the end
                // listener hides it and clears the tag.
                if (_confirmView.getVisibility() != View.VISIBLE ||
                        _confirmView.getTag() != null && (Boolean) _confirmView.getTag()) {
                    return;
                }
                checkAnimState();
                _confirmView.setTranslationX(0);
                _confirmView.setTag(true);
                _animatorSetHelper.setDuration(800).refresh()
                        .play(ObjectAnimator.ofFloat(_confirmView, "translationX", _confirmView.getWidth()))
                        .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                            @Override
                            public void onAnimationEnd() {
                                _confirmView.setVisibility(View.INVISIBLE);
                                _confirmView.setTag(false);
                            }
                        }).start();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Re-registering binds the existing mediator to this instance again, or creates a fresh
        // one with NONE states if finish() had removed it.
        ChangeInfoByCodeVM.register(this);
        //检查账号
        MyFacade.get().sendNotification("PlayerCheckAccount");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops further ticks from running after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * 点击取消
     */
    @Event(R.id.change_pw_by_code_cancel)
    private void onTapCancel(View v) {
        finish();
    }

    /**
     * 使用原密码修改
     */
    @Event(R.id.change_pw_by_pw)
    private void onTapChange(View v) {
        // Switches to the old-password route and closes this screen; finish() also removes the
        // mediator.
        startActivity(new Intent(this, ChangeInfoByPWActivity.class));
        finish();
    }

    /**
     * 获取验证码
     */
    @Event(R.id.change_pw_by_code_fetch)
    private void onTapFetch(View v) {
        // NONE marks a first request: the SMS retry count resets to 0 and the call count to -1, so
        // the first automatic call in startTimer raises it to 0. After a call, each new request
        // adds one to the SMS retry count. CODE_SEND and WILL_CALL change no counts.
        switch (ChangeInfoByCodeVM.get().getTipsState()) {
            case NONE:    //首次获取，重置重试次数
                PlayerProxy.get().setCodeRetriedCount(0);
                PlayerProxy.get().setCodeRetriedCountOfCall(-1);
                break;
            case ALREADY_CALL:    //已打过电话，再次获取时增加重试次数
                PlayerProxy.get().setCodeRetriedCount(PlayerProxy.get().getCodeRetriedCount() + 1);
                break;
        }
        refreshWrongCodeVIew();
        MyFacade.get().sendAsyncNotification("FetchVCodeBySMS");
        // Stays disabled until a failure callback re-enables it or refreshFetchBtn finds NONE or
        // ALREADY_CALL.
        _fetchView.setEnabled(false);
    }

    /**
     * 提交验证码(确定)
     */
    @Event(R.id.change_pw_by_code_confirm)
    private void onTapCodeConfirm(View v) {
        // Sends the raw input text; the answer comes back as notifyCheckVCodeCorrect or
        // notifyCheckVCodeWrong through the mediator.
        MyFacade.get().sendAsyncNotification("CheckVCodeOnly", _inputView.getText().toString());
    }

    /**
     * 验证码发送成功后的回调
     *
     * @param v_code
     */
    public void notifyFetchVCodeOkay(String v_code) {
        _progressView.setVisibility(View.GONE);
        //验证码输入框
        _inputView.requestFocus();
        KeyboardHelper.get(this).show(_inputView);//弹出软键盘
        // The input row is revealed only on the first success. It starts one row-height above and
        // fully transparent, then over 500 ms drops into place and fades in while the password
        // link slides back from its -43 dp offset.
        if (_inputLayout.getVisibility() != View.VISIBLE) {
            _inputLayout.setVisibility(View.VISIBLE);
            _inputLayout.setTranslationY(-_inputLayout.getHeight());
            _inputLayout.setAlpha(0);
            new MyAnimatorSetHelper().setDuration(500).refresh().setTimeInterpolator(new DecelerateInterpolator())
                    .play(ObjectAnimator.ofFloat(_inputLayout, "translationY", 0))
                    .play(ObjectAnimator.ofFloat(_inputLayout, "alpha", 1))
                    .play(ObjectAnimator.ofFloat(_changeByPW, "translationY", 0)).start();
        }
        //开始提交验证码倒计时
        _tipsView.setVisibility(View.VISIBLE);
        ChangeInfoByCodeVM.get().setTipsState(ChangeInfoByCodeVM.TipsState.CODE_SEND);
        // Each SMS success restarts the countdown from FULL_TIME.
        startTimer();
    }

    /**
     * 语音验证码请求成功后的回调
     *
     * @param v_code
     */
    public void notifyFetchVCodeByCallOkay(String v_code) {
        // ALREADY_CALL makes the tips show the already-called text and lets refreshFetchBtn
        // re-enable the button as a retry.
        ChangeInfoByCodeVM.get().setTipsState(ChangeInfoByCodeVM.TipsState.ALREADY_CALL);
        refreshTips(true);
        refreshFetchBtn();
    }

    /**
     * 验证码发送失败
     */
    public void notifyFetchVCodeFail() {
        // Shared by SMS and call failures; re-enabling the fetch button lets the user request
        // again.
        MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.common_operation_fail), getString(R.string.common_confirm), true);
        _progressView.setVisibility(View.GONE);
        _fetchView.setEnabled(true);
    }

    /**
     * 验证码正确
     */
    public void notifyCheckVCodeCorrect() {
        if (timer != null)
            timer.cancel();
        _progressView.setAlpha(0);
        // Setting CORRECT before refreshTips makes getTips return the correct-code text whatever
        // the tip state is.
        ChangeInfoByCodeVM.get().setCodeState(ChangeInfoByCodeVM.CodeState.CORRECT);
        refreshTips(true);
        showCorrect();
        // delay 1s finish;
        ThreadHelper.runDelay(1000, new Runnable() {
            @Override
            public void run() {
                // finish() runs first and removes the mediator; the next screen is then chosen by
                // info type, and a type with no case only closes this screen.
                finish();
                switch (MyAccountVM.get().getInfoType()) {
                    case PASSWORD:
                        startActivity(new Intent(ChangeInfoByCodeActivity.this, ChangePasswordActivity.class));
                        break;
                    case PHONE:
                        startActivity(new Intent(ChangeInfoByCodeActivity.this, ChangePhoneActivity.class));
                        break;
                }
            }
        });
    }

    /**
     * 验证码错误
     */
    public void notifyCheckVCodeWrong() {
        _progressView.setVisibility(View.GONE);
        // WRONG must be set before refreshTips so the tips show the wrong-code text; it stays
        // until refreshWrongCodeVIew resets it.
        ChangeInfoByCodeVM.get().setCodeState(ChangeInfoByCodeVM.CodeState.WRONG);
        refreshTips(true);
        showWrong();
    }

    /**
     * 确定按钮进度
     */
    public void showProgress() {
        _progressView.setVisibility(View.VISIBLE);
    }

    /**
     * 开始提示倒计时
     */
    private void startTimer() {
        // Cancelling first keeps a second countdown from ticking alongside the old one when
        // another SMS success arrives.
        if (timer != null) timer.cancel();
        timer = new Timer(ChangeInfoByCodeActivity.class.getSimpleName());
        timerCount = FULL_TIME;
        // The first tick runs at once and the rest every 1000 ms, and each tick's work goes
        // through ThreadHelper.run instead of running on the Timer thread. Trace: the fetch button
        // shows 60s, 59s, down to 1s, and the tick that sees 0 stops the Timer and asks for a
        // voice call.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadHelper.run(new Runnable() {

                    @Override
                    public void run() {
                        if (timerCount <= 0) {
                            timer.cancel();
                            timer = null;
                            // At this point the state is still CODE_SEND, so the button shows 0s
                            // and stays disabled before the state moves on.
                            refreshFetchBtn();
                            // A tick that lands after finish() finds the mediator removed.
                            if (ChangeInfoByCodeVM.get() == null) return;
                            ChangeInfoByCodeVM.get().setTipsState(ChangeInfoByCodeVM.TipsState.WILL_CALL);
                            // Each automatic call adds one to the call retry count; from the -1
                            // set on a first fetch it becomes 0.
                            PlayerProxy.get().setCodeRetriedCountOfCall(PlayerProxy.get().getCodeRetriedCountOfCall() + 1);
                            MyFacade.get().sendAsyncNotification("FetchVCodeByCall");
                            refreshTips(true);
                            refreshFetchBtn();
                        } else {
                            refreshTips(false);
                            refreshFetchBtn();
                        }
                        // Decremented after the refresh, so each tick shows the value it started
                        // with.
                        timerCount--;
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * 刷新提示
     */
    private void refreshTips(boolean hasAnim) {
        // Does nothing once the mediator is gone. With animation the text changes through a 300 ms
        // alpha transition; the per-second ticks set it directly.
        if (ChangeInfoByCodeVM.get() != null) {
            if (hasAnim) {
                MyAnimatorSetHelper.alphaChangeText(_tipsView, Html.fromHtml(ChangeInfoByCodeVM.get().getTips(timerCount)), 300);
            } else {
                _tipsView.setText(Html.fromHtml(ChangeInfoByCodeVM.get().getTips(timerCount)));
            }
        }
    }

    /**
     * 刷新倒计时
     */
    private void refreshFetchBtn() {
        // Text and enabled state follow tipsState: NONE and ALREADY_CALL allow a new request,
        // CODE_SEND shows the seconds left, and WILL_CALL stays disabled and keeps whatever text
        // it had.
        if (ChangeInfoByCodeVM.get() == null) return;
        switch (ChangeInfoByCodeVM.get().getTipsState()) {
            case NONE:
                _fetchView.setText(getString(R.string.fetch_code));
                _fetchView.setEnabled(true);
                break;
            case ALREADY_CALL:
                _fetchView.setText(getString(R.string.re_get));
                _fetchView.setEnabled(true);
                break;
            case CODE_SEND:
                _fetchView.setText(timerCount + "s");
                _fetchView.setEnabled(false);
                break;
            case WILL_CALL:
                _fetchView.setEnabled(false);
                break;
        }
    }

    /**
     * 验证码输入正确
     */
    private void showCorrect() {
        _confirmView.setVisibility(View.INVISIBLE);
        _correct.setVisibility(View.VISIBLE);
        // The check mark starts at 4x, shrinks to 0.8x, overshoots to 1.6x and settles at 1x, each
        // step starting after the one before.
        _correct.setScaleX(4);
        _correct.setScaleY(4);
        new MyAnimatorSetHelper().setDuration(500).refresh().setTimeInterpolator(new DecelerateInterpolator())
                .playWith(ObjectAnimator.ofFloat(_correct, "scaleX", 0.8f), ObjectAnimator.ofFloat(_correct, "scaleY", 0.8f))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(_correct, "scaleX", 1.6f), ObjectAnimator.ofFloat(_correct, "scaleY", 1.6f))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(_correct, "scaleX", 1f), ObjectAnimator.ofFloat(_correct, "scaleY", 1f)).start();
    }

    /**
     * 验证码输入错误
     */
    private void showWrong() {
        // The yellow background marks a wrong code until refreshWrongCodeVIew clears it on the
        // next edit or focus.
        _inputLayout.setBackgroundColor(Color.parseColor("#fff698"));
        // Slides the confirm button out the same way an emptied input does, so it comes back only
        // when the user types again.
        checkAnimState();
        _confirmView.setTranslationX(0);
        _confirmView.setTag(true);
        _animatorSetHelper.setDuration(800).refresh().play(ObjectAnimator.ofFloat(_confirmView, "translationX", _confirmView.getWidth()))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        _confirmView.setVisibility(View.INVISIBLE);
                        _confirmView.setTag(false);
                    }
                }).start();
    }

    /**
     * 判断动画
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
     * 刷新错误验证码视图
     */
    private void refreshWrongCodeVIew() {
        // Acts only in the WRONG state and resets it to NONE, so the highlight is cleared once per
        // wrong answer.
        if (ChangeInfoByCodeVM.get().getCodeState() == ChangeInfoByCodeVM.CodeState.WRONG) {
            ChangeInfoByCodeVM.get().setCodeState(ChangeInfoByCodeVM.CodeState.NONE);
            _inputLayout.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * 结束
     */
    @Override
    public void finish() {
        // Removing the mediator here, not in onDestroy, makes later timer ticks and delayed work
        // see ChangeInfoByCodeVM.get() return null, and the next register starts with fresh NONE
        // states.
        super.finish();
        ChangeInfoByCodeVM.remove();
    }
}
