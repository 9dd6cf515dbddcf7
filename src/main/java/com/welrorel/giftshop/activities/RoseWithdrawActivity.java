/*
 * Lets the user withdraw received roses to an account. The account and real-name fields are
 * prefilled from PlayerProxy. A watcher on the rose field clamps the typed amount and shows its
 * money value. refreshWithdrawalState, called after every edit and every state change, decides
 * whether the button looks enabled. A tap re-checks those rules, saves the account details and
 * calls RoseManager.withdraw. The result arrives through RoseWithdrawVM as withdrawSuccess or
 * withdrawFailure, which close the progress dialog and reload the counts. The mediator is
 * registered in onCreate and onResume and removed in finish.
 */
package com.welrorel.giftshop.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.KeyboardHelper;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RoseWithdrawActivity extends AppCompatActivity {

    @ViewInject(R.id.rose_withdrawal_name)
    private EditText inputName;

    @ViewInject(R.id.rose_withdrawal_account)
    private EditText inputAccount;

    @ViewInject(R.id.rose_withdrawal_input)
    private EditText inputRose;

    @ViewInject(R.id.rose_withdrawal_input_clear)
    private View inputClear;

    @ViewInject(R.id.rose_withdrawal_name_clear)
    private View inputNameClear;

    @ViewInject(R.id.rose_withdrawal_account_clear)
    private View inputAccountClear;

    @ViewInject(R.id.rose_withdrawal_count)
    private TextView myRoseCount;

    @ViewInject(R.id.rose_withdrawal_button)
    private View withdrawalButton;

    @ViewInject(R.id.rose_withdrawal_button_title)
    private TextView withdrawalButtonTitle;

    @ViewInject(R.id.rose_withdrawal_button_count)
    private TextView withdrawalButtonCount;

    @ViewInject(R.id.rose_withdrawal_sum)
    private TextView roseMoney;

    /**
     * Created on each accepted tap; withdrawSuccess and withdrawFailure check it for null because
     * they may run before any withdrawal has been started.
     */
    private MyProgressDialog myProgressDialog;

    // Set while the rose input is being clamped, so the watcher ignores its own edits
    private boolean changingRose = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rose_activity_withdrawal);
        x.view().inject(this);
        MyFacade.setContext(this);
        RoseWithdrawVM.register(this);

        // Values saved by onTapWithdrawalButton come back here, so the next visit starts with the
        // last used account and name.
        inputAccount.setText(PlayerProxy.get().getWithdrawAccount());
        inputName.setText(PlayerProxy.get().getWithdrawRealName());

        roseMoney.setText(String.format(getString(R.string.rose_withdraw_money_unit), 0.0f));
        inputRose.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // The clear button appears only while the field has focus and holds text; losing
                // focus hides both the button and the keyboard.
                if(b) {
                    inputClear.setVisibility(inputRose.getText().length()>0?View.VISIBLE:View.INVISIBLE);
                }
                else {
                    inputClear.setVisibility(View.INVISIBLE);
                    KeyboardHelper.get(RoseWithdrawActivity.this).hide(inputRose);
                }
            }
        });
        inputRose.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(!changingRose) {
                    inputClear.setVisibility(inputRose.getText().length()>0?View.VISIBLE:View.INVISIBLE);
                    if(inputRose.getText().length() > 0) {
                        float roseCount = Float.valueOf(inputRose.getText().toString());

                        changingRose = true;

                        // First branch: the user has enough roses but typed more than the 19999
                        // per-withdrawal cap. Example: with 30000 received, typing 25000 becomes
                        // 19999, shown as 19999 × 0.05 = 999.95.
                        if(roseCount > 19999.0f && roseCount <= PlayerProxy.get().getReceiveRosesNumber()) {
                            roseCount = 19999.0f;
                            inputRose.setText(String.valueOf(19999));
                        }
                        else if(roseCount > PlayerProxy.get().getReceiveRosesNumber()) {
                            roseCount = PlayerProxy.get().getReceiveRosesNumber();
                            inputRose.setText(String.valueOf(PlayerProxy.get().getReceiveRosesNumber()));
                            inputRose.setSelection(inputRose.getText().length());
                        }

                        changingRose = false;

                        // Each rose is worth 0.05 in money
                        roseMoney.setText(String.format(getString(R.string.rose_withdraw_money_unit), roseCount * 0.05f));

                        // Yellow marks a positive amount; zero, such as typing "0", keeps the hint
                        // colour.
                        if(roseCount > 0) {
                            roseMoney.setTextColor(CommonUtils.getColor(R.color.afs_yellow));
                        }
                        else {
                            roseMoney.setTextColor(CommonUtils.getColor(R.color.afs_gray_hint_font));
                        }
                    }
                    else {
                        roseMoney.setTextColor(CommonUtils.getColor(R.color.afs_gray_hint_font));
                        roseMoney.setText(String.format(getString(R.string.rose_withdraw_money_unit), 0.0f));
                    }
                    // Runs once per user edit after any clamping is done, so the button state is
                    // based on the clamped text.
                    refreshWithdrawalState();
                }
            }
        });

        inputAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    inputAccountClear.setVisibility(inputAccount.getText().length()>0?View.VISIBLE:View.INVISIBLE);
                }
                else {
                    inputAccountClear.setVisibility(View.INVISIBLE);
                    KeyboardHelper.get(RoseWithdrawActivity.this).hide(inputAccount);
                }
            }
        });
        inputAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                inputAccountClear.setVisibility(inputAccount.getText().length()>0?View.VISIBLE:View.INVISIBLE);
                refreshWithdrawalState();
            }
        });

        inputName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    inputNameClear.setVisibility(inputName.getText().length()>0?View.VISIBLE:View.INVISIBLE);
                }
                else {
                    inputNameClear.setVisibility(View.INVISIBLE);
                    KeyboardHelper.get(RoseWithdrawActivity.this).hide(inputName);
                }
            }
        });
        inputName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                inputNameClear.setVisibility(inputName.getText().length()>0?View.VISIBLE:View.INVISIBLE);
                refreshWithdrawalState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Changes only the button's look and returns the result; the button itself stays clickable, so
     * onTapWithdrawalButton calls this again to decide whether to submit. Example: name and
     * account filled, 150 roses typed → below 199, so the button is disabled and false is
     * returned. An empty rose field counts as 0, which always fails the 199 minimum.
     */
    private boolean refreshWithdrawalState() {
        boolean ok = false;
        int roseCount = 0;
        if(inputRose.getText().length() > 0) {
            roseCount = Integer.valueOf(inputRose.getText().toString());
        }
        if(inputName.getText().length() > 0 && inputAccount.getText().length() > 0 &&
                roseCount >= 199 && roseCount <= 19999 && roseCount <= PlayerProxy.get().getReceiveRosesNumber() &&
                RoseManager.get().getRemainingWithdrawTimes() > 0) {
            withdrawalButton.setBackgroundResource(R.drawable.rose_buy_button);
            withdrawalButtonTitle.setTextColor(Color.parseColor("#505050"));
            ok = true;
        }
        else {
            withdrawalButton.setBackgroundResource(R.drawable.rose_buy_button_disable);
            withdrawalButtonTitle.setTextColor(CommonUtils.getColor(R.color.colorGray2));
        }
        return ok;
    }

    @Event(R.id.rose_withdrawal_button)
    private void onTapWithdrawalButton(View view) {
        // The same rules that style the button also gate the request, so a tap while the button
        // looks disabled does nothing.
        if(refreshWithdrawalState()) {
            myProgressDialog = new MyProgressDialog(this);
            myProgressDialog.show();

            int roseCount = 0;
            if(inputRose.getText().length() > 0) {
                roseCount = Integer.valueOf(inputRose.getText().toString());
            }
            PlayerProxy.get().setWithdrawAccount(inputAccount.getText().toString());
            PlayerProxy.get().setWithdrawRealName(inputName.getText().toString());
            // The result is not returned here; it arrives later as withdrawSuccess or
            // withdrawFailure.
            RoseManager.get().withdraw(roseCount, inputAccount.getText().toString(), inputName.getText().toString());
        }
    }

    /**
     * Refreshes the button state, the remaining-withdrawal count and the rose balance together
     * from PlayerProxy and RoseManager.
     */
    public void refreshView() {
        refreshWithdrawalState();
        withdrawalButtonCount.setText(String.format(getString(R.string.rose_withdraw_count), RoseManager.get().getRemainingWithdrawTimes()));
        myRoseCount.setText(String.valueOf(PlayerProxy.get().getReceiveRosesNumber()));
    }

    @Event(R.id.rose_withdrawal_button_back)
    private void onTapBack(View v) {
        finish();
    }

    @Event(R.id.rose_withdrawal_input_clear)
    private void onTapInputClear(View v) {
        inputRose.setText("");
    }

    @Event(R.id.rose_withdrawal_account_clear)
    private void onTapAccountClear(View v) {
        inputAccount.setText("");
    }

    @Event(R.id.rose_withdrawal_name_clear)
    private void onTapNameClear(View v) {
        inputName.setText("");
    }

    @Event(R.id.rose_withdraw_button_history)
    private void onTapHistory(View v) {
        startActivity(new Intent(this, RoseWithdrawRecordsActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Counts are reloaded on every resume because the balance and remaining withdrawals can
        // change while the activity is in the background.
        MyFacade.get().sendNotification("PlayerCheckAccount");
        myRoseCount.setText(String.valueOf(PlayerProxy.get().getReceiveRosesNumber()));
        withdrawalButtonCount.setText(String.format(getString(R.string.rose_withdraw_count), RoseManager.get().getRemainingWithdrawTimes()));
        refreshWithdrawalState();
        com.umeng.analytics.MobclickAgent.onResume(this);
        // Registered again because finish removes the mediator; if it still exists, register only
        // points it at this activity.
        RoseWithdrawVM.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Removing the mediator here stops withdrawal results from reaching a closing activity.
        RoseWithdrawVM.remove();
    }

    public void withdrawSuccess() {
        if(myProgressDialog != null) {
            myProgressDialog.progressDone(CommonUtils.getString(R.string.rose_withdraw_success), 2000);
        }
        // Clearing the rose field fires its watcher, which resets the money text to 0 and styles
        // the button as disabled.
        inputRose.setText("");
        myRoseCount.setText(String.valueOf(PlayerProxy.get().getReceiveRosesNumber()));
        withdrawalButtonCount.setText(String.format(getString(R.string.rose_withdraw_count), RoseManager.get().getRemainingWithdrawTimes()));
        refreshWithdrawalState();
    }

    public void withdrawFailure() {
        if(myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
        // MyFacade.getContext() is the context last set with setContext, which onCreate sets to
        // this activity.
        MyDialog.showSimpleDialogBlueBtn(MyFacade.getContext(), CommonUtils.getString(R.string.rose_withdraw_failure), CommonUtils.getString(R.string.okay));
        myRoseCount.setText(String.valueOf(PlayerProxy.get().getReceiveRosesNumber()));
        withdrawalButtonCount.setText(String.format(getString(R.string.rose_withdraw_count), RoseManager.get().getRemainingWithdrawTimes()));
        refreshWithdrawalState();
    }

    /**
     * Updates only the balance label; the button state is left as it is.
     */
    public void refreshRoseCount() {
        myRoseCount.setText(String.valueOf(PlayerProxy.get().getReceiveRosesNumber()));
    }
}
