/*
 * Runs an Alipay recharge as two server round trips around the Alipay SDK: rechargeByAlipay asks
 * the server for pay info for the chosen item, hands it to PayTask.pay, and posts the SDK's result
 * string to mHandler. mHandler parses it with PayResult and, on the success status, calls
 * recharge9000 to report the payment to the server, which returns the new coin balance. The fields
 * recharging, rechargingItemId, _rechargeItem, alipayResult and retryCount hold the state of the
 * single recharge in flight and are shared by all these callbacks. Outcomes go out as facade UI
 * notifications, dialogs and a sticky RechargeSuccess event.
 */
package com.welrorel.giftshop.model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.PayResult;
import com.welrorel.giftshop.RechargeStateDialog;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.rose.events.RechargeSuccess;
import com.welrorel.thrift.RechargeItem;
import com.welrorel.thrift.RechargeType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.AliPayRechargeRequest;
import com.welrorel.thrift.requests.GetAlipayPayInfoRequest;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.x;

/**
 * 支付宝充值相关
 */
public class AliPayManager extends Proxy {
    public final static String NAME = "AliPayManager";
    /**
     * Message.what tag that routes the PayTask result to the handler's only case.
     */
    private static final int SDK_PAY_FLAG = 1;
    private RechargeStateDialog rechargeStateDialog;
    private MyProgressDialog progressDialog;
    /**
     * Result text from the last PayResult; recharge9000 sends it unchanged to the server.
     */
    private String alipayResult;
    /**
     * Counts server retries of recharge9000; reset to 0 on each success status, so every payment
     * gets exactly one retry after an Error.
     */
    private int retryCount = 0;
    /**
     * Lock against overlapping recharges: set in rechargeByAlipay and cleared on every terminal
     * outcome, and while it is true further rechargeByAlipay calls do nothing.
     */
    private boolean recharging = false;
    /**
     * Captured when a recharge starts and read again after the SDK returns, so they must stay
     * unchanged until recharging is cleared.
     */
    private String rechargingItemId;
    private RechargeItem _rechargeItem;
    /**
     * Passed to RechargeStateDialog.rechargeSuccess once the server confirms the payment.
     */
    private boolean creatingEvent = false;

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // PayResult splits the raw SDK string; its status picks the branch below and
                    // its result text is kept for the server report.
                    PayResult payResult = new PayResult((String) msg.obj);
                    alipayResult = payResult.getResult();
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // The state dialog is shown before the server is contacted; recharge9000's
                        // callbacks later update or dismiss it.
                        rechargeStateDialog = new RechargeStateDialog(MyFacade.getContext());
                        rechargeStateDialog.show();
                        retryCount = 0;
                        recharge9000();
                    } else {
                        // 判断resultStatus 为非“9000”则代表可能支付失败
                        // “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
                        if (TextUtils.equals(resultStatus, "8000")
                                || TextUtils.equals(resultStatus, "6004")) {
                            MyFacade.get().sendUINotification("UiRoseRechargeUnKnow");
                            MyDialog.showSimpleDialogBlueBtn(
                                    MyFacade.getContext(),
                                    CommonUtils.getString(R.string.rose_recharge_un_know),
                                    CommonUtils.getString(R.string.okay));
                            recharging = false;
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            // 用户中途取消支付操作
                            MyFacade.get().sendUINotification("UiRoseRechargeUserCancel");
                            recharging = false;
                        } else {
                            // 其他值判断为支付失败
                            MyFacade.get().sendUINotification("UiRoseRechargeFailure");
                            RechargeStateDialog.showFailureDialog(MyFacade.getContext());
                            recharging = false;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    public static void register() {
        MyFacade.get().registerProxy(new AliPayManager());
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    /**
     * Registers the proxy on first use, so callers never see it missing; after remove, the next
     * get builds a fresh instance with all recharge state reset.
     */
    public static AliPayManager get() {
        if (!MyFacade.get().hasProxy(NAME)) {
            register();
        }

        return (AliPayManager) MyFacade.get().retrieveProxy(NAME);
    }

    public AliPayManager() {
        super(NAME, null);
    }

    @Override
    public void onRegister() {
        super.onRegister();
    }

    @Override
    public void onRemove() {
        super.onRemove();
    }

    /**
     * Reports the paid result to the server with uid, token, item id and SDK result text. A
     * ReturnCode.Error failure is retried once by calling itself with retryCount raised to 1; a
     * second Error, or any other failure code, ends the recharge. Example: Error then Error sends
     * two requests and shows the connection failure dialog; Error then success sends two requests
     * and completes normally.
     */
    private void recharge9000() {
        x.task().run(
                new AliPayRechargeRequest(
                        PlayerProxy.get().getUID(),
                        PlayerProxy.get().getToken(),
                        RechargeType.ALIPAY, rechargingItemId,
                        alipayResult, new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        // The server's balance replaces the local coin count; the cast requires
                        // BALANCE to be a Long.
                        PlayerProxy.get().setCoinsNumber((Long) results.get("BALANCE"));
                        if (rechargeStateDialog != null) {
                            rechargeStateDialog.rechargeSuccess(creatingEvent);
                        }
                        recharging = false;
                        MyFacade.get().sendUINotification("UiRoseRechargeSuccessX");
                        // Posted sticky, so a subscriber that registers after this still receives
                        // the latest RechargeSuccess.
                        EventBus.getDefault().postSticky(new RechargeSuccess());
                        // Stats
                        StatUtils.recharge(_rechargeItem.coins, RechargeType.ALIPAY.getValue());
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        if (code.equals(ReturnCode.Error)) {
                            if (retryCount == 0) {
                                retryCount++;
                                recharge9000();
                            } else {
                                if (rechargeStateDialog != null)
                                    rechargeStateDialog.dismiss();
                                // 网络连接失败
                                ThreadHelper.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyDialog.showSimpleDialogBlueBtn(
                                                MyFacade.getContext(),
                                                CommonUtils
                                                        .getString(
                                                                R.string.connection_failure),
                                                CommonUtils.getString(R.string.common_confirm),
                                                false);
                                    }
                                });
                                // The lock is cleared only after the final attempt, so a pending
                                // retry keeps new recharges blocked.
                                recharging = false;
                                MyFacade.get().sendUINotification("UiRoseRechargeNetworkFailure");
                            }
                        } else {
                            if (rechargeStateDialog != null)
                                rechargeStateDialog.dismiss();
                            recharging = false;
                            ThreadHelper.run(new Runnable() {
                                @Override
                                public void run() {
                                    MyDialog.showSimpleDialogBlueBtn(
                                            MyFacade.getContext(),
                                            CommonUtils
                                                    .getString(
                                                            R.string.rose_recharge_un_know),
                                            CommonUtils.getString(R.string.okay), false);
                                }
                            });
                            MyFacade.get().sendUINotification("UiRoseRechargeUnKnow");
                        }
                    }
                }));
    }

    /**
     * Starts a recharge only when none is in flight; a call while recharging is silently dropped.
     * The progress dialog covers only the pay-info request and is dismissed on either result.
     */
    public void rechargeByAlipay(RechargeItem rechargeItem, boolean createEvent) {
        if (!recharging) {
            this.creatingEvent = createEvent;
            recharging = true;
            progressDialog = new MyProgressDialog(MyFacade.getContext());
            progressDialog.show();
            _rechargeItem = rechargeItem;
            rechargingItemId = rechargeItem.getItem_id();
            x.task().run(
                    new GetAlipayPayInfoRequest(
                            PlayerProxy.get().getUID(),
                            PlayerProxy.get().getToken(),
                            rechargingItemId,
                            new RequestBase.OnResultListener() {
                                @Override
                                public void onSuccess(HashMap<String, Object> results) {
                                    dismissDialog();
                                    // Listeners are told the SDK is about to open before pay is
                                    // called.
                                    MyFacade.get().sendUINotification("UiRoseRechargeRunAlipay");
                                    String payInfo = (String) results.get("PAY_INFO");
                                    // MyFacade.getContext() must be an Activity here, otherwise
                                    // the cast throws ClassCastException.
                                    PayTask alipay = new PayTask((Activity) MyFacade.getContext());
                                    // The returned string is wrapped in a message so the status is
                                    // handled by mHandler rather than in this callback.
                                    String result = alipay.pay(payInfo, true);
                                    Message msg = new Message();
                                    msg.what = SDK_PAY_FLAG;
                                    msg.obj = result;
                                    mHandler.sendMessage(msg);
                                }

                                @Override
                                public void onFailure(ReturnCode code) {
                                    dismissDialog();
                                    // A failed pay-info request releases the lock so the user can
                                    // try again; the SDK is never opened.
                                    recharging = false;
                                    ThreadHelper.run(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyDialog.showSimpleDialogBlueBtn(
                                                    MyFacade.getContext(),
                                                    CommonUtils
                                                            .getString(
                                                                    R.string.rose_recharge_failure_network),
                                                    CommonUtils.getString(R.string.okay),
                                                    false);
                                        }
                                    });
                                    MyFacade.get().sendUINotification("UiRoseRechargeNetworkFailure");
                                }
                            }));
        }
    }

    /**
     * progressDialog is created only in rechargeByAlipay, so it can still be null here.
     */
    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
