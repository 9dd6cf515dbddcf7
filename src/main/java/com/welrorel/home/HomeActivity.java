/*
 * Runs the app's four-tab home screen: a pager holding four fragments, picked by four tab buttons,
 * with badge labels on three of the tabs. onCreate registers app-wide helpers and the event bus,
 * builds the pages, starts the push service and may replay a "boot" intent after a delay. onResume
 * registers again with the facade, refreshes the day label and badges and asks several managers
 * for server data, while onPause removes the GPS registration. Tab taps swap button images, move
 * the pager and post named notifications through MyFacade. Events created from any entry point
 * return to onActivityResult through one shared request code.
 */
package com.welrorel.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welrorel.album.model.AlbumProxy;
import com.welrorel.chat.ChatActivity;
import com.welrorel.chat.model.AdminMessageDataProxy;
import com.welrorel.chat.model.AdminMessageReceiver;
import com.welrorel.chat.model.EmotionDataProxy;
import com.welrorel.chat.model.MessageDataProxy;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.coredata.model.SettingProxy;
import com.welrorel.event.activity.CreateEventActivity;
import com.welrorel.event.activity.MyPublishedEventActivity;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.event.controller.EventDeepLinkParser;
import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.event.model.RecommendEventManager;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.giftshop.model.UserScoresManager;
import com.welrorel.home.adapters.HomeAdapter;
import com.welrorel.home.fragments.EventListFragment;
import com.welrorel.home.fragments.FriendListFragment;
import com.welrorel.home.fragments.SettingFragment;
import com.welrorel.home.fragments.notifaication.NotificationFragment;
import com.welrorel.host.R;
import com.welrorel.host.model.AddressDecoder;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.PlayerGPS;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.host.push.PushService;
import com.welrorel.host.states.ReceiveCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.login.activity.ForceUpdateDialog;
import com.welrorel.login.model.AutoUpdater;
import com.welrorel.model.CommandBinder;
import com.welrorel.model.accessor.FanNotificationProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.rose.events.ReceiveMeetEvent;
import com.welrorel.rose.views.RoseMeetDialog;
import com.welrorel.session.model.CallLossProxy;
import com.welrorel.session.model.receiver.CallDispatcher;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.ServerMonitor;
import com.welrorel.ui.MyViewPager;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.ThreadHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class HomeActivity extends AppCompatActivity {

    /**
     * Request code shared by every launch of CreateEventActivity, from the add button, the setting
     * page and the my-event list, so onActivityResult handles all of them in one case.
     */
    private static final int CreateDateCode = 10001;

    @Override
    public void onBackPressed() {
        // Back opens the launcher home screen instead of finishing, so this activity and its pages
        // stay alive behind it.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        overridePendingTransition(R.anim.none, R.anim.none);
        // Injection must follow setContentView; until it runs, every @ViewInject field below is
        // null and no @Event tap handler is wired.
        x.view().inject(this);

        // These registrations run before any page fragment is created below, and HomeVM gets this
        // activity as its target.
        ThreadHelper.bind();
        CommandBinder.bind();
        HomeVM.register(this);
        MyFacade.setContext(this);
        DefaultRegister.registerAll(this);
        AddressDecoder.register(this);
        CallDispatcher.register();
        // Pairs with the unregister in onDestroy; without it onMessageEvent never receives
        // ReceiveMeetEvent.
        EventBus.getDefault().register(this);

        EmotionDataProxy.get().startInit();
        AlbumProxy.get().initial();
        // Logs only whether an FCM token is stored, never the token itself.
        LogUtil.w(("GCM-TOKEN:" + (SettingProxy.get().getFCMToken() != null ? "<set>" : "<none>")));

        // The order of these adds fixes the pager indices 0 to 3 that the tap handlers,
        // onActivityResult and boot pass to setCurrentItem.
        _fragments.clear();
        _fragments.add(new EventListFragment());
        _fragments.add(new NotificationFragment());
        _fragments.add(new FriendListFragment());
        _fragments.add(new SettingFragment());

        final HomeAdapter adapter = new HomeAdapter(getSupportFragmentManager(),
                _fragments);
        _pager.setAdapter(adapter);
        // A limit of size minus one, here 3, keeps all four pages created at once, so none is
        // destroyed when the user switches tabs.
        _pager.setOffscreenPageLimit(_fragments.size()-1);
        _pager.setCanFlipping(false);

        // Starting images match page 0, the first tab, which the pager shows by default.
        _dateBtn.setImageResource(R.drawable.ic_home_date_pressed);
        _notifyBtn.setImageResource(R.drawable.ic_home_notify_normal);
        _friendBtn.setImageResource(R.drawable.ic_home_friend_normal);
        _settingBtn.setImageResource(R.drawable.ic_home_setting_normal);

        // Only the friend badge is refreshed here; the notification badge is refreshed in onResume
        // and the setting badge in the permission callbacks.
        notifyFriendListBadge();

        Intent intent = new Intent(this, PushService.class);
        startService(intent);
        // Only a launch intent that carries a "boot" bundle triggers boot. data is final so the
        // Runnable can capture it, and boot runs 500 ms later instead of inside onCreate.
        final Intent data = getIntent();
        if (data != null) {
            if (data.hasExtra("boot")) {
                ThreadHelper.runDelay(500, new Runnable() {
                    @Override
                    public void run() {
                        boot(data);
                    }
                });
            }
        }
        StatUtils.postLaunch();
        // Both codes share one set of callbacks, so a grant or denial leads to the same badge
        // refresh and EventInit notification.
        checkPermission(new int[]{3000, 3001});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Undoes HomeVM.register; the registrations made by the other helpers in onCreate are not
        // reversed here.
        HomeVM.remove();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null) {
            // An incoming "msg" extra wakes the screen and shows this window over the lock screen
            // before a ReceiveCallState is built from it and started. The extra is removed once
            // read, so a later hasExtra("msg") check on this same intent is false.
            if (intent.hasExtra("msg")) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                Msg msg = (Msg) intent.getSerializableExtra("msg");
                intent.removeExtra("msg");
                StateHandler.set(new ReceiveCallState(msg));
                StateHandler.get().start();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pattern "dd" gives a two-digit day of month, for example "05". It is rebuilt on
        // every resume, so the label is correct after the date changes while the app is in the
        // background.
        SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.getDefault());
        String strDay = sdf.format(new Date());
        _dayView.setText(strDay);

        // Repeats the registration from onCreate each time the activity comes back to the front.
        HomeVM.register(this);
        MyFacade.setContext(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");
        CommonHelper.resumed();
        PlayerGPS.register(this);
        AutoUpdater.register();
        notifyNotificationBadge();
        // Only a player gets the recheck, and only for code 3000 rather than both codes used in
        // onCreate.
        if(PlayerProxy.get().isPlayer()) {
            checkPermission(new int[]{3000});
        }

        AdminMessageReceiver.userInfoFetch();
        ServerMonitor.get().sendPing();

        EventDeepLinkParser deepLinkParser = EventDeepLinkParser.get();
        // The parser may be absent, in which case no deep link is started on this resume.
        if (deepLinkParser != null) {
            deepLinkParser.start();
        }

        // These fetches run only in PLAYER mode, so other modes skip expecting, blocked-user, rose
        // and recharge syncing.
        if (PlayerProxy.get().getPlayerMode() == PlayerProxy.PlayerMode.PLAYER) {
            ExpectingUserManager.get().fetchMyExpectings();
            BlockedUserManager.get().fetchFromServer();
            HomeVM.get().syncRose();
            RoseManager.get().fetchRechargeItemsFromServer();
            RoseManager.get().fetchRemainingWithdrawTimesFromServer();
        }
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the PlayerGPS registration in onResume and in the permission grant callback.
        PlayerGPS.remove();
        CommonHelper.paused();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Forwards the system result so the controller can match the request and call the
        // IPermission callbacks given in checkPermission.
        PermissionController.get().checkRequestPermissionsResult(
            requestCode, permissions, grantResults);
    }

    /**
     * Starts a permission check for the given codes. Grant and denial both refresh the setting
     * badge, post SettingUiLocationChanged and post EventInit 500 ms later; only a grant also
     * registers PlayerGPS. A cancel changes nothing.
     */
    public void checkPermission(int[] permission) {
        PermissionController.get().startCheck(this, false, permission, new IPermission() {
            @Override
            public void onGranted() {
                notifySettingBadge();
                MyFacade.get().sendUINotification("SettingUiLocationChanged");
                PlayerGPS.register(HomeActivity.this);
                MyFacade.get().sendAsyncNotification(500, "EventInit");
            }

            @Override
            public void onDenied() {
                notifySettingBadge();
                MyFacade.get().sendUINotification("SettingUiLocationChanged");
                MyFacade.get().sendAsyncNotification(500, "EventInit");
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Selects page 0, enables only the first button's pressed image and disables the drawer, while
     * also forcing the event UI to refresh.
     */
    @Event(R.id.home_tab_date)
    private void onTapDate(View v) {
        _dateBtn.setImageResource(R.drawable.ic_home_date_pressed);
        _notifyBtn.setImageResource(R.drawable.ic_home_notify_normal);
        _friendBtn.setImageResource(R.drawable.ic_home_friend_normal);
        _settingBtn.setImageResource(R.drawable.ic_home_setting_normal);
        setDayColor(false);

        // Passing false jumps straight to the page with no scroll animation; every tab handler
        // does the same.
        _pager.setCurrentItem(0, false);

        MyFacade.get().sendUINotification("EventUiChangedForce");
        MyFacade.get().sendUINotification("EventUiDisableDrawer");
        ExpectingUserManager.get().fetchMyExpectings();
    }

    @Event(R.id.home_tab_notification)
    private void onTapNotification(View v) {
        _dateBtn.setImageResource(R.drawable.ic_home_date_normal);
        _notifyBtn.setImageResource(R.drawable.ic_home_notify_pressed);
        _friendBtn.setImageResource(R.drawable.ic_home_friend_normal);
        _settingBtn.setImageResource(R.drawable.ic_home_setting_normal);
        // The notification tab is the only one that turns the day label white; every other tab
        // sets it back to the accent color.
        setDayColor(true);

        _pager.setCurrentItem(1, false);

        MyFacade.get().sendUINotification("EventUiRelease");
        // Of the four tabs, only this one enables the drawer.
        MyFacade.get().sendUINotification("EventUiEnableDrawer");
        MyFacade.get().sendUINotification("FollowEventUiChanged");
        ExpectingUserManager.get().fetchMyExpectings();
    }

    @Event(R.id.home_add_date)
    private void onTapCreateDate(View v) {
        // The numbers passed to setPublishEventWhere record where creation started: 1 here, 4 from
        // the setting page and 0 from the my-event list.
        StatAccessor.get().setPublishEventWhere(1);
        final Intent intent = new Intent(this, CreateEventActivity.class);
        startActivityForResult(intent, CreateDateCode);
    }

    public void onCreateEventFromSetting() {
        StatAccessor.get().setPublishEventWhere(4);
        final Intent intent = new Intent(this, CreateEventActivity.class);
        startActivityForResult(intent, CreateDateCode);
    }

    @Event(R.id.home_tab_friend)
    private void onTapFriend(View v) {
        _dateBtn.setImageResource(R.drawable.ic_home_date_normal);
        _notifyBtn.setImageResource(R.drawable.ic_home_notify_normal);
        _friendBtn.setImageResource(R.drawable.ic_home_friend_pressed);
        _settingBtn.setImageResource(R.drawable.ic_home_setting_normal);

        setDayColor(false);

        _pager.setCurrentItem(2, false);

        // Friend data is fetched on every tap of this tab, not only once.
        MyFacade.get().sendAsyncNotification("FetchFriends");
        MyFacade.get().sendUINotification("EventUiRelease");
        MyFacade.get().sendUINotification("EventUiDisableDrawer");
        ExpectingUserManager.get().fetchMyExpectings();
    }

    @Event(R.id.home_tab_setting)
    private void onTapSetting(View v) {
        _dateBtn.setImageResource(R.drawable.ic_home_date_normal);
        _notifyBtn.setImageResource(R.drawable.ic_home_notify_normal);
        _friendBtn.setImageResource(R.drawable.ic_home_friend_normal);
        _settingBtn.setImageResource(R.drawable.ic_home_setting_pressed);

        _pager.setCurrentItem(3, false);

        setDayColor(false);
        // Each tap refreshes player info and the current player's date list. Score fetching and
        // expecting-user fetching happen only in PLAYER mode.
        MyFacade.get().sendAsyncNotification("FetchPlayerInfo");
        MyFacade.get().sendAsyncNotification(
            "DownloadDatesByUser", PlayerProxy.get().getUID());

        AdminMessageReceiver.userInfoFetch();
        MyFacade.get().sendUINotification("EventUiRelease");
        MyFacade.get().sendUINotification("EventUiDisableDrawer");
        if (PlayerProxy.get().getPlayerMode() == PlayerProxy.PlayerMode.PLAYER) {
            ExpectingUserManager.get().fetchMyExpectings();
            UserScoresManager.get().fetchScoresFromServer(PlayerProxy.get().getUID());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK for CreateDateCode moves the pager, to index 2, with the default scroll
        // animation. Any other result or request code is ignored, and the tab images are not
        // changed.
        switch (requestCode) {
            case CreateDateCode:
                switch (resultCode) {
                    case RESULT_OK:
                        _pager.setCurrentItem(2);
                        break;
                }
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReceiveMeetEvent event) {
        // Builds a dialog from the event's msg, using its aid, from_uid and meet_id, and shows it
        // under the tag "meet". The dialog is shown on the main thread as the subscription
        // requires.
        LogUtil.d(event.msg.toString());
        final RoseMeetDialog dialog = new RoseMeetDialog();
        dialog.setEventID(event.msg.aid);
        dialog.setTargetID(event.msg.from_uid);
        dialog.setMeetID(event.msg.meet_id);
        dialog.show(getSupportFragmentManager(), "meet");
    }

    /**
     * true paints the day label white; false paints it colorAccent.
     */
    private void setDayColor(boolean selected) {
        if (selected) {
            final int clr = ContextCompat.getColor(this, android.R.color.white);
            _dayView.setTextColor(clr);
        } else {
            final int clr = ContextCompat.getColor(this, R.color.colorAccent);
            _dayView.setTextColor(clr);
        }
    }

    public void notifyFriendListBadge() {
        // The badge shows when unread friend messages plus unread admin messages exceed zero, or
        // when any friend is flagged new. The loop stops at the first new friend found. For
        // example, zero unread messages and one new friend still show the badge. The text is
        // cleared, so the badge is a plain marker with no number.
        long unReadFriendMessageCount = MessageDataProxy.get().getUnreadMessageCount();
        long unReadCount = unReadFriendMessageCount
            + AdminMessageDataProxy.get().getUnreadMessage();
        boolean hasNewFriend = false;
        List<HumanEntity> friends = PeopleAccessor.get().getFriends();
        for (HumanEntity humanEntity : friends) {
            if(humanEntity.isNewFriend()) {
                hasNewFriend = true;
                break;
            }
        }
        if (unReadCount > 0 || hasNewFriend) {
            _friendBadge.setVisibility(View.VISIBLE);
            _friendBadge.setText("");
        } else {
            _friendBadge.setVisibility(View.GONE);
        }
    }

    public void notifyNotificationBadge() {
        // Sums several unread sources into one count. Unread expecting users count only when no
        // event has been published. For example, with fans 2, recommendations 0, published events
        // 3, and call losses 0 and 1, the expecting count is skipped and the total is 3, so the
        // badge shows.
        long count = 0;
        count += FanNotificationProxy.get().getCount();
        count += RecommendEventManager.get().getUnreadList();
        if (MyEventManager.get().getPublishedCount() == 0) {
            count += ExpectingUserManager.get().getUnreadExpectingUsersCount();
        }
        count += CallLossProxy.get().getRCount();
        count += CallLossProxy.get().getSCount();
        if (count > 0) {
            _notificationBadge.setVisibility(View.VISIBLE);
            _notificationBadge.setText("");
        } else {
            _notificationBadge.setVisibility(View.GONE);
        }
    }

    public void notifySettingBadge() {
        // The badge is hidden only when all three hold: location permission is granted, the audit
        // is approved and no new version is pending. Failing any one of them shows it.
        boolean upgrade = SettingProxy.get().hasNewVersion();
        if (PermissionController.get().hasLocationPermission(this)
            && PlayerProxy.get().isApprovedAudit()
            && upgrade == false) {

            settingBadge.setVisibility(View.GONE);
        } else {
            settingBadge.setVisibility(View.VISIBLE);
        }
    }

    public void notifyAutoUpdate() {
        // Shows a ForceUpdateDialog tied to this activity each time it is called.
        ForceUpdateDialog dialog = new ForceUpdateDialog(this);
        dialog.show();
    }

    public void onCreateEventFromMyEventList() {
        StatAccessor.get().setPublishEventWhere(0);
        Intent intent = new Intent(this, CreateEventActivity.class);
        startActivityForResult(intent, CreateDateCode);
    }

    /**
     * Passes a null view; the tap handlers never read their View parameter.
     */
    public void selectSettingFragment() {
        onTapSetting(null);
    }

    public void notifyFindEvent() {
        onTapDate(null);
    }

    public void onDeepLinkJump(String eventID) {
        // Delegates to HomeVM, which must already be registered with this activity.
        HomeVM.get().deepLinkJump(eventID);
    }

    /**
     * Replays a push or launch target from the "boot" bundle's code. Codes 1 and 3 open page 1 and
     * choose my-event tab 0 or 2. Code 2 chats with the friend "uid" and code 5 with the admin.
     * Codes 4 and 7 open the published event "eID", and code 6 sends "eID" to the deep-link jump.
     * Any other code does nothing. The tab button images are left as they are.
     */
    private void boot(Intent data) {
        final Bundle bootParam = data.getBundleExtra("boot");
        int code = bootParam.getInt("code");
        switch (code) {
            case 1: {
                // notification page, first event tab
                _pager.setCurrentItem(1);
                MyFacade.get().sendUINotification("EventUiRelease");
                MyFacade.get().sendUINotification("EventUiEnableDrawer");
                MyFacade.get().sendUINotification("UiChooseMyEvent", 0);
                break;
            }
            case 3: {
                // notification page, third event tab
                _pager.setCurrentItem(1);
                MyFacade.get().sendUINotification("EventUiRelease");
                MyFacade.get().sendUINotification("EventUiEnableDrawer");
                MyFacade.get().sendUINotification("UiChooseMyEvent", 2);
                break;
            }
            case 2: {
                // chat with a friend
                String uid = bootParam.getString("uid");
                PeopleAccessor.get().selectFriend(uid);
                startActivity(new Intent(this, ChatActivity.class));
                break;
            }
            case 5: {
                // chat with the admin
                PeopleAccessor.get().selectAdmin();
                startActivity(new Intent(this, ChatActivity.class));
                break;
            }
            case 4:
            case 7: {
                String eID = bootParam.getString("eID");
                Intent intent = new Intent(this, MyPublishedEventActivity.class);
                intent.putExtra("eID", eID);
                startActivity(intent);
                break;
            }
            case 6: {
                String eID = bootParam.getString("eID");
                onDeepLinkJump(eID);
                break;
            }
        }
    }

    /**
     * These fields are filled by x.view().inject in onCreate from the matching layout ids.
     */
    @ViewInject(R.id.home_tab_date)
    private ImageButton _dateBtn;
    @ViewInject(R.id.home_tab_notification)
    private ImageButton _notifyBtn;
    @ViewInject(R.id.home_tab_friend)
    private ImageButton _friendBtn;
    @ViewInject(R.id.home_tab_setting)
    private ImageButton _settingBtn;
    @ViewInject(R.id.home_view_pager)
    private MyViewPager _pager;
    @ViewInject(R.id.home_notify_day)
    private TextView _dayView;
    @ViewInject(R.id.home_tab_notification_badge)
    private TextView _notificationBadge;
    @ViewInject(R.id.home_tab_friend_badge)
    private TextView _friendBadge;
    @ViewInject(R.id.home_tab_setting_badge)
    private TextView settingBadge;

    /**
     * Holds the pages in pager order; its size also sets the offscreen page limit in onCreate.
     */
    private List<Fragment> _fragments = new ArrayList<>();
}
