/*
 * Keeps the player's rose data in one facade proxy: balance and credit (written into PlayerProxy),
 * paged recharge and withdraw histories, the list of recharge items and the count of withdrawals
 * left today. Each fetch runs a request through the xUtils task runner and reports back by
 * updating fields and sending a named UI notification, some of which RoseWithdrawVM forwards to
 * its activity. Histories page by checkpoint: a first fetch passes -1 and replaces the list, later
 * fetches pass the stored checkpoint and append, and a checkpoint of 0 or less means no more
 * pages. Recharges hand off to AliPayManager, or to WeChatPayManager when the WeChat app is
 * installed.
 */
package com.welrorel.giftshop.model;

import android.view.View;

import com.welrorel.branch.Branch;
import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.RechargeChooseMethodDialog;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.RechargeItem;
import com.welrorel.thrift.RechargeRecord;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.WithdrawRecord;
import com.welrorel.thrift.requests.GetBalanceRequest;
import com.welrorel.thrift.requests.GetRechargeItemsRequest;
import com.welrorel.thrift.requests.GetRechargeRecordsRequest;
import com.welrorel.thrift.requests.GetWithdrawRecordsRequest;
import com.welrorel.thrift.requests.RemainingWithdrawTodayRequest;
import com.welrorel.thrift.requests.WithdrawRequest;
import com.welrorel.ui.MyDialog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.melnedor.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 玫瑰余额、充值、提现记录管理
 */
public class RoseManager extends Proxy {
    public final static String NAME = "MyRoseManager";
    /**
     * Blocks overlapping balance requests; it is cleared before each retry so the retry itself is
     * let through.
     */
    private boolean fetchingRose = false;
    private ArrayList<RechargeRecord> rechargeRecords = new ArrayList<RechargeRecord>();
    /**
     * Recharge paging checkpoint: -1 before any fetch, then the CHECK_POINT the server last
     * returned; only values above 0 count as another page.
     */
    private long rechargeRecordCP = -1;
    private ArrayList<WithdrawRecord> withdrawRecords = new ArrayList<WithdrawRecord>();
    /**
     * Same checkpoint rule as rechargeRecordCP, applied to withdraw records.
     */
    private long withdrawRecordCP = -1;
    /**
     * Seeded from Branch on register and replaced by fetchRechargeItemsFromServer;
     * getRechargeItems returns this same list object, so callers see later replacements in place.
     */
    private ArrayList<RechargeItem> rechargeItems = new ArrayList<RechargeItem>();
    private boolean fetchingItems = false;
    /**
     * Withdrawals left today as last reported by the server; it starts at 0, so withdraw refuses
     * until this has been fetched at least once.
     */
    private int remainingWithdrawTimes = 0;

    public static void register() {
        MyFacade.get().registerProxy(new RoseManager());
    }

    public static void remove() {
        MyFacade.get().removeProxy(NAME);
    }

    public static RoseManager get() {
        if (!MyFacade.get().hasProxy(NAME)) {
            register();
        }

        return (RoseManager) MyFacade.get().retrieveProxy(NAME);
    }

    public RoseManager() {
        super(NAME, null);
    }

    @Override
    public void onRegister() {
        super.onRegister();
        // A freshly constructed proxy has an empty list, so registration always seeds it from
        // Branch.
        if (rechargeItems.size() == 0) {
            initRechargeItems();
        }
    }

    @Override
    public void onRemove() {

        super.onRemove();
    }

