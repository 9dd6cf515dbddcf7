/*
 * Runs the screen where a user without a password sets one. A text watcher slides the done button
 * in when the field gets text and out when it empties; the view's tag marks that the slide-out is
 * still running. Tapping done checks the password locally. If it passes, the password goes to
 * SetPWVM.uploadPassword, which calls back notifyWillSetPassword and then either
 * notifySetPasswordSuccess or notifySetPasswordFail. On success a check mark animates and the
 * screen closes itself after 1500 ms.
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
import com.umeng.analytics.MobclickAgent;
import com.melnedor.ThreadHelper;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 设置密码页面
 */
public class SetPWActivity extends AppCompatActivity {
    @ViewInject(R.id.set_pwd_frame)
    private RelativeLayout _setPWFrame;
    @ViewInject(R.id.set_pwd_tips)
    private TextView _tips;
    //输入密码处
    @ViewInject(R.id.set_pwd_edit)
    private EditText _passwordView;
    //完成
    @ViewInject(R.id.set_pwd_done)
    private TextView _done;
    @ViewInject(R.id.set_pwd_progress)
    private View _progress;
    //成功标识
    @ViewInject(R.id.set_pwd_correct)
    private View _correct;
    //弹出气泡
    private HelpBubble _bubble;
    /**
     * Created lazily by checkAnimState and shared by both slide animations, so a new slide always
     * stops the previous one first.
     */
    private MyAnimatorSetHelper _animatorSetHelper;

