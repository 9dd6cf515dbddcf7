/*
 * Runs a WeChat Pay recharge in two phases that share this proxy's fields. rechargeByWeChat asks
 * the server for signed payment parameters for the chosen item, stores the item and the returned
 * transaction id, and hands a PayReq to the WeChat SDK. The payment result arrives elsewhere.
 * rechargeDone then confirms the purchase with the server using the stored item id and transaction
 * id, and updates the player's coin balance. It announces success through a UI notification, a
 * sticky EventBus event and a stats call, while each failure path shows a dialog and posts a
 * failure notification.
 */
package com.welrorel.giftshop.model;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.RechargeStateDialog;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.rose.events.RechargeSuccess;
import com.welrorel.thrift.RechargeItem;
import com.welrorel.thrift.RechargeType;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.GetWeixinPayInfoRequest;
import com.welrorel.thrift.requests.WeChatRechargeRequest;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.MyProgressDialog;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

public class WeChatPayManager extends Proxy {
    public static final String NAME = "WeChatPayManager";
    private MyProgressDialog progressDialog;
    private RechargeItem _rechargeItem;
    private String rechargingItemId;
    /**
     * Guards rechargeByWeChat against overlapping starts; it is cleared when either phase ends,
     * except when the confirmation is about to be retried, and rechargeDone does not set it again.
     */
    public boolean recharging = false;
    private RechargeStateDialog rechargeStateDialog;
    /**
     * Number of confirmation retries already used; rechargeDone resets it so each confirmation
     * gets one retry.
     */
    private int retryCount = 0;
    /**
     * Transaction id from the pay-info response, sent back in the confirmation request.
     */
    private String tid;
    /**
     * Remembered from rechargeByWeChat and passed to the state dialog when the confirmation
     * succeeds.
     */
    private boolean creatingEvent = false;

    public WeChatPayManager() {
        super(NAME, null);
    }

