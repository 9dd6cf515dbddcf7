/*
 * Hosts three tab pages for players (published events, followed events and recommended events), or
 * a guest prompt with login and tutorial links for everyone else. Tapping a tab broadcasts
 * EventUiDisableDrawer, then the enable notification for the chosen tab, and then switches the
 * page. Each page change recolours the tab labels and animates an underline. NotificationVM is
 * registered in onResume and removed in onDestroyView, and it drives data fetching and badge
 * refreshes. The underline offset is saved with instance state, so a recreated view restores it
 * without animating.
 */
package com.welrorel.home.fragments.notifaication;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrorel.branch.Branch;
import com.welrorel.chat.model.CommonUtils;
import com.welrorel.coredata.MyFacade;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.event.model.RecommendEventManager;
import com.welrorel.home.activities.PlayTutorialActivity;
import com.welrorel.home.adapters.HomeAdapter;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.FanNotificationProxy;
import com.welrorel.session.model.CallLossProxy;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.welrorel.ui.MyViewPager;

import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class NotificationFragment extends Fragment {


    @ViewInject(R.id.guest_layout)
    private View _guestLayout;

    @ViewInject(R.id.guest_how_to_play)
    private TextView _howToPlay;


    @ViewInject(R.id.notification_tab_my_dates)
    private TextView _my_dates;

    @ViewInject(R.id.notification_tab_my_dates_line)
    private View _my_dates_line;

    @ViewInject(R.id.notification_tab_my_interested)
    private TextView _my_interested;

    @ViewInject(R.id.notification_tab_my_interested_line)
    private View _my_interested_line;

    @ViewInject(R.id.notification_tab_recommended)
    private TextView _recommended;

    @ViewInject(R.id.notification_tab_recommended_line)
    private View _recommended_line;

    @ViewInject(R.id.notification_tab_recommended_badge)
    private TextView _recommendedBadgeView;

    @ViewInject(R.id.notification_tab_my_interested_badge)
    private TextView _favBadgeView;

    @ViewInject(R.id.notification_tab_line)
    private View _line;

    @ViewInject(R.id.notification_tab_my_dates_badge)
    private TextView _badgeView;

    @ViewInject(R.id.notification_view_pager)
    private MyViewPager _pager;

    /**
     * List order sets pager indices 0, 1 and 2, which the tab handlers, onTapTabChangeUI and
     * checkCurrentPage all assume.
     */
    private List<Fragment> _fragments = new ArrayList<>();

    // set when the tab line position was restored, so the next tab change skips its animation
    private boolean hasTranlastion = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreateView, together with the hasTranlastion flag.
        outState.putFloat("translationX", _line.getTranslationX());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView;
        contentView = inflater.inflate(R.layout.fragment_notification, container, false);
        // Any exception during setup is logged, and the inflated view is returned anyway.
        try {
            x.view().inject(this, contentView);
            _pager.setCanFlipping(false);

            if (PlayerProxy.get().isPlayer()) {
                MyPublishEventFragment _myEvents = new MyPublishEventFragment();
                MyFollowEventFragment _interestedEvents = new MyFollowEventFragment();
                RecommendedFragment _recommends = new RecommendedFragment();
                // The list is a field, so it is cleared here; otherwise recreating the view on the
                // same instance would append three more pages.
                _fragments.clear();
                _fragments.add(_myEvents);
                _fragments.add(_interestedEvents);
                _fragments.add(_recommends);
                HomeAdapter _adapter = new HomeAdapter(getChildFragmentManager(), _fragments);
                _pager.setAdapter(_adapter);
                // A limit of 2 with three pages keeps every child fragment's view alive while tabs
                // switch.
                _pager.setOffscreenPageLimit(2);
                _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Fires for taps and for programmatic setCurrentItem calls alike.
                        onTapTabChangeUI(position);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
                if (savedInstanceState != null) {
                    hasTranlastion = true;
                    _line.setTranslationX(savedInstanceState.getFloat("translationX"));
                } else {
                    // Posted so the real positions are measured after layout. The underline moves
                    // by the gap between its own x and the dates tab's line.
                    _my_dates_line.post(new Runnable() {
                        @Override
                        public void run() {
                            _line.setTranslationX(CommonUtils.getRealX(_my_dates_line) - CommonUtils.getRealX(_line));
                        }
                    });
                }
            } else {
                _guestLayout.setVisibility(View.VISIBLE);
                // Wraps the existing label text in underline markup.
                _howToPlay.setText(Html.fromHtml("<u>" + _howToPlay.getText().toString() + "</u>"));
            }
            // Badges are updated in guest mode too, because the badge views are injected either
            // way.
            updateRecommendBadge();
            updateFavoriteBadge();
            if (savedInstanceState != null) {
                // After a restore, this re-sends the enable notification for the restored page so
                // that page's mediator redraws.
                checkCurrentPage();
            }
        } catch (Exception ex) {
            LogUtil.e("error", ex);
        }


        return contentView;
    }

    @Event(R.id.fragment_notification_browse_button)
    private void OnTapLoginNow(View v){
        Branch.get().loginNow(getActivity());
    }

    @Event(R.id.fragment_browse_how_to_play_layout)
    private void OnTapHowToPlay(View v){
        Intent intent = new Intent(getActivity(), PlayTutorialActivity.class);
        startActivity(intent);
    }

    @Event(R.id.notification_tab_my_dates_tab)
    private void onTapDate(View v) {
        // Disable goes first so every tab releases its data, and then only the chosen tab
        // re-enables. The false argument switches the page without a smooth scroll.
        MyFacade.get().sendUINotification("EventUiDisableDrawer");
        MyFacade.get().sendUINotification("EventUiEnableMyEvent");
        _pager.setCurrentItem(0, false);
    }

    @Event(R.id.notification_tab_my_interested_tab)
    private void onTapMyInterested(View v) {
        MyFacade.get().sendUINotification("EventUiDisableDrawer");
        MyFacade.get().sendUINotification("EventUiEnableMyFollow");
        // The followed tab also requests a download of favourite events.
        MyFacade.get().sendAsyncNotification("DownloadMyFavoriteEvents");
        _pager.setCurrentItem(1, false);
    }

    @Event(R.id.notification_tab_recommended_tab)
    private void onTapRecommended(View v) {
        MyFacade.get().sendUINotification("EventUiDisableDrawer");
        MyFacade.get().sendUINotification("EventUiEnableRecommend");
        // The recommendation cache is filled off the main thread, and UiUpdateRecommendEvents is
        // posted once it is filled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecommendEventManager.get().fillCache();
                MyFacade.get().sendUINotification("UiUpdateRecommendEvents");
            }
        }).start();
        _pager.setCurrentItem(2, false);
    }

    private void onTapTabChangeUI(int position) {
        switch (position) {
            case 0:
                _my_dates.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color_active));
                _my_interested.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color_unable));
                _recommended.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color_unable));
                // Skipped once after a restore, since the line is already in place. The animation
                // targets the tab line's absolute x over 125ms.
                if (!hasTranlastion) {
                    new MyAnimatorSetHelper()
                            .refresh()
                            .setDuration(125)
                            .play(ObjectAnimator.ofFloat(_line, "translationX", CommonUtils.getRealX(_my_dates_line)))
                            .start();
                }
                break;
            case 1:
                _my_dates.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color_unable));
                _my_interested.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color_active));
                _recommended.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color_unable));
                if (!hasTranlastion) {
                    new MyAnimatorSetHelper()
                            .refresh()
                            .setDuration(125)
                            .play(ObjectAnimator.ofFloat(_line, "translationX", CommonUtils.getRealX(_my_interested_line)))
                            .start();
                }
                break;
            case 2:
                _my_dates.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color_unable));
                _my_interested.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color_unable));
                _recommended.setTextColor(ContextCompat.getColor(getActivity(), R.color.tab_text_color_active));
                if (!hasTranlastion) {
                    new MyAnimatorSetHelper()
                            .refresh()
                            .setDuration(125)
                            .play(ObjectAnimator.ofFloat(_line, "translationX", CommonUtils.getRealX(_recommended_line)))
                            .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {
                                @Override
                                public void onAnimationEnd() {
                                    MyFacade.get().sendUINotification("UiUpdateRecommendEvents");
                                }
                            })
                            .start();
                }
                break;
        }
        // The restore flag suppresses exactly one animation.
        if (hasTranlastion) hasTranlastion = false;
    }


    @Override
    public void onResume() {
        super.onResume();
        NotificationVM.register(this);
        // The VM is looked up right after registering, so it is always present here.
        NotificationVM.get().fetchData();
        notifyMyEventChanged();
        updateFavoriteBadge();
        updateRecommendBadge();
        ExpectingUserManager.get().fetchMyExpectings();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        NotificationVM.remove();
    }

    /**
     * Starts from the fan notification count. Only when that is zero and nothing is published does
     * it use unread expecting users, and the S count is always added. Example: fan 0, published 0,
     * unread 5, S 2 gives 7; fan 3 with S 2 gives 5.
     */
    public void notifyMyEventChanged() {
        long count = FanNotificationProxy.get().getCount();
        if (count == 0 && MyEventManager.get().getPublishedCount() == 0) {
            count = ExpectingUserManager.get().getUnreadExpectingUsersCount();
        }
        count += CallLossProxy.get().getSCount();
        if (count > 0) {
            _badgeView.setText(count > 99 ? "99+" : String.valueOf(count));
            // Fades over 300ms only when the alpha is not already at the target, so repeated calls
            // do not restart the animation.
            if (_badgeView.getAlpha() != 1.0f) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(_badgeView, "alpha", 0f, 1f);
                animator.setDuration(300).start();
            }
        } else {
            // When the count is zero the text is left as it was, and the badge only fades out.
            if (_badgeView.getAlpha() != 0.0f) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(_badgeView, "alpha", 1f, 0f);
                animator.setDuration(300).start();
            }
        }
    }

    public void updateRecommendBadge() {
        long count = RecommendEventManager.get().getUnreadList();
        // INVISIBLE keeps the recommended badge's space in the layout, while the favourite badge
        // below uses GONE.
        _recommendedBadgeView.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        _recommendedBadgeView.setText(count > 99 ? "99+" : String.valueOf(count));
    }

    public void updateFavoriteBadge() {
        long count = CallLossProxy.get().getRCount();
        _favBadgeView.setText(count > 99 ? "99+" : String.valueOf(count));
        _favBadgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    public void choosePage(int position) {
        // Uses the default smooth scroll, then re-sends the enable notification for the new page.
        _pager.setCurrentItem(position);
        checkCurrentPage();
    }

    public void checkCurrentPage() {
        // Disable is always sent; an index outside 0 to 2 leaves every tab disabled.
        MyFacade.get().sendUINotification("EventUiDisableDrawer");
        switch (_pager.getCurrentItem()) {
            case 0:
                MyFacade.get().sendUINotification("EventUiEnableMyEvent");
                break;
            case 1:
                MyFacade.get().sendUINotification("EventUiEnableMyFollow");
                break;
            case 2:
                MyFacade.get().sendUINotification("EventUiEnableRecommend");
                break;
            default:
                break;
        }
    }
}
