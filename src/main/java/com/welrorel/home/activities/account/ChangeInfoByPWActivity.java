/*
 * Asks for the current password before the user may change the password or the phone number.
 * onTapDone checks the text locally and only then hands it to the ChangeInfoByPWVM mediator. The
 * mediator reports back through notifyWillCheckPassword and then notifyPasswordCorrect,
 * notifyPasswordWrong or notifyNetworkError. On success the screen opens ChangePasswordActivity or
 * ChangePhoneActivity, chosen by MyAccountVM's info type, and closes itself. The mediator is
 * registered in onCreate and onResume and removed in finish, and a text watcher slides the done
 * button in or out as the field fills or empties.
 */
package com.welrorel.home.activities.account;

import android.animation.ObjectAnimator;
import android.content.Intent;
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
import com.welrorel.ui.BubbleTextView;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.ThreadHelper;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class ChangeInfoByPWActivity extends AppCompatActivity {
    @ViewInject(R.id.change_pw_by_pw_edit) private EditText _passwordView;
    @ViewInject(R.id.change_pw_by_pw_done) private TextView _done;
    @ViewInject(R.id.change_pw_by_pw_progress) private View _progress;
    @ViewInject(R.id.change_pw_by_pw_correct) private View _correct;
    @ViewInject(R.id.change_pw_by_pw_title) private TextView _title;
    @ViewInject(R.id.change_pw_by_pw_title_tips) private TextView _titleTips;
    @ViewInject(R.id.change_pw_by_pw_label) private View _label;
    @ViewInject(R.id.change_pw_by_pw_label_lock) private View _lock;
    @ViewInject(R.id.change_pw_by_code) private TextView _changeByCode;

    /**
     * The one tip bubble currently on screen; every path that shows a new tip dismisses a showing
     * one first, so tips never stack.
     */
    private BubbleTextView _bubble;
    /**
     * Created lazily by checkAnimState and reused for every slide of the done button.
     */
    private MyAnimatorSetHelper _animatorSetHelper;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pw_by_pw);
        x.view().inject(this);
        // register does nothing when a mediator with that name already exists; the mediator keeps
        // this activity as the target of its callbacks.
        ChangeInfoByPWVM.register(this);
        MyFacade.setContext(this);
        _passwordView.addTextChangedListener(_watcher);

        // Wraps the link's existing layout text in an underline tag, so the text itself comes from
        // the layout.
        _changeByCode.setText(Html.fromHtml("<u>" + _changeByCode.getText().toString() + "</u>"));

        // In PHONE mode the title and tips are swapped and the lock icon replaces the label; every
        // other info type keeps the layout defaults.
        if(MyAccountVM.get().getInfoType() == MyAccountVM.InfoType.PHONE){
            _title.setText(R.string.setting_change_phone_title);
            _titleTips.setText(R.string.setting_change_phone_title_tips);
            _lock.setVisibility(View.VISIBLE);
            _label.setVisibility(View.GONE);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // Registering again restores the mediator if it was removed while this screen was in the
        // background; when one is present the call is skipped.
        ChangeInfoByPWVM.register(this);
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
        // The mediator is removed here, after super.finish(), so every exit path that calls finish
        // also drops it, including the navigation in onTapChange and notifyPasswordCorrect.
        ChangeInfoByPWVM.remove();
    }

    @Event(R.id.change_pw_by_pw_cancel)
    private void onTapCancel(View v) {
        finish();
    }

    @Event(R.id.change_pw_by_code)
    private void onTapChange(View v) {
        startActivity(new Intent(this, ChangeInfoByCodeActivity.class));
        finish();
    }

    @Event(R.id.change_pw_by_pw_done)
    private void onTapDone(View v) {
        String pwd = _passwordView.getText().toString();
        // Texts under 8 characters are rejected with no request: the tip is shown for 2000 ms and
        // the field is cleared.
        if (pwd.length() < 8) {
            if (_bubble != null && _bubble.isShowing()) {
                _bubble.dismiss();
            }
            _bubble = new BubbleTextView(this, getString(R.string.password_check_3));
            _bubble.showAtAnchor(_passwordView, 2000);
            _passwordView.setText("");
        } else {
            // A password passes only if it holds at least one digit and one letter. For example,
            // "abcdefgh" has no digit and gets password_check_4, while "abcd1234" is sent.
            // Character.isDigit and isLetter also accept non-ASCII digits and letters.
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
                // The text is read from the field again; it equals pwd because nothing has changed
                // it since.
                ChangeInfoByPWVM.get().checkPassword(_passwordView.getText().toString());
            } else {
                if (_bubble != null && _bubble.isShowing()) {
                    _bubble.dismiss();
                }
                _bubble = new BubbleTextView(this, getString(R.string.password_check_4));
                _bubble.showAtAnchor(_passwordView, 2000);
                _passwordView.setText("");
            }
        }
    }

    /**
     * Called by the mediator just before its background request starts.
     */
    public void notifyWillCheckPassword() {
        _progress.setVisibility(View.VISIBLE);
    }

    public void notifyPasswordCorrect() {
        // Alpha 0 hides the spinner while leaving its visibility as it is.
        _progress.setAlpha(0);
        showCorrect();
        // The navigation runs 1000 ms later through ThreadHelper.runDelay, after the check mark
        // animation has started.
        ThreadHelper.runDelay(1000, new Runnable() {
            @Override public void run() {
                // Only PASSWORD and PHONE lead anywhere; any other info type leaves this screen
                // open.
                switch (MyAccountVM.get().getInfoType()) {
                    case PASSWORD:
                        Intent intent = new Intent(ChangeInfoByPWActivity.this, ChangePasswordActivity.class);
                        // The next screen gets the verified password so it can reject a new
                        // password equal to it.
                        intent.putExtra(ChangePasswordActivity.EXTRA_OLD_PASSWORD, _passwordView.getText().toString());
                        startActivity(intent);
                        finish();
                        break;
                    case PHONE:
                        startActivity(new Intent(ChangeInfoByPWActivity.this, ChangePhoneActivity.class));
                        finish();
                        break;
                }
            }
        });
    }

    /**
     * Called when the request's auth listener reports a failure. It shows the same tip as the
     * length check, hides the spinner and clears the field.
     */
    public void notifyPasswordWrong() {
        if (_bubble != null && _bubble.isShowing()) {
            _bubble.dismiss();
        }
        _bubble = new BubbleTextView(this, getString(R.string.password_check_3));
        _bubble.showAtAnchor(_passwordView, 2000);
        _progress.setVisibility(View.GONE);
        _passwordView.setText("");
    }

    /**
     * Called for any failure code from the request other than an auth failure.
     */
    public void notifyNetworkError() {
        _progress.setVisibility(View.GONE);
        MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.common_operation_fail), getString(R.string.common_confirm), true);
    }

    /**
     * The check mark starts at 4x scale and steps through 0.8, then 1.6, then 1. Each
     * playWithAfterTheLast step starts after the one before, with X and Y animated together.
     */
    private void showCorrect() {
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
                        ObjectAnimator.ofFloat(_correct, "scaleY", 0.8f))
                .playWithAfterTheLast(
                        ObjectAnimator.ofFloat(_correct, "scaleX", 1.6f),
                        ObjectAnimator.ofFloat(_correct, "scaleY", 1.6f)
                )
                .playWithAfterTheLast(
                        ObjectAnimator.ofFloat(_correct, "scaleX", 1),
                        ObjectAnimator.ofFloat(_correct, "scaleY", 1))
                .start();
    }

    /**
     * Ends a running slide, so the next slide starts from a settled state instead of two
     * animations fighting over translationX.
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
     * The tag on _done is true while a slide-out is running and false once it ends, so a slide-in
     * can interrupt a slide-out that is still running.
     */
    private TextWatcher _watcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override public void afterTextChanged(Editable s) {
            if (_bubble != null) {
                _bubble.dismiss();
            }

            // Non-empty text is shown at 16 and the empty field at 14, so the size flips on the
            // first and the last character.
            if (_passwordView.getText().length() > 0) {
                _passwordView.setTextSize(16);
            } else {
                _passwordView.setTextSize(14);
            }

            if (_passwordView.getText().length() > 0) {
                // Slide in when the button is hidden or is still sliding out; a button that is
                // already fully in is left alone.
                if (_done.getVisibility() != View.VISIBLE ||
                        (_done.getTag() != null && (boolean) _done.getTag())) {
                    checkAnimState();
                    _done.setVisibility(View.VISIBLE);
                    // Starting one button-width to the right, the button bounces back to
                    // translationX 0.
                    _done.setTranslationX(_done.getWidth());
                    _animatorSetHelper
                            .setDuration(800)
                            .refresh()
                            .setTimeInterpolator(new BounceInterpolator())
                            .play(ObjectAnimator.ofFloat(_done, "translationX", 0))
                            .start();
                }
            } else {
                // Slide out only when the button is visible and not already sliding out, so
                // repeated empty edits do not restart it.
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
                                    // Only when the slide-out finishes is the button hidden and
                                    // the flag cleared.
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
