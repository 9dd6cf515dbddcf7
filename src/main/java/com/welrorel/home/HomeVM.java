/*
 * Mediator that passes named notifications from the facade on to HomeActivity and runs a few
 * home-screen tasks of its own. register adds an instance under NAME only when none is present,
 * get fetches it and remove drops it, so a second register call keeps the activity from the first.
 * handleNotification maps each notification name onto one HomeActivity method, except the login
 * prompt, which it builds here. deepLinkJump opens an event's detail screen at once when the event
 * is in HomeEventManager's cache, and otherwise fetches the event first. syncRose pulls the
 * balance into PlayerProxy on its own thread.
 */
package com.welrorel.home;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.welrorel.branch.Branch;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.event.activity.EventDetailActivity;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetRequest;
import com.welrorel.thrift.requests.GetBalanceRequest;
import com.welrorel.ui.MyDialog;
import com.melnedor.ThreadHelper;

import java.util.HashMap;
import java.util.List;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.mediator.Mediator;
import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * 该Mediator用来管理HomeActivity中UI的显示与更新
 */
public class HomeVM extends Mediator
{
    /**
     * Activity given to the constructor. The handlers call into it directly because the view
     * component passed to super is null.
     */
    public HomeActivity _activity;
    public static final String NAME = "HomeVM";

    /**
     * 注册HomeVM实例
     */
    public static void register(HomeActivity view)
    {
        // This guard makes registration idempotent: if a HomeVM is already registered, the passed
        // view is ignored and the earlier activity stays in use.
        if (!MyFacade.get().hasMediator(NAME))
        {
            MyFacade.get().registerMediator(new HomeVM(view));
        }
    }

    /**
     * 获取HomeVM实例
     */
    public static HomeVM get()
    {
        return (HomeVM) MyFacade.get().retrieveMediator(NAME);
    }

    /**
     * 销毁HomeVM实例
     */
    public static void remove()
    {
        MyFacade.get().removeMediator(NAME);
    }

    /**
     * constructor
     */
    public HomeVM(HomeActivity view)
    {
        // Passes null as the view component, so the activity is held in _activity instead.
        super(NAME, null);
        _activity = view;

    }

    @Override
    public String[] listNotificationInterests()
    {
        // The names returned here decide which notifications reach handleNotification. A case
        // there only runs for names the facade delivers to this mediator.
        return new String[]
                {
                        "UiRefreshExpectedPhoto",
                        "MESSAGE_UI_DISPLAY_ADD",//刷新好友列表提示
                        "MESSAGE_UI_DISPLAY",//刷新好友列表提示
                        "UiRefreshNotificationBadge",//刷新通知提示红点
                        "UiRefreshSetting",//刷新设置提示红点
                        "UiAutoUpgradeForce",//通知系统存在强制更新版本
                        "EventUiPublishFromMyEventList",//弹出创建活动入口界面
                        "UiFindEvent",//跳到找活动界面
                        "UIShowPleaseLoginDialog",//弹出请先登录窗口
                        "UiCheckLocationPermission",//检查定位权限
                        "LossUiRefresh",
                        "EventUiPublishFormSetting",
                        "UiSelectSettingFragment",
                        "EventUiDeepLinkJump",
                        "UIRefreshMyExpectingView"
                };
    }

