/*
 * Acts as the PureMVC mediator for the code-check screen: it listens for the UI notifications that
 * report SMS, voice-call and check results and forwards each to a method on the bound activity. It
 * also holds the two screen states, tipsState for the request flow and codeState for the check
 * result, and builds the HTML tip text from them. One instance is kept under NAME; register
 * rebinds it to a new activity instead of replacing it, so the states persist until remove().
 */
package com.welrorel.home.activities.account;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;

/**
 * 使用验证码方式修改信息
 */
public class ChangeInfoByCodeVM extends Mediator {
    public static final String NAME = "ChangePWByCodeVM";
    public static final String COLOR_START_HTML = "<font color='#FFC400'><b>";
    /**
     * Rebound by register whenever an activity registers, so notifications reach the latest
     * instance.
     */
    public ChangeInfoByCodeActivity _activity;

    public ChangeInfoByCodeVM(ChangeInfoByCodeActivity activity) {
        super(NAME, null);
        _activity = activity;
    }

    public static void register(ChangeInfoByCodeActivity activity) {
        // Keeps the existing instance and its states when one is registered; otherwise registers a
        // fresh one whose states start as NONE.
        if (MyFacade.get().hasMediator(NAME)) {
            get()._activity = activity;
        } else {
            MyFacade.get().registerMediator(new ChangeInfoByCodeVM(activity));
        }
    }

    public static void remove() {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * Casts whatever the facade holds under NAME; callers check for null because remove() may
     * already have run.
     */
    public static ChangeInfoByCodeVM get() {
        return (ChangeInfoByCodeVM) MyFacade.get().retrieveMediator(NAME);
    }


    @Override
    public void handleNotification(INotification notification) {
        // Both fail names lead to the same failure handler. Names are matched exactly, so the Ui
        // and UI prefixes must match the senders letter for letter.
        switch (notification.getName()) {
            case "UiFetchVCodeBySMSOkay":
                String v_code = (String) notification.getBody();
                _activity.notifyFetchVCodeOkay(v_code);
                break;
            case "UIFetchVCodeBySMSFail":
                _activity.notifyFetchVCodeFail();
                break;
            case "UiPhoneInputShowProgress":
                _activity.showProgress();
                break;
            case "UiFetchVCodeByCallOkay":
                _activity.notifyFetchVCodeByCallOkay((String) notification.getBody());
                break;
            case "UIFetchVCodeByCallFail":
                _activity.notifyFetchVCodeFail();
                break;
            case "UiPhoneCodeCorrect":
                _activity.notifyCheckVCodeCorrect();
                break;
            case "UiPhoneCodeWrong":
                _activity.notifyCheckVCodeWrong();
                break;
        }
    }

    @Override
    public String[] listNotificationInterests() {
        // Must name every case handled above; the facade delivers only listed names to
        // handleNotification.
        return new String[]{
                "UiFetchVCodeBySMSOkay",
                "UIFetchVCodeBySMSFail",
                "UiPhoneInputShowProgress",
                "UiFetchVCodeByCallOkay",
                "UIFetchVCodeByCallFail",
                "UiPhoneCodeCorrect",
                "UiPhoneCodeWrong"
        };
    }

    @Override
    public void onRegister() {
        LogUtil.w("注册");
    }

    @Override
    public void onRemove() {
        LogUtil.w("注销");
    }

    private TipsState tipsState = TipsState.NONE;

    public TipsState getTipsState() {
        return tipsState;
    }

    enum TipsState {
        NONE,
        CODE_SEND,
        WILL_CALL,
        ALREADY_CALL
    }

    private CodeState codeState = CodeState.NONE;

    public void setTipsState(TipsState tipsState) {
        this.tipsState = tipsState;
    }

    /**
     * codeState takes priority, so a CORRECT or WRONG result replaces any countdown text.
     * Otherwise tipsState picks the string resource, and NONE yields an empty string.
     */
    public String getTips(int time) {
        String tips = "";
        switch (codeState) {
            case CORRECT:
                tips = _activity.getString(R.string.code_correct);
                break;
            case WRONG:
                tips = _activity.getString(R.string.code_wrong);
                break;
            default:
                switch (tipsState) {
                    case CODE_SEND:
                        // Newlines become <br> because the text is later parsed as HTML, where
                        // plain line breaks would be lost. The three format arguments, in order,
                        // are the literal 4, the formatted phone number and the seconds left, each
                        // wrapped in the bold colored font tag.
                        String originalTips = _activity.getResources().getString(R.string.login_tips_fetch_code).replaceAll("\n", "<br>");
                        String colorStart = "<font color='#FFC400'><b>";
                        String colorEnd = "</b></font>";
                        String htmlTips = String.format(originalTips, colorStart + "4" + colorEnd, colorStart + PlayerProxy.get().getFormatPhoneNumber() + colorEnd, colorStart + time + colorEnd);
                        tips = "<html>" + htmlTips + "</html>";
                        break;
                    case WILL_CALL:
                        originalTips = _activity.getResources().getString(R.string.login_tips_will_call);
                        colorStart = "<font color='#FFC400'><b>";
                        colorEnd = "</b></font>";
                        // The call tips take a single format argument, the colored phone number.
                        htmlTips = String.format(originalTips, colorStart + PlayerProxy.get().getFormatPhoneNumber() + colorEnd);
                        tips = "<html>" + htmlTips + "</html>";
                        break;
                    case ALREADY_CALL:
                        originalTips = _activity.getResources().getString(R.string.login_tips_already_called);
                        colorStart = "<font color='#FFC400'><b>";
                        colorEnd = "</b></font>";
                        htmlTips = String.format(originalTips, colorStart + PlayerProxy.get().getFormatPhoneNumber() + colorEnd);
                        tips = "<html>" + htmlTips + "</html>";
                        break;
                }
                break;
        }
        return tips;
    }

    enum CodeState {
        NONE,
        CORRECT,
        WRONG
    }

    public CodeState getCodeState() {
        return codeState;
    }

    public void setCodeState(CodeState codeState) {
        this.codeState = codeState;
    }
}
