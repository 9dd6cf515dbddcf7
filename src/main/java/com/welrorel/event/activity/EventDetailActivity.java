/*
 * Shows event details as EventDetailFragment pages in a full-screen MyViewPager. onCreate sets up
 * the defaults, the facade context and the EventDetailVM mediator. It then either starts
 * ReceiveCallState for an incoming call or installs the view at once. installView needs the event
 * in GhostEventManager. If the event is missing, fetchEvent loads it with DateGetRequest, stores
 * it, and through ThreadHelper.run either calls installView again or finishes the screen.
 * _installed makes sure the pager is built at most once per activity.
 */
package com.welrorel.event.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.HomeEventManager;
import com.welrorel.home.adapters.PagerAdapter;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.states.ReceiveCallState;
import com.welrorel.host.states.StateHandler;
import com.welrorel.string.StringTool;
import com.welrorel.thrift.Activity;
import com.welrorel.thrift.Msg;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.DateGetRequest;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.ui.HelpBubble;
import com.welrorel.ui.MyViewPager;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.ThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.x;

/**
 * Hosts EventDetailFragment for the event in "eID". With "single" one event is shown; without
 * it, the home list's events are paged, starting at that one. A date call ("call", a Msg) rings
 * first; the detail is installed when the call UI sends EventDetailUiInstall. "exit" 1 lets the
 * end of that call close the screen.
 */
public class EventDetailActivity extends AppCompatActivity {

    /**
     * Id of the event to show, read from the eID extra; both the start page and the fetch use it.
     */
    private String _eventID;
    /**
     * Set once the pager is built. It stops a second install, for example when the call UI's
     * install and a finished fetch both reach installView.
     */
    private boolean _installed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DefaultRegister.registerAll(this);
        MyFacade.setContext(this);
        // The mediator must exist before the setForceFinishCode call below.
        EventDetailVM.register(this);

        Intent intent = getIntent();
        _eventID = intent.getStringExtra("eID");
        // exit defaults to 0 when the extra is absent.
        EventDetailVM.get().setForceFinishCode(intent.getIntExtra("exit", 0));

        if (intent.hasExtra("call")) {
            // These flags let the ringing screen show over the lock screen, turn the display on
            // and keep it on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            Msg msg = (Msg) intent.getSerializableExtra("call");
            // Removed so a re-created activity does not ring the same call again.
            intent.removeExtra("call");
            StateHandler.set(new ReceiveCallState(msg));
            StateHandler.get().start();
        } else {
            installView();
        }
    }

    /**
     * Puts the detail content on screen, once. An event that no cache holds is fetched first.
     */
    public void installView() {
        // A finishing activity gets no view, for example when a fetch returns after the user has
        // left.
        if (_installed || isFinishing()) {
            return;
        }
        // This path returns without setting _installed, so installView can run again once the
        // event is cached.
        if (GhostEventManager.get().findEntity(_eventID) == null) {
            fetchEvent();
            return;
        }
        _installed = true;

        List<Fragment> fragments = new ArrayList<>();
        int current = -1;
        // Paging mode walks the home cache in order and makes a page only for events that
        // GhostEventManager holds.
        if (!getIntent().getBooleanExtra("single", false)) {
            for (HomeEventEntity home : HomeEventManager.get().cache) {
                GhostEventEntity ghost = GhostEventManager.get().findEntity(home.getEventID());
                if (ghost == null) continue;
                // current takes the index the next page will get; for example, it is 2 when two
                // pages were added before this event.
                if (home.getEventID().equals(_eventID)) current = fragments.size();
                fragments.add(buildFragment(ghost, fragments.size()));
            }
        }
        // Single mode, or an event missing from the home cache, shows only that event as page 0.
        // clear drops any pages built from the list.
        if (current < 0) {
            fragments.clear();
            fragments.add(buildFragment(GhostEventManager.get().findEntity(_eventID), 0));
            current = 0;
        }
        ((EventDetailFragment) fragments.get(current)).setIsFirstView(true);

        MyViewPager pager = new MyViewPager(this);
        // A ViewPager with a fragment adapter needs a view id so the FragmentManager can attach
        // its pages.
        pager.setId(View.generateViewId());
        setContentView(pager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        pager.setAdapter(new PagerAdapter(getSupportFragmentManager(), fragments));
        // false jumps to the page without a scroll animation.
        pager.setCurrentItem(current, false);
        // Swiping is turned off when there is only one page.
        pager.setCanFlipping(fragments.size() > 1);
    }

    private EventDetailFragment buildFragment(GhostEventEntity entity, int index) {
        EventDetailFragment fragment = new EventDetailFragment();
        fragment.setEntity(entity);
        fragment.setIndex(index);
        return fragment;
    }

    private void fetchEvent() {
        // The request runs on xUtils' task manager. Both callbacks go through ThreadHelper.run
        // before installing views or finishing.
        x.task().run(new DateGetRequest(_eventID, PlayerProxy.get().getUID(), false,
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> values) {
                        Activity activity = (Activity) values.get("DATE");
                        // NOW is the server's current time, passed to EventBuilder to update its
                        // time difference.
                        EventBuilder.get().refreshTimeDiff((long) values.get("NOW"));
                        GhostEventManager.get().updateOrCreate(activity, 0, 0);
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                // The check is repeated because updateOrCreate may leave the event
                                // uncached. Calling installView without it would start the fetch
                                // again, over and over; finishing ends that path instead.
                                if (GhostEventManager.get().findEntity(_eventID) != null) {
                                    installView();
                                } else {
                                    finish();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(ReturnCode returnCode) {
                        // A failed fetch only logs the return code and closes the screen.
                        LogUtil.d("EventDetail: fetching " + _eventID + " failed: " + returnCode);
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                }));
    }

    public void onShowWarning(View anchor, String text) {
        new HelpBubble(this, text, false).showByAnchor(anchor, 3000);
    }

    /** The tutorial's text names the event's author, whose uid comes here. */
    public void onShowTutorial(View anchor, String uid) {
        new HelpBubble(this, StringTool.get().getEventBubbleFavoriteTip(uid), false).showByAnchor(anchor, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set again on resume so this screen holds the context after returning from another
        // screen; the mediator is registered again as well.
        MyFacade.setContext(this);
        EventDetailVM.register(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");
        CommonHelper.resumed();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CommonHelper.paused();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removed only while the mediator still points at this activity, so a newer detail screen
        // that registered it keeps it.
        if (EventDetailVM.get() != null && EventDetailVM.get().getActivity() == this) {
            EventDetailVM.remove();
        }
    }
}