    public static void register() {
        MyFacade.get().registerProxy(new WeChatPayManager());
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    public static WeChatPayManager get() {
        if (!MyFacade.get().hasProxy(NAME)) {
            register();
        }
        return (WeChatPayManager) MyFacade.get().retrieveProxy(NAME);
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
     * 微信支付充值
     *
     * @param rechargeItem 充值项目
     */
    public void rechargeByWeChat(RechargeItem rechargeItem, boolean createEvent) {
        // A call made while a pay-info request is in progress is ignored, with no dialog or
        // notification.
        if (!recharging) {
            creatingEvent = createEvent;
            recharging = true;
            progressDialog = new MyProgressDialog(MyFacade.getContext());
            progressDialog.show();
            _rechargeItem = rechargeItem;
            rechargingItemId = rechargeItem.getItem_id();
            x.task().run(new GetWeixinPayInfoRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), rechargingItemId, new RequestBase.OnResultListener() {
                @Override
                public void onSuccess(HashMap<String, Object> results) {
                    // The progress dialog closes before parsing, so it is gone on every outcome of
                    // this callback.
                    dismissDialog();
                    String payInfo = (String) results.get("PAY_INFO");
                    tid = (String) results.get("TID");
                    try {
                        // PAY_INFO must be a JSON object holding appid, partnerid, prepayid,
                        // noncestr, timestamp, package and sign; any missing key throws
                        // JSONException and takes the network-failure path below.
                        JSONObject json = new JSONObject(payInfo);
                        // The WeChat API is created with the app id from the response, so the API
                        // and the request carry the same app id.
                        IWXAPI api = WXAPIFactory.createWXAPI(MyFacade.getContext(), json.getString("appid"), false);
                        PayReq req = new PayReq();
                        req.appId = json.getString("appid");
                        req.partnerId = json.getString("partnerid");
                        req.prepayId = json.getString("prepayid");
                        req.nonceStr = json.getString("noncestr");
                        req.timeStamp = json.getString("timestamp");
                        req.packageValue = json.getString("package");
                        req.sign = json.getString("sign");
                        // From here the WeChat app handles the payment; nothing in this class
                        // waits for its result, and rechargeDone must be called to continue.
                        api.sendReq(req);
                    } catch (JSONException e) {
                        LogUtil.e(e.getMessage(), e);
                        dismissDialog();
                        recharging = false;
                        ThreadHelper.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyDialog.showSimpleDialogBlueBtn(MyFacade.getContext(), CommonUtils.getString(R.string.rose_recharge_failure_network), CommonUtils.getString(R.string.okay), false);
                                    }
                                }
                        );
                        MyFacade.get().sendUINotification("UiRoseRechargeNetworkFailure");
                        // Returns so the run-WeChat notification is not sent after a parse
                        // failure.
                        return;
                    }
                    // The flag drops as soon as WeChat is launched, so a new recharge can start
                    // before rechargeDone confirms this one.
                    recharging = false;
                    MyFacade.get().sendUINotification("UiRoseRechargeRunWeChat");
                }

                @Override
                public void onFailure(ReturnCode code) {
                    dismissDialog();
                    recharging = false;
                    ThreadHelper.run(new Runnable() {
                                @Override
                                public void run() {
                                    MyDialog.showSimpleDialogBlueBtn(MyFacade.getContext(), CommonUtils.getString(R.string.rose_recharge_failure_network), CommonUtils.getString(R.string.okay), false);
                                }
                            }
                    );
                    MyFacade.get().sendUINotification("UiRoseRechargeNetworkFailure");
                }
            }));
        }

    }

    /**
     * Must follow a successful rechargeByWeChat, since the confirmation reads the tid and item id
     * stored there.
     */
    public void rechargeDone() {
        rechargeStateDialog = new RechargeStateDialog(MyFacade.getContext());
        rechargeStateDialog.show();
        retryCount = 0;
        sendRechargeCompleteRequest();
    }

    private void sendRechargeCompleteRequest() {
        x.task().run(new WeChatRechargeRequest(PlayerProxy.get().getUID(), PlayerProxy.get().getToken(), RechargeType.WEIXIN_PAY, rechargingItemId, tid, new RequestBase.OnResultListener() {
            @Override
            public void onSuccess(HashMap<String, Object> results) {
                // The server's BALANCE, which must be a Long, replaces the locally held coin
                // count.
                PlayerProxy.get().setCoinsNumber((long) results.get("BALANCE"));

                if (rechargeStateDialog != null) {
                    rechargeStateDialog.rechargeSuccess(creatingEvent);
                }
                recharging = false;
                MyFacade.get().sendUINotification("UiRoseRechargeSuccessX");
                // Posted sticky so subscribers that register after this moment still receive the
                // latest RechargeSuccess.
                EventBus.getDefault().postSticky(new RechargeSuccess());
                // Uses the coins of the item stored by rechargeByWeChat, not anything from the
                // confirmation response.
                StatUtils.recharge(_rechargeItem.coins, RechargeType.WEIXIN_PAY.getValue());

            }

            @Override
            public void onFailure(ReturnCode code) {
                // Only ReturnCode.Error is retried, once and with no delay: the first Error raises
                // retryCount from 0 to 1 and resends, and a second Error closes the state dialog
                // and reports a connection failure. Any other code ends at once with the
                // unknown-result dialog.
                if (code.equals(ReturnCode.Error)) {
                    if (retryCount == 0) {
                        retryCount++;
                        sendRechargeCompleteRequest();
                    } else {
                        if (rechargeStateDialog != null) {
                            rechargeStateDialog.dismiss();
                        }
                        ThreadHelper.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        MyDialog.showSimpleDialogBlueBtn(MyFacade.getContext(), CommonUtils.getString(R.string.connection_failure),
                                                CommonUtils.getString(R.string.common_confirm), false);
                                    }
                                }
                        );
                        recharging = false;
                        MyFacade.get().sendUINotification("UiRoseRechargeNetworkFailure");

                    }
                } else {
                    if (rechargeStateDialog != null) {
                        rechargeStateDialog.dismiss();
                    }
                    recharging = false;
                    ThreadHelper.run(new Runnable() {
                                @Override
                                public void run() {
                                    MyDialog.showSimpleDialogBlueBtn(MyFacade.getContext(), CommonUtils.getString(R.string.rose_recharge_un_know),
                                            CommonUtils.getString(R.string.okay), false);
                                }
                            }
                    );
                    // A separate notification lets listeners tell an unknown result apart from a
                    // network failure.
                    MyFacade.get().sendUINotification("UiRoseRechargeUnKnow");
                }
            }
        }));
    }

    /**
     * Closes only the progress dialog of the pay-info phase; the recharge state dialog is
     * dismissed in the confirmation callbacks.
     */
    public void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