    @Override
    public void handleNotification(INotification notification)
    {
        // Dispatches by name, and any name without a case does nothing. Several names share one
        // handler: UIRefreshMyExpectingView, UiRefreshNotificationBadge, UiRefreshExpectedPhoto
        // and LossUiRefresh all end in notifyNotificationBadge.
        switch (notification.getName())
        {
            case "UiRefreshExpectedPhoto":
                _activity.notifyNotificationBadge();
                break;

            case "MESSAGE_UI_DISPLAY_ADD":
            case "MESSAGE_UI_DISPLAY":
            case "UIBeRemoved":
                _activity.notifyFriendListBadge();
                break;

            case "UIRefreshMyExpectingView":
            case "UiRefreshNotificationBadge":
                _activity.notifyNotificationBadge();
                break;

            case "UiAutoUpgradeForce":
                _activity.notifyAutoUpdate();
                break;

            case "UiRefreshSetting":
                _activity.notifySettingBadge();
                break;

            //弹出创建活动入口界面
            case "EventUiPublishFromMyEventList":
                _activity.onCreateEventFromMyEventList();
                break;
            //通知界面更新,跳到找活动界面
            case "UiFindEvent":
                _activity.notifyFindEvent();
                break;

            case "UIShowPleaseLoginDialog":

                // The body must be a Context. The dialog is built on that context, which need not
                // be _activity.
                final Context context = (Context) notification.getBody();
                final MyDialog dialog = new MyDialog(context);
                dialog.setBlueOnTheLeft();
                dialog.setTitle(x.app().getResources().getString(R.string.login_now));
                dialog.setBlueBtnText(x.app().getResources().getString(R.string.common_confirm));
                dialog.setYellowBtnText(x.app().getResources().getString(R.string.common_cancel));
                dialog.getTitle().setTextSize(14f);
                dialog.setTitleBold(true);
                // The yellow button is the cancel action and only closes the dialog.
                dialog.setYellowBtnListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                    }
                });

                // The blue button confirms: the dialog closes before the login flow starts, and
                // login starts against the home activity rather than the context from the body.
                dialog.setBlueBtnListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.dismiss();
                        Branch.get().loginNow(_activity);
                    }
                });
                dialog.show();
                break;

            //检查定位权限
            case "UiCheckLocationPermission":
                // Passes the single code 3001 as-is to HomeActivity.checkPermission.
                _activity.checkPermission(new int[]{3001});
                break;

            case "EventUiPublishFormSetting":
                _activity.onCreateEventFromSetting();
                break;

            case "LossUiRefresh":
                _activity.notifyNotificationBadge();
                break;
            case "UiSelectSettingFragment":
                _activity.selectSettingFragment();
                break;

            case "EventUiDeepLinkJump":
                // The body is cast to String, so the sender must post the jump target as a String.
                _activity.onDeepLinkJump((String)notification.getBody());
                break;
        }
    }

    @Override
    public void onRegister()
    {
        LogUtil.d("注册");
    }

    @Override
    public void onRemove()
    {
        LogUtil.w("注销");
    }

    /**
     * Both paths start the same intent with the eID, single and deep_link extras. A cached event
     * opens at once, while an uncached one goes through fetchEvent and opens only if the server
     * call succeeds.
     */
    public void deepLinkJump(String eventID)
    {
        if (existEvent(eventID))
        {
            Intent intent = new Intent(_activity, EventDetailActivity.class);
            intent.putExtra("eID", eventID);
            intent.putExtra("single",true);
            intent.putExtra("deep_link",true);
            _activity.startActivity(intent);
        } else
        {
            fetchEvent(eventID);
        }
    }

    /**
     * Runs DateGetRequest on the xUtils task pool for eventID and the current UID. On success it
     * feeds the server time NOW to EventBuilder and stores the returned Activity through
     * GhostEventManager before opening the detail screen. On failure it only logs, and no screen
     * opens.
     */
    private void fetchEvent(final String eventID)
    {
        x.task().run(new DateGetRequest(eventID,
                PlayerProxy.get().getUID(),
                false,
                new RequestBase.OnResultListener()
                {
                    @Override
                    public void onSuccess(HashMap<String, Object> values)
                    {
                        // DATE and NOW must both be present. A missing NOW throws
                        // NullPointerException when it is unboxed to long.
                        Activity activity = (Activity) values.get("DATE");
                        long now = (long) values.get("NOW");

                        EventBuilder.get().refreshTimeDiff(now);
                        GhostEventManager.get().updateOrCreate(activity, 0, 0);

                        // Starting the activity is handed to ThreadHelper.run rather than done
                        // directly inside the request callback.
                        ThreadHelper.run(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Intent intent = new Intent(_activity, EventDetailActivity.class);
                                intent.putExtra("eID", eventID);
                                intent.putExtra("single",true);
                                intent.putExtra("deep_link",true);
                                _activity.startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void onFailure(ReturnCode returnCode)
                    {
                        LogUtil.d("DeepLink 获取活动失败");
                    }
                }));
    }

    /**
     * Scans HomeEventManager's cache in a linear pass and compares IDs with equals, so an empty
     * cache yields false. Every cached entity must have a non-null event ID, or the call throws.
     */
    private boolean existEvent(String eventID)
    {
        List<HomeEventEntity> array = HomeEventManager.get().cache;
        for (int i = 0; i < array.size(); i++)
        {
            HomeEventEntity entity = array.get(i);
            if (entity.getEventID().equals(eventID))
                return true;
        }
        return false;
    }

    /**
     * Fetches the balance using the current UID and token, then writes COINS to the coin count and
     * credit to the received credit in PlayerProxy. A failure is only logged, and the local values
     * stay as they were.
     */
    public void syncRose()
    {
        final String uid = PlayerProxy.get().getUID();
        final String TOKEN = PlayerProxy.get().getToken();
        Runnable runnable = new GetBalanceRequest(uid, TOKEN,new RequestBase.OnResultListener()
        {
            @Override
            public void onSuccess(HashMap<String, Object> values)
            {
                // The keys differ in case: credit is lowercase and COINS is uppercase. A missing
                // key throws when it is unboxed to long.
                long credit = (long) values.get("credit");
                long coins = (long) values.get("COINS");

                PlayerProxy.get().setCoinsNumber(coins);
                PlayerProxy.get().setReceiveCredit(credit);
            }

            @Override
            public void onFailure(ReturnCode returnCode)
            {
                LogUtil.e("同步服务与本地的玫瑰数量:" + returnCode);
            }
        });

        new Thread(runnable).start();//注意,没有交给X管理
    }
}
