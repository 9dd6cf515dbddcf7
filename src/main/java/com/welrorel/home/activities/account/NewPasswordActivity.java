/*
 * Collects a new password, checks it locally and hands it to NewPasswordVM for upload. The VM
 * reports back through notifyWillSetPassword, notifySetPasswordSuccess and notifySetPasswordFail.
 * onCreate and onResume register the mediator with the facade, and onDestroy removes it. A text
 * watcher slides the done button in when the field gets text and out when it is emptied. The tag
 * on _done acts as a "sliding out" flag, so a keystroke during the exit animation brings the
 * button back.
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
import com.welrorel.ui.HelpBubble;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyDialog;
import com.melnedor.ThreadHelper;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * File：NewPasswordActivity.java
 * Descripton：设置新密码
 */
public class NewPasswordActivity extends AppCompatActivity {
    /**
     * Intent key for the current password. When it is present and non-empty, submitting the same
     * value is refused with password_check_5.
     */
    public static final String EXTRA_OLD_PASSWORD = "EXTRA_OLD_PASSWORD";
    private String _oldPassword;

    @ViewInject(R.id.new_pw_frame)
    private RelativeLayout _passwordFrame;
    @ViewInject(R.id.new_pw_edit)
    private EditText _passwordView;
    @ViewInject(R.id.new_pw_done)
    private TextView _done;
    @ViewInject(R.id.new_pw_tips)
    private TextView _tips;
    @ViewInject(R.id.new_pw_progress)
    private View _progress;
    @ViewInject(R.id.new_pw_correct)
    private View _correct;

    /**
     * The single bubble currently shown. Each validation failure hides the previous one
     * immediately before creating a new one, so bubbles never stack.
     */
    private HelpBubble _bubble;
    /**
     * Created lazily in checkAnimState and shared by the slide-in and slide-out animations of the
     * done button, so either one can end the other.
     */
    private MyAnimatorSetHelper _animatorSetHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        // Must run after setContentView, so the @ViewInject fields resolve against this layout and
        // the @Event handlers get bound; until then those fields are null.
        x.view().inject(this);

        _oldPassword = getIntent().getStringExtra(EXTRA_OLD_PASSWORD);

        // register does nothing when a mediator with that name already exists, so calling it again
        // in onResume only re-creates one after it was removed.
        NewPasswordVM.register(this);
        MyFacade.setContext(this);

        _passwordView.addTextChangedListener(_watcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        NewPasswordVM.register(this);
        // NewPasswordVM lists no notification interests, so this notification goes to other parts
        // of the facade, not to the VM.
        MyFacade.get().sendNotification("PlayerCheckAccount");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with register. A later activity instance then gets a fresh mediator bound to
        // itself instead of this destroyed one.
        NewPasswordVM.remove();
    }

    @Event(R.id.new_pw_done)
    private void onTapDone(View view) {
        String passwordStr = _passwordView.getText().toString();
        // Checks run in order: length, then composition, then difference from the old password.
        // For example "abc123" has 6 characters and stops here with password_check_1.
        if (passwordStr.length() < 8) {
            if (_bubble != null && _bubble.isShowing()) {
                _bubble.hideImmediately();
            }
            _bubble = new HelpBubble(this, getString(R.string.password_check_1), false);
            _bubble.showByAnchor(_passwordFrame, 2000L);
        } else {
            boolean hasDigit = false;
            boolean hasLetter = false;
            // Character.isDigit and isLetter accept Unicode digits and letters, not only ASCII.
            // For example "abcdefgh" sets only hasLetter and gets password_check_2.
            for (int i = 0; i < passwordStr.length(); i++) {
                if (Character.isDigit(passwordStr.charAt(i))) {
                    hasDigit = true;
                }
                if (Character.isLetter(passwordStr.charAt(i))) {
                    hasLetter = true;
                }
            }
            if (!(hasDigit && hasLetter)) {
                if (_bubble != null && _bubble.isShowing()) {
                    _bubble.hideImmediately();
                }
                _bubble = new HelpBubble(this, getString(R.string.password_check_2), false);
                _bubble.showByAnchor(_passwordFrame, 2000L);
            } else {
                // A null or empty old password skips the comparison, so any password passing the
                // first two checks is uploaded.
                if (_oldPassword == null || _oldPassword.isEmpty() || !_oldPassword.equals(passwordStr)) {
                    NewPasswordVM.get().uploadPassword(_passwordView.getText().toString());
                } else {
                    if (_bubble != null && _bubble.isShowing()) {
                        _bubble.hideImmediately();
                    }
                    _bubble = new HelpBubble(this, getString(R.string.password_check_5), false);
                    _bubble.showByAnchor(_passwordFrame, 2000L);
                }
            }
        }
    }

