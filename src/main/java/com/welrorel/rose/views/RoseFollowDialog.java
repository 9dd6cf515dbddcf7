/*
 * Shows a bottom-anchored dialog where the user picks how many roses to spend on a follow, either
 * by typing an amount or tapping one of four presets (0, 99, 666, 999), and reports the choice
 * through OnCallback. The host sets coins and callback before showing it, since onActivityCreated
 * and the click handlers read them. Every change to the input text, typed or set by a preset,
 * passes through one TextWatcher that parses it into useRose and enables the confirm button only
 * for 0 or an affordable amount from 99 to 9999. onClickYes checks useRose again before calling
 * onYes and dismissing, and the bottom label toggles input focus, which swaps the keyboard for the
 * preset panel.
 */
package com.welrorel.rose.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.R;
import com.melnedor.DeviceHelper;
import com.melnedor.KeyboardHelper;

import java.util.Locale;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 跟进 情缘事件  dialog
 */
public class RoseFollowDialog extends DialogFragment implements DialogInterface.OnDismissListener {

    /**
     * Called from onClickYes and onClickBuy inside try blocks, so if it is never set, the call
     * throws there and is only logged.
     */
    private OnCallback callback;
    /** 当前我有的玫瑰数量 */
    private long coins;
    @ViewInject(R.id.rose_follow_own_number)
    private TextView tvOwnCoins;
    @ViewInject(R.id.rose_follow_input)
    private EditText inputEdit;
    @ViewInject(R.id.rose_follow_tip)
    private TextView tipText;
    @ViewInject(R.id.rose_follow_yes)
    private Button btnYes;
    /**
     * Last amount parsed from the input; it starts at 0, so pressing Yes without touching the
     * field sends 0, and it holds -1 after text that is not a positive number, which every check
     * then rejects as below 99.
     */
    private long useRose = 0L;
    /** 采用玫瑰包的UI  */
    @ViewInject(R.id.rose_follow_bottom_label)
    private TextView tvBottomLabel;
    @ViewInject(R.id.rose_follow_package_panel)
    private FrameLayout flPackage;
    /**
     * Each preset is a pair: the sel view carries the option icon as its top drawable, and the
     * matching coins view carries the label whose color marks the selection.
     */
    @ViewInject(R.id.rose_follow_sel_0)
    private TextView tvSel0;
    @ViewInject(R.id.rose_follow_sel_0_coins)
    private TextView tvSel0Coins;
    @ViewInject(R.id.rose_follow_sel_1)
    private TextView tvSel1;
    @ViewInject(R.id.rose_follow_sel_1_coins)
    private TextView tvSel1Coins;
    @ViewInject(R.id.rose_follow_sel_2)
    private TextView tvSel2;
    @ViewInject(R.id.rose_follow_sel_2_coins)
    private TextView tvSel2Coins;
    @ViewInject(R.id.rose_follow_sel_3)
    private TextView tvSel3;
    @ViewInject(R.id.rose_follow_sel_3_coins)
    private TextView tvSel3Coins;
    /** 被关注的人 */
    private HumanEntity humanEntity;

    public RoseFollowDialog() {
    }

    public void setHumanEntity(HumanEntity humanEntity) {
        this.humanEntity = humanEntity;
    }

    /**
     * Read once in onActivityCreated for the owned-count label and again on every validation, so
     * set it before the dialog is shown; a later change does not refresh the label.
     */
    public void setCoins(long coins) {
        this.coins = coins;
    }

