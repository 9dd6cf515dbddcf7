/*
 * Screen for choosing a new password; it receives the verified old password in EXTRA_OLD_PASSWORD.
 * onTapDone checks the text locally for at least 8 characters, at least one digit and one letter,
 * and a difference from the old password, then passes it to ChangePasswordVM.uploadPassword. The
 * public notify methods show the pending, successful or failed state, and success closes the
 * screen after 1000 ms. ChangePasswordVM is registered in onCreate and onResume and removed in
 * finish. The done button slides in and out with the text, exactly as on the old-password screen.
 */
package com.welrorel.home.activities.account;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.ui.BubbleTextView;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.ThreadHelper;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ChangePasswordActivity extends AppCompatActivity {
    /**
     * Intent extra key under which the caller passes the old password as a String.
     */
    public static final String EXTRA_OLD_PASSWORD = "EXTRA_OLD_PASSWORD";

    @ViewInject(R.id.new_pw_edit) private EditText _passwordView;
    @ViewInject(R.id.new_pw_done) private TextView _done;
    @ViewInject(R.id.new_pw_progress) private View _progress;
    @ViewInject(R.id.new_pw_correct) private View _correct;
    @ViewInject(R.id.new_pw_tips) private TextView _tips;
    /**
     * Frame around the field, used as the anchor for every tip bubble on this screen.
     */
    @ViewInject(R.id.new_pw_frame) private RelativeLayout _passwordFrame;

    private BubbleTextView _bubble;
    private MyAnimatorSetHelper _animatorSetHelper;

    /**
     * null when the intent has no such extra; the same-password check then lets any valid password
     * through.
     */
    private String _oldPassword;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);

        x.view().inject(this);
        // Read before the mediator is registered, so it is set before any tap can use it.
        _oldPassword = getIntent().getStringExtra(EXTRA_OLD_PASSWORD);
        ChangePasswordVM.register(this);
        MyFacade.setContext(this);

        _passwordView.addTextChangedListener(_watcher);
    }

    @Override protected void onResume() {
        super.onResume();
        ChangePasswordVM.register(this);
        //友盟页面统计
        MobclickAgent.onResume(this);
        //检测账号状态
        MyFacade.get().sendNotification("PlayerCheckAccount");
    }

    @Override protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
    }

    @Override public void finish() {
        super.finish();
        ChangePasswordVM.remove();
    }

    @Event(value = R.id.new_pw_done)
    private void onTapDone(View v){
        String pwd = _passwordView.getText().toString();
        // Unlike the old-password screen, a rejected text stays in the field here, so the user can
        // edit it.
        if (pwd.length() < 8) {
            if (_bubble != null && _bubble.isShowing()) {
                _bubble.dismiss();
            }
            _bubble = new BubbleTextView(this, getString(R.string.password_check_1));
            _bubble.showAtAnchor(_passwordFrame, 2000);
        } else {
            boolean hasDigit = false;
            boolean hasLetter = false;
            for (int i = 0; i < pwd.length(); i++) {
                if (Character.isDigit(pwd.charAt(i))) {
                    hasDigit = true;
                }
                if (Character.isLetter(pwd.charAt(i))) {
                    hasLetter = true;
                }
            }
            if (hasDigit && hasLetter) {
                // The upload goes ahead when the old password is null, empty or different. For
                // example, old "abcd1234" and new "abcd1234" are equal and get password_check_5,
                // while a new "abcd12345" is uploaded.
                if (_oldPassword == null || _oldPassword.isEmpty() || !_oldPassword.equals(pwd)) {
                    ChangePasswordVM.get().uploadPassword(_passwordView.getText().toString());
                } else {
                    if (_bubble != null && _bubble.isShowing()) _bubble.dismiss();
                    _bubble = new BubbleTextView(this, getString(R.string.password_check_5));
                    _bubble.showAtAnchor(_passwordFrame, 2000);
                }

            } else {
                if (_bubble != null && _bubble.isShowing()) {
                    _bubble.dismiss();
                }
                _bubble = new BubbleTextView(this, getString(R.string.password_check_2));
                _bubble.showAtAnchor(_passwordFrame, 2000);
            }
        }
    }

    @Event(value = R.id.new_pw_cancel)
    private void onTapCancel(View v){
        finish();
    }

    public void notifyWillSetPassword(){
        _progress.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner is hidden through alpha, the tips appear, and the check mark plays before finish
     * runs 1000 ms later.
     */
    public void notifySetPasswordSuccess(){
        _progress.setAlpha(0);
        _tips.setVisibility(View.VISIBLE);
        showCorrect();
        ThreadHelper.runDelay(1000, new Runnable() {
            @Override public void run() {
                finish();
            }
        });
    }

    /**
     * Hides the spinner and shows a dismissable failure dialog, leaving the text so the user can
     * try again.
     */
    public void notifySetPasswordFail(){
        _progress.setVisibility(View.GONE);
        MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.common_operation_fail), getString(R.string.common_confirm), true);
    }

    /**
     * Same scale sequence as on the old-password screen: from 4x to 0.8, then 1.6, then 1, each
     * step after the last.
     */
    private void showCorrect(){
        _done.setVisibility(View.INVISIBLE);
        _correct.setVisibility(View.VISIBLE);
        _correct.setScaleX(4);
        _correct.setScaleY(4);
        new MyAnimatorSetHelper()
                .setDuration(500)
                .refresh()
                .setTimeInterpolator(new DecelerateInterpolator())
                .playWith(
                        ObjectAnimator.ofFloat(_correct, "scaleX", 0.8f),
                        ObjectAnimator.ofFloat(_correct, "scaleY", 0.8f)
                )
                .playWithAfterTheLast(
                        ObjectAnimator.ofFloat(_correct, "scaleX", 1.6f),
                        ObjectAnimator.ofFloat(_correct, "scaleY", 1.6f)
                )
                .playWithAfterTheLast(
                        ObjectAnimator.ofFloat(_correct, "scaleX", 1),
                        ObjectAnimator.ofFloat(_correct, "scaleY", 1)
                ).start();
    }

    /**
     * Ends a running slide so the next one starts from a settled translationX.
     */
    private void checkAnimState(){
        if (_animatorSetHelper == null) {
            _animatorSetHelper = new MyAnimatorSetHelper();
        }
        if (_animatorSetHelper.isRunning()) {
            _animatorSetHelper.end();
        }
    }

    private TextWatcher _watcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable s) {
            if (_bubble != null) {
                _bubble.dismiss();
            }

            if (_passwordView.getText().length() > 0) {
                _passwordView.setTextSize(16);
            } else {
                _passwordView.setTextSize(14);
            }

            // Slide in when the button is hidden or is still sliding out, as flagged by the tag.
            if (_passwordView.getText().length() > 0) {
                if (_done.getVisibility() != View.VISIBLE ||
                        (_done.getTag() != null && (boolean) _done.getTag())) {
                    checkAnimState();
                    _done.setVisibility(View.VISIBLE);
                    _done.setTranslationX(_done.getWidth());
                    _animatorSetHelper
                            .setDuration(800)
                            .refresh()
                            .setTimeInterpolator(new BounceInterpolator())
                            .play(ObjectAnimator.ofFloat(_done, "translationX", 0))
                            .start();
                }
            } else {
                // Slide out only a visible button that is not already sliding out; the tag is set
                // to true until the animation's end hides the button and sets it back to false.
                if (_done.getVisibility() == View.VISIBLE &&
                        (_done.getTag() == null || !(boolean) _done.getTag())) {
                    checkAnimState();
                    _done.setTranslationX(0);
                    _done.setTag(true);
                    _animatorSetHelper
                            .setDuration(800)
                            .refresh()
                            .play(ObjectAnimator.ofFloat(_done, "translationX", _done.getWidth()))
                            .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                                @Override public void onAnimationEnd() {
                                    _done.setVisibility(View.INVISIBLE);
                                    _done.setTag(false);
                                }
                            })
                            .start();
                }
            }
        }
    };
}