    @Event(R.id.register_cancel)
    private void onTapCancel(View v) {
        finish();
    }

    public void notifyWillSetPassword() {
        // Called by the VM before its request thread starts.
        _progress.setVisibility(View.VISIBLE);
    }

    public void notifySetPasswordSuccess() {
        // The spinner is hidden by alpha here; its visibility is left at VISIBLE.
        _progress.setAlpha(0);
        _tips.setVisibility(View.VISIBLE);

        showCorrect();

        // Closing after 1500 ms leaves time for the check mark animation and the tips text to be
        // seen.
        ThreadHelper.runDelay(1500, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    public void notifySetPasswordFail() {
        // The done button stays visible, so the user can retry after dismissing the dialog.
        _progress.setVisibility(View.GONE);

        MyDialog.showSimpleDialogBlueBtn(this,
                getString(R.string.common_operation_fail),
                getString(R.string.common_confirm),
                true);
    }

    private void showCorrect() {
        // Replaces the done button with the check mark, which starts at 4x scale and settles
        // through 0.8x and 1.6x to 1.0x.
        _done.setVisibility(View.INVISIBLE);
        _correct.setVisibility(View.VISIBLE);
        _correct.setScaleX(4.0f);
        _correct.setScaleY(4.0f);
        new MyAnimatorSetHelper().setDuration(500).refresh().setTimeInterpolator(new DecelerateInterpolator())
                .playWith(ObjectAnimator.ofFloat(_correct, "scaleX", 0.8f),
                        ObjectAnimator.ofFloat(_correct, "scaleY", 0.8f))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(_correct, "scaleX", 1.6f),
                        ObjectAnimator.ofFloat(_correct, "scaleY", 1.6f))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(_correct, "scaleX", 1.0f),
                        ObjectAnimator.ofFloat(_correct, "scaleY", 1.0f))
                .start();
    }

    private TextWatcher _watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit dismisses the current validation bubble.
            if (_bubble != null) {
                _bubble.hide();
            }

            if (_passwordView.getText().length() > 0) {
                _passwordView.setTextSize(16f);
            } else {
                _passwordView.setTextSize(14f);
            }

            if (_passwordView.getText().length() > 0) {
                // Slides in when the button is hidden, or when the tag is true, meaning a
                // slide-out is still running and must be reversed.
                if ((_done.getVisibility() != View.VISIBLE)
                        || (_done.getTag() != null && (Boolean) _done.getTag())) {
                    checkAnimState();
                    _done.setVisibility(View.VISIBLE);
                    // Starts one button-width to the right and bounces back to its resting
                    // position at translation 0.
                    _done.setTranslationX(_done.getWidth());
                    _animatorSetHelper.setDuration(800).refresh().setTimeInterpolator(new BounceInterpolator())
                            .play(ObjectAnimator.ofFloat(_done, "translationX", 0)).start();
                }
            } else {
                if ((_done.getVisibility() == View.VISIBLE)
                        && (_done.getTag() == null || !(Boolean) _done.getTag())) {
                    checkAnimState();
                    _done.setTranslationX(0);
                    // Marks the slide-out as in progress; the branch above reads this to decide
                    // whether to reverse it.
                    _done.setTag(true);
                    _animatorSetHelper.setDuration(800).refresh()
                            .play(ObjectAnimator.ofFloat(_done, "translationX", _done.getWidth()))
                            .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                                @Override
                                public void onAnimationEnd() {
                                    // Hides the button only after it has moved off by its width,
                                    // then clears the in-progress flag.
                                    _done.setVisibility(View.INVISIBLE);
                                    _done.setTag(false);
                                }
                            })
                            .start();
                }
            }
        }
    };

    private void checkAnimState() {
        // Ends any running animation before the shared helper is reconfigured, so two translations
        // never drive _done at once.
        if (_animatorSetHelper == null) {
            _animatorSetHelper = new MyAnimatorSetHelper();
        }
        if (_animatorSetHelper.isRunning()) {
            _animatorSetHelper.end();
        }
    }
}