    public void setCallback(OnCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No frame plus the full-screen style; the actual width and bottom gravity are applied to
        // the window in onActivityCreated.
        setStyle(DialogFragment.STYLE_NO_FRAME, com.welrorel.ui.R.style.My_Dialog_FullScreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rose_event_detail,container,false);
        // Fills every @ViewInject field and binds the @Event handlers, so it must run before
        // onActivityCreated touches any view field.
        x.view().inject(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog closes on back press and on a touch outside it, and reports dismissal to this
        // fragment.
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        getDialog().setOnDismissListener(this);

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is set to the full screen width in pixels and gravity to the bottom, so the panel
        // spans the bottom edge.
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.MyBubbleAnim);

        String roseFormat = getString(R.string.rose_event_call_buy_count);
        tvOwnCoins.setText(String.format(Locale.getDefault(),roseFormat,coins));

        //-- 玫瑰框获取/失去焦点动画切换
        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focused, the label offers going back to the packages; unfocused, it offers
                // typing a custom amount.
                tvBottomLabel.setText(hasFocus?R.string.rose_follow_rose_package:R.string.rose_follow_rose_input);
                if(hasFocus){
                    tvBottomLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rose_follow_packages,0,0,0);
                    // On gaining focus the package panel hides at once and the keyboard appears
                    // 400 ms later; on losing focus the keyboard hides at once and the panel
                    // reappears 400 ms later.
                    inputEdit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            KeyboardHelper.get(getContext()).show(inputEdit);
                        }
                    },400);
                    flPackage.setVisibility(View.GONE);
                }else {
                    tvBottomLabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_rose_follow_input,0,0,0);
                    KeyboardHelper.get(getContext()).hide(inputEdit);
                    flPackage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flPackage.setVisibility(View.VISIBLE);
                        }
                    },400);
                }
            }
        });

        //-- input 编辑监听
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                // Empty text counts as "0", so clearing the field is the zero choice, which
                // enables Yes and clears the tip.
                if(str.isEmpty())str="0";
                // Integer.parseInt throws NumberFormatException on text that is not a plain int,
                // such as a value past Integer.MAX_VALUE or a leading sign with no digits. Positive
                // digits past the int range count as over 9999 and are clamped below; any other
                // such text counts as below 99, the same as a negative amount.
                try {
                    useRose = Integer.parseInt(str);
                } catch (NumberFormatException e) {
                    useRose = str.matches("\\+?\\d+") ? Long.MAX_VALUE : -1L;
                }
                // Examples: "50" gives useRose 50, below 99, so Yes is disabled with the minimum
                // tip; "120" with coins 100 shows the not-enough tip; "120" with coins 500 enables
                // Yes and shows the simple tip in white.
                if(useRose == 0) {
                    btnYes.setEnabled(true);
                    tipText.setText("");
                }else {
                    LogUtil.d("显示当前输入的玫瑰数量:" + useRose);
                    if (useRose < 99) {
                        btnYes.setEnabled(false);
                        tipText.setText(R.string.rose_event_detail_min);
                        tipText.setTextColor(ContextCompat.getColor(getContext(), R.color.afs_counter_red));
                    } else if (useRose > 9999) {
                        btnYes.setEnabled(false);
                        // Replacing the text re-runs afterTextChanged with "9999", which sets
                        // useRose to 9999 and its own button and tip; when that returns, this
                        // outer run disables Yes and shows the maximum tip in red. Typing "12345"
                        // thus ends with the field at 9999, useRose 9999 and Yes disabled.
                        s.replace(0, s.length(), "9999");
                        tipText.setText(R.string.rose_event_detail_max);
                        tipText.setTextColor(ContextCompat.getColor(getContext(), R.color.afs_counter_red));
                    } else {
                        if (coins < useRose) {
                            String strTextStart = getContext().getString(R.string.rose_event_detail_not_enough_1);
                            String strTextEnd = getContext().getString(R.string.rose_event_detail_not_enough_2);
                            // The two spans color the message themselves; tipText keeps whatever
                            // text color it had before.
                            String sb = "<font color=\"#f24949\">" + strTextStart + "</font>" +
                                    "<font color=\"#296aa1\">" + strTextEnd + "</font>";
                            tipText.setText(Html.fromHtml(sb));
                            btnYes.setEnabled(false);
                        } else {
                            btnYes.setEnabled(true);
                            String strFormat = String.format(Locale.getDefault(),getString(R.string.rose_event_detail_simple_tip), useRose);
                            tipText.setText(strFormat);
                            tipText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.white));
                        }
                    }
                }
            }
        });

    }

    @Event(R.id.rose_follow_bottom_label)
    private void onClickRoseLabel(View v){
        // Only focus changes here; the focus listener swaps the label, keyboard and package panel.
        if(inputEdit.hasFocus()){
            inputEdit.clearFocus();
        }else{
            inputEdit.requestFocus();
        }
    }

    @Event(R.id.rose_follow_yes)
    private void onClickYes(View v){
        // Any exception in this handler, such as a callback that was never set, is logged and the
        // dialog stays open.
        try {
            // 用户自己选择输入0.
            if(useRose == 0){
                callback.onYes(useRose);
                dismiss();
            }else {
                // Affordability is checked before the range, so with coins 50 and useRose 20 the
                // not-enough tip shows rather than the minimum tip; -1 passes the coin check while
                // coins is not negative and gets the minimum tip.
                if (coins < useRose) {
                    String strTextStart = getContext().getString(R.string.rose_event_detail_not_enough_1);
                    String strTextEnd = getContext().getString(R.string.rose_event_detail_not_enough_2);
                    String sb = "<font color=\"#f24949\">" + strTextStart + "</font>" +
                            "<font color=\"#296aa1\">" + strTextEnd + "</font>";
                    tipText.setText(Html.fromHtml(sb));
                    btnYes.setEnabled(false);
                } else if (useRose < 99) {
                    tipText.setText(R.string.rose_event_detail_min);
                    tipText.setTextColor(ContextCompat.getColor(getContext(),R.color.afs_counter_red));
                } else if (useRose > 9999) {
                    tipText.setText(R.string.rose_event_detail_max);
                    tipText.setTextColor(ContextCompat.getColor(getContext(),R.color.afs_counter_red));
                } else {
                    tipText.setText("");
                    tipText.setTextColor(ContextCompat.getColor(getContext(),android.R.color.white));
                    // Only an amount from 99 to 9999 that coins covers reaches onYes here; the
                    // zero branch above is the one other path.
                    callback.onYes(useRose);
                    dismiss();
                }
            }
        } catch (Exception e) {
            LogUtil.e("Error",e);
        }
    }

    @Event(R.id.rose_follow_buy)
    private void onClickBuy(View v){
        try {
            // The dialog stays open after onBuy, so the host can refresh coins and the user can
            // confirm afterwards.
            callback.onBuy();
        } catch (Exception e) {
            Logger.e("e:"+e);
        }
    }

    @Event(R.id.rose_follow_sel_0)
    private void onClickOpt0(View v){
        String constant = "0";
        // setText runs the TextWatcher, which sets useRose to 0, clears the tip and enables Yes on
        // its own.
        inputEdit.setText(constant);
        btnYes.setEnabled(true);
        setSelected(tvSel0,tvSel0Coins,R.drawable.ic_rose_follow_0_selected);
        setNormal(tvSel1,tvSel1Coins,R.drawable.ic_rose_follow_99);
        setNormal(tvSel2,tvSel2Coins,R.drawable.ic_rose_follow_666);
        setNormal(tvSel3,tvSel3Coins,R.drawable.ic_rose_follow_999);
    }

    @Event(R.id.rose_follow_sel_1)
    private void onClickOpt1(View v){
        String constant = "99";
        // Through the TextWatcher, Yes is enabled only when coins is at least 99; otherwise the
        // not-enough tip shows.
        inputEdit.setText(constant);
        setSelected(tvSel1,tvSel1Coins,R.drawable.ic_rose_follow_99_selected);
        setNormal(tvSel0,tvSel0Coins,R.drawable.ic_rose_follow_0);
        setNormal(tvSel2,tvSel2Coins,R.drawable.ic_rose_follow_666);
        setNormal(tvSel3,tvSel3Coins,R.drawable.ic_rose_follow_999);
    }

    @Event(R.id.rose_follow_sel_2)
    private void onClickOpt2(View v){
        String constant = "666";
        // As with the other presets, whether 666 can be confirmed depends on coins, checked by the
        // TextWatcher.
        inputEdit.setText(constant);
        setSelected(tvSel2,tvSel2Coins,R.drawable.ic_rose_follow_666_selected);
        setNormal(tvSel0,tvSel0Coins,R.drawable.ic_rose_follow_0);
        setNormal(tvSel1,tvSel1Coins,R.drawable.ic_rose_follow_99);
        setNormal(tvSel3,tvSel3Coins,R.drawable.ic_rose_follow_999);
    }

    @Event(R.id.rose_follow_sel_3)
    private void onClickOpt3(View v){
        String constant = "999";
        // Each preset handler selects its own pair and resets the other three, so exactly one
        // preset is highlighted; typing in the field leaves the highlight as it was.
        inputEdit.setText(constant);
        setSelected(tvSel3,tvSel3Coins,R.drawable.ic_rose_follow_999_selected);
        setNormal(tvSel0,tvSel0Coins,R.drawable.ic_rose_follow_0);
        setNormal(tvSel1,tvSel1Coins,R.drawable.ic_rose_follow_99);
        setNormal(tvSel2,tvSel2Coins,R.drawable.ic_rose_follow_666);
    }

    /**
     * Marks the label with the accent color and swaps in the selected icon as the top drawable of
     * the option view.
     */
    private void setSelected(TextView topPartView, TextView bottomPartView, int resID) {
        bottomPartView.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorAccent));
        topPartView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, resID, 0, 0);
    }

    /**
     * Grays the label and puts back the unselected icon, given by the caller for each option.
     */
    private void setNormal(TextView topPartView, TextView bottomPartView, int resID) {
        bottomPartView.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorGray2));
        topPartView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, resID, 0, 0);
    }

    /**
     * onYes receives either 0 or an amount from 99 to 9999 that the owned coins cover, and is
     * followed by dismissal; onBuy is a request to buy more roses and leaves the dialog open.
     */
    public interface OnCallback{

        void onYes(long roseCount);
        void onBuy();

    }

}