    /**
     * 监听器
     */
    private TextWatcher _watcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any hint bubble from an earlier failed check is hidden as soon as the text changes.
            if (_bubble != null) {
                _bubble.hide();
            }
            if(_passwordView.getText().length() > 0){
                //有文字输入时字号变大
                _passwordView.setTextSize(16);
            }else {
                //没有文字输入时字号变小
                _passwordView.setTextSize(14);
            }
            //字数大于0
            if (_passwordView.getText().length() > 0) {
                //完成按钮需要移入
                if ( (_done.getVisibility() == View.VISIBLE && _done.getTag() != null && (boolean) _done.getTag()) //正在执行移出的动画
                        ||
                      _done.getVisibility() != View.VISIBLE) { //视图为不可见
                    // Any running slide is stopped before the new start position is set.
                    checkAnimState();
                    _done.setVisibility(View.VISIBLE);
                    // Starts one full width to the right of its resting spot and bounces back to
                    // offset 0 over 800 ms.
                    _done.setTranslationX(_done.getWidth());
                    _animatorSetHelper.setDuration(800).refresh()
                            .setTimeInterpolator(new BounceInterpolator())
                            .play(ObjectAnimator.ofFloat(_done,"translationX",0)).start();
                }
            } else { //字数不大于0
                //可见性改变
                if (_done.getVisibility() == View.VISIBLE && (_done.getTag() == null || !(boolean) _done.getTag())) {
                    checkAnimState();
                    _done.setTranslationX(0);
                    // The tag is set true before the animation starts; the end listener sets it
                    // back to false and makes the button INVISIBLE.
                    _done.setTag(true); //正在执行移出的动画
                    _animatorSetHelper.setDuration(800).refresh()
                            .play(ObjectAnimator.ofFloat(_done,"translationX",_done.getWidth()))
                            .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                                @Override
                                public void onAnimationEnd() {
                                    _done.setVisibility(View.INVISIBLE);
                                    _done.setTag(false); //消失
                                }
                            }).start();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pw);
        x.view().inject(this);
        // The VM must be registered before any tap on done, since onTapDone reaches it through
        // SetPWVM.get().
        SetPWVM.register(this);
        MyFacade.setContext(this);
        _passwordView.addTextChangedListener(_watcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        SetPWVM.register(this);
        MyFacade.get().sendNotification(
                "PlayerCheckAccount"
        );
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Removing the VM after finishing means any later SetPWVM.get() finds nothing until a
        // register call runs again.
        SetPWVM.remove();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //发送密码
    @Event(R.id.set_pwd_done)
    private void onTapDone(View view) {
        String temp = _passwordView.getText().toString();
        // Checked in two steps. For example, 'abc12' has 5 characters and shows password_check_1,
        // and 'abcdefgh' has 8 but no digit and shows password_check_2. 'abcd1234' passes and is
        // uploaded. Each bubble is anchored to the frame with 2000 passed as its time.
        if (temp.length() < 8) {
            _bubble = new HelpBubble(this, getString(R.string.password_check_1), false);
            _bubble.showByAnchor(_setPWFrame, 2000);
        } else {
            boolean canFinish = false;
            //先假设不符合要求
            boolean hasDigit = false;
            //先假设不符合要求
            boolean hasLetter = false;
            // Character.isDigit and isLetter use Unicode rules, so non-ASCII letters and digits
            // count too; other characters are allowed but count toward neither flag.
            for (int i = 0; i < temp.length(); i++) {
                //当前位是数字
                if (Character.isDigit(temp.charAt(i))) {
                    hasDigit = true;
                }
                //当前为是字母
                if (Character.isLetter(temp.charAt(i))) {
                    hasLetter = true;
                }
            }
            //检测规则，是否有数字，是否有字母
            if (hasDigit && hasLetter) {
                //符合要求
                canFinish = true;
            }
            if (canFinish) {
                SetPWVM.get().uploadPassword(_passwordView.getText().toString());
            } else {
                _bubble = new HelpBubble(this, getString(R.string.password_check_2), false);
                _bubble.showByAnchor(_setPWFrame, 2000);
            }
        }
    }

    //返回上一页面
    @Event(R.id.set_pwd_cancel)
    private void onTapCancel(View view) {
        finish();
    }

    /**
     * 设置密码时进度状态
     */
    public void notifyWillSetPassword() {
        // Shown before the request starts; success later makes it transparent, while failure
        // removes it.
        _progress.setVisibility(View.VISIBLE);
    }

    /**
     * 设置密码进度，成功
     */
    public void notifySetPasswordSuccess() {
        _progress.setAlpha(0);
        _tips.setVisibility(View.VISIBLE);
        showCorrect();
        // finish runs after 1500 ms and also removes SetPWVM, so the check mark is seen before the
        // screen closes.
        ThreadHelper.runDelay(1500, new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    /**
     * 设置密码，失败
     */
    public void notifySetPasswordFail() {
        // The done button is left as it was, so the user can edit and retry after closing the
        // dialog.
        _progress.setVisibility(View.GONE);
        MyDialog.showSimpleDialogBlueBtn(
                this,
                getString(R.string.common_operation_fail),
                getString(R.string.common_confirm),
                true);
    }

    private void showCorrect() {
        _done.setVisibility(View.INVISIBLE);
        _correct.setVisibility(View.VISIBLE);
        // The mark starts at four times its size, shrinks to 0.8, grows to 1.6 and settles at 1,
        // each step started after the previous one.
        _correct.setScaleX(4);
        _correct.setScaleY(4);
        MyAnimatorSetHelper helper = new MyAnimatorSetHelper();
        helper.setDuration(500).refresh()
                .setTimeInterpolator(new DecelerateInterpolator())
                .playWith(ObjectAnimator.ofFloat(_correct,"scaleX",0.8f),
                          ObjectAnimator.ofFloat(_correct,"scaleY",0.8f))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(_correct,"scaleX",1.6f),
                                      ObjectAnimator.ofFloat(_correct,"scaleY",1.6f))
                .playWithAfterTheLast(ObjectAnimator.ofFloat(_correct,"scaleX",1f),
                                      ObjectAnimator.ofFloat(_correct,"scaleY",1f))
                .start();
    }

    /**
     * Ends any running slide so two animations never move _done at once.
     */
    private void checkAnimState() {
        if (_animatorSetHelper == null) {
            _animatorSetHelper = new MyAnimatorSetHelper();
        }
        if (_animatorSetHelper.isRunning()) {
            _animatorSetHelper.end();
        }
    }
}