    /**
     * Loads COINS and credit into PlayerProxy, then sends UiRoseCountRefresh. On failure it clears
     * the flag, calls ThreadHelper.sleep(2000) and calls itself again, repeating until a request
     * succeeds; an exception thrown while submitting is only logged.
     */
    public void fetchMyRoseFromServer() {
        try {
            if (!fetchingRose) {
                fetchingRose = true;
                x.task().run(
                        new GetBalanceRequest(
                                PlayerProxy.get().getUID(), PlayerProxy
                                .get().getToken(),
                                new RequestBase.OnResultListener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> results) {
                                        // Both casts require these entries to be Long values.
                                        PlayerProxy.get().setCoinsNumber((Long) results.get("COINS"));
                                        PlayerProxy.get().setReceiveCredit((Long) results.get("credit"));
                                        fetchingRose = false;
                                        MyFacade.get().sendUINotification("UiRoseCountRefresh");
                                    }

                                    @Override
                                    public void onFailure(ReturnCode code) {
                                        fetchingRose = false;
                                        ThreadHelper.sleep(2000);
                                        fetchMyRoseFromServer();
                                    }
                                }
                        )
                );
            }
        } catch (Exception e) {
            LogUtil.e(e.toString(), e);
        }
    }

    /**
     * Returns to the never-fetched state, so hasMoreRechargeRecords is false until the next fetch.
     */
    public void clearRechargeRecords() {
        rechargeRecords.clear();
        rechargeRecordCP = -1;
    }

    public boolean hasMoreRechargeRecords() {
        return rechargeRecordCP > 0;
    }

    public ArrayList<RechargeRecord> getRechargeRecords() {
        return rechargeRecords;
    }

    /**
     * Fetches the first page with checkpoint -1 and replaces the list, so a refresh discards any
     * pages loaded before; on failure the list is left as it was.
     */
    public void fetchRechargeRecordsFromServer() {
        try {
            x.task().run(
                    new GetRechargeRecordsRequest(
                            PlayerProxy.get().getUID(), PlayerProxy
                            .get().getToken(), -1,
                            new RequestBase.OnResultListener() {
                                @Override
                                public void onSuccess(HashMap<String, Object> results) {
                                    List<RechargeRecord> list = (List<RechargeRecord>) results.get("RECHARGE_LIST");
                                    rechargeRecords.clear();
                                    rechargeRecords.addAll(list);
                                    rechargeRecordCP = (Long) results.get("CHECK_POINT");
                                    MyFacade.get().sendUINotification("UiFetchRechargeRecordsSuccess");
                                }

                                @Override
                                public void onFailure(ReturnCode code) {
                                    MyFacade.get().sendUINotification("UiFetchRechargeRecordsFailure");
                                }
                            }
                    )
            );
        } catch (Exception e) {
            LogUtil.e(e.toString(), e);
        }
    }

    /**
     * Appends the next page. With no page left, for example a checkpoint of 0, no request is made
     * and the success notification is sent at once, so listeners get the same completion signal
     * either way.
     */
    public void fetchRechargeRecordsMore() {
        try {
            if (rechargeRecordCP > 0) {
                x.task().run(
                        new GetRechargeRecordsRequest(
                                PlayerProxy.get().getUID(), PlayerProxy
                                .get().getToken(), rechargeRecordCP,
                                new RequestBase.OnResultListener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> results) {
                                        List<RechargeRecord> list = (List<RechargeRecord>) results.get("RECHARGE_LIST");
                                        // Records are appended without deduplication, and the
                                        // checkpoint moves to the one returned with this page.
                                        rechargeRecords.addAll(list);
                                        rechargeRecordCP = (Long) results.get("CHECK_POINT");
                                        MyFacade.get().sendUINotification("UiFetchRechargeRecordsMoreSuccess");
                                    }

                                    @Override
                                    public void onFailure(ReturnCode code) {
                                        MyFacade.get().sendUINotification("UiFetchRechargeRecordsMoreFailure");
                                    }
                                }
                        )
                );
            } else {
                MyFacade.get().sendUINotification("UiFetchRechargeRecordsMoreSuccess");
            }
        } catch (Exception e) {
            LogUtil.e(e.toString(), e);
        }
    }

    public void clearWithdrawRecords() {
        withdrawRecords.clear();
        withdrawRecordCP = -1;
    }

    public boolean hasMoreWithdrawRecords() {
        return withdrawRecordCP > 0;
    }

    public ArrayList<WithdrawRecord> getWithdrawRecords() {
        return withdrawRecords;
    }

    /**
     * Same first-page rule as fetchRechargeRecordsFromServer: checkpoint -1, list replaced on
     * success, untouched on failure.
     */
    public void fetchWithdrawRecordsFromServer() {
        try {
            x.task().run(
                    new GetWithdrawRecordsRequest(
                            PlayerProxy.get().getUID(), PlayerProxy
                            .get().getToken(), -1,
                            new RequestBase.OnResultListener() {
                                @Override
                                public void onSuccess(HashMap<String, Object> results) {
                                    List<WithdrawRecord> list = (List<WithdrawRecord>) results.get("WITHDRAW_LIST");
                                    withdrawRecords.clear();
                                    withdrawRecords.addAll(list);
                                    withdrawRecordCP = (Long) results.get("CHECK_POINT");
                                    MyFacade.get().sendUINotification("UiFetchWithdrawRecordsSuccess");
                                }

                                @Override
                                public void onFailure(ReturnCode code) {
                                    MyFacade.get().sendUINotification("UiFetchWithdrawRecordsFailure");
                                }
                            }
                    )
            );
        } catch (Exception e) {
            LogUtil.e(e.toString(), e);
        }
    }

    /**
     * Same rule as fetchRechargeRecordsMore: a checkpoint of 0 or less skips the request and
     * reports success immediately.
     */
    public void fetchWithdrawRecordsMore() {
        try {
            if (withdrawRecordCP > 0) {
                x.task().run(
                        new GetWithdrawRecordsRequest(
                                PlayerProxy.get().getUID(), PlayerProxy
                                .get().getToken(), withdrawRecordCP,
                                new RequestBase.OnResultListener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> results) {
                                        List<WithdrawRecord> list = (List<WithdrawRecord>) results.get("WITHDRAW_LIST");
                                        withdrawRecords.addAll(list);
                                        withdrawRecordCP = (Long) results.get("CHECK_POINT");
                                        MyFacade.get().sendUINotification("UiFetchWithdrawRecordsMoreSuccess");
                                    }

                                    @Override
                                    public void onFailure(ReturnCode code) {
                                        MyFacade.get().sendUINotification("UiFetchWithdrawRecordsMoreFailure");
                                    }
                                }
                        )
                );
            } else {
                MyFacade.get().sendUINotification("UiFetchWithdrawRecordsMoreSuccess");
            }
        } catch (Exception e) {
            LogUtil.e(e.toString(), e);
        }
    }

    public ArrayList<RechargeItem> getRechargeItems() {
        return rechargeItems;
    }

    /**
     * Replaces the current list with the Branch defaults, discarding any server-loaded items.
     */
    public void initRechargeItems() {
        rechargeItems.clear();
        rechargeItems.addAll(Branch.get().getRechargeItem());
    }

    /**
     * Replaces the item list with the server's list, sending no notification on success. On
     * failure it calls ThreadHelper.sleep(2000), clears the flag and calls itself, repeating until
     * success; fetchingItems keeps a second chain from starting, and the catch clears it so a
     * failed submit does not block later calls.
     */
    public void fetchRechargeItemsFromServer() {
        if (!fetchingItems) {
            fetchingItems = true;
            try {
                x.task().run(
                        new GetRechargeItemsRequest(new RequestBase.OnResultListener() {
                            @Override
                            public void onSuccess(HashMap<String, Object> results) {
                                List<RechargeItem> rechargeItems_temp = (List<RechargeItem>) results.get("RECHARGE_ITEM_LIST");
                                rechargeItems.clear();
                                rechargeItems.addAll(rechargeItems_temp);
                                fetchingItems = false;
                            }

                            @Override
                            public void onFailure(ReturnCode code) {
                                ThreadHelper.sleep(2000);
                                fetchingItems = false;
                                fetchRechargeItemsFromServer();
                            }
                        })
                );
            } catch (Exception e) {
                LogUtil.e(e.toString(), e);
                fetchingItems = false;
            }
        }
    }

    public void showRechargeMethodChooseDialog(RechargeItem rechargeItem) {
        RechargeChooseMethodDialog dialog = new RechargeChooseMethodDialog(MyFacade.getContext());
        dialog.setRechargeItem(rechargeItem);
        dialog.show();
    }

    /**
     * 支付宝充值
     *
     * @param rechargeItem
     */
    public void rechargeByAlipay(RechargeItem rechargeItem, boolean createEvent) {
        AliPayManager.get().rechargeByAlipay(rechargeItem, createEvent);
    }

    /**
     * Asks the WeChat SDK whether the app is installed; if not, shows a one-button dialog naming
     * the missing app and starts no payment.
     */
    public void rechargeByWeChat(RechargeItem rechargeItem, boolean createEvent) {
        IWXAPI api = WXAPIFactory.createWXAPI(MyFacade.getContext(),
                MyFacade.getContext().getString(R.string.WECHAT_APP_ID));
        if (!api.isWXAppInstalled()) {
            final MyDialog myDialog = new MyDialog(MyFacade.getContext());
            // app_not_install is a format string whose placeholder receives the share_wechat
            // label.
            myDialog.setTitle(String.format(
                    MyFacade.getContext().getString(R.string.app_not_install),
                    MyFacade.getContext().getString(R.string.share_wechat)));
            myDialog.setYellowBtnText(MyFacade.getContext().getString(R.string.okay));
            myDialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                }
            });
            myDialog.show();
        } else {
            WeChatPayManager.get().rechargeByWeChat(rechargeItem, createEvent);
        }
    }

    public int getRemainingWithdrawTimes() {
        return remainingWithdrawTimes;
    }

    /**
     * Stores TIMES for later reads through getRemainingWithdrawTimes; no notification is sent, and
     * a failure keeps the previous value.
     */
    public void fetchRemainingWithdrawTimesFromServer() {
        try {
            x.task().run(
                    new RemainingWithdrawTodayRequest(
                            PlayerProxy.get().getUID(),
                            PlayerProxy.get().getToken(),
                            new RequestBase.OnResultListener() {
                                @Override
                                public void onSuccess(HashMap<String, Object> results) {
                                    // Casting the Object to int requires the TIMES entry to be an
                                    // Integer.
                                    remainingWithdrawTimes = (int) results.get("TIMES");
                                }

                                @Override
                                public void onFailure(ReturnCode code) {

                                }
                            }
                    )
            );
        } catch (Exception e) {
            LogUtil.e(e.toString(), e);
        }
    }

    /**
     * Checks the cached count and the inputs locally, then re-fetches today's remaining count
     * before sending the withdrawal, so a cached count the server now reports as 0 cannot send a
     * request. Example: cached 1, server reports 0, so no WithdrawRequest is made and
     * UiRoseWithdrawFailure is sent. alipayId and realName must be non-null, since length() is
     * called on them.
     */
    public void withdraw(final int roseCount, final String alipayId, final String realName) {
        if (getRemainingWithdrawTimes() <= 0 || alipayId.length() == 0 || realName.length() == 0 || roseCount <= 0) {
            MyFacade.get().sendUINotification("UiRoseWithdrawFailure");
        } else {
            try {
                x.task().run(
                        new RemainingWithdrawTodayRequest(
                                PlayerProxy.get().getUID(),
                                PlayerProxy.get().getToken(),
                                new RequestBase.OnResultListener() {
                                    @Override
                                    public void onSuccess(HashMap<String, Object> results) {
                                        remainingWithdrawTimes = (int) results.get("TIMES");
                                        if (getRemainingWithdrawTimes() <= 0) {
                                            MyFacade.get().sendUINotification("UiRoseWithdrawFailure");
                                        } else {
                                            x.task().run(
                                                    new WithdrawRequest(
                                                            PlayerProxy.get().getUID(),
                                                            PlayerProxy.get().getToken(),
                                                            roseCount, alipayId, realName,
                                                            new RequestBase.OnResultListener() {
                                                                @Override
                                                                public void onSuccess(HashMap<String, Object> results) {
                                                                    // BALANCE here updates the receive credit, not the
                                                                    // coin count that the recharge path updates.
                                                                    PlayerProxy.get().setReceiveCredit((Long) results.get("BALANCE"));
                                                                    // Decremented locally so the cache reflects the
                                                                    // withdrawal just made without another fetch.
                                                                    remainingWithdrawTimes--;
                                                                    MyFacade.get().sendUINotification("UiRoseWithdrawSuccess");
                                                                }

                                                                @Override
                                                                public void onFailure(ReturnCode code) {
                                                                    MyFacade.get().sendUINotification("UiRoseWithdrawFailure");
                                                                }
                                                            }
                                                    )
                                            );
                                        }
                                    }

                                    @Override
                                    public void onFailure(ReturnCode code) {
                                        MyFacade.get().sendUINotification("UiRoseWithdrawFailure");
                                    }
                                }
                        )
                );
            } catch (Exception e) {
                // If submitting the request throws, the exception is only logged and no failure
                // notification is sent.
                LogUtil.e(e.toString(), e);
            }
        }
    }

}
