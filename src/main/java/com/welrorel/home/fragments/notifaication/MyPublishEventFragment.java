/*
 * Shows the user's published events in a pull-to-refresh, load-more list, plus a row of users who
 * are expecting them when no ongoing event exists. Pull and load-more gestures only post async
 * notifications, and the results come back through the MyPublishEventVM mediator. The mediator
 * calls notifyDataChanged, onNewFinish, onLoadMoreFinish, onReleaseData and the two refresh
 * methods. It is registered in onResume and removed in onDestroyView. notifyDataChanged redraws
 * the list only while the mediator's canDrawUI flag is set. refreshExpectedViews creates the
 * expected-user adapter and sizes the row, and refreshExpectedPhoto reuses that adapter to update
 * the unread badge and the row width.
 */
package com.welrorel.home.fragments.notifaication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.chat.MyPtrClassicFrameLayout;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.model.ExpectingUserManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.home.activities.FriendDetailActivity;
import com.welrorel.home.activities.LocalDetailActivity;
import com.welrorel.home.activities.PeopleDetailActivity;
import com.welrorel.home.adapters.ExpectedAdapter;
import com.welrorel.home.adapters.MyDateListAdapter;
import com.welrorel.home.fragments.AfsSimpleStyleHeader;
import com.welrorel.home.fragments.SimpleFooterView;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.ui.FSListView.FSListView;
import com.welrorel.ui.HorizontalListView;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyPublishEventFragment extends Fragment {


    @ViewInject(R.id.my_publish_event_list)
    private FSListView _listView;

    @ViewInject(R.id.my_publish_event_ptr)
    private MyPtrClassicFrameLayout pullHeader;

    @ViewInject(R.id.my_publish_event_loadmore)
    private LoadMoreListViewContainer loadMoreFooter;

    @ViewInject(R.id.notification_my_dates_none_layout)
    private View _none;

    private MyDateListAdapter _adapter;

    @ViewInject(R.id.my_publish_want_you_badge)
    private TextView _wantYouBadge;

    @ViewInject(R.id.my_publish_want_you_badge_sum)
    private TextView _wantYouBadgeSum;

    @ViewInject(R.id.my_publish_want_you_list)
    private HorizontalListView _wantYouList;

    @ViewInject(R.id.my_publish_want_you_list_layout)
    private View _wantYouListLayout;

    @ViewInject(R.id.my_publish_want_you_layout)
    private View _wantYouLayout;


    private ExpectedAdapter expectedAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_my_published_event_list, container, false);
        // Fills every @ViewInject field and binds the @Event handlers. Those fields stay null
        // until this runs, so onActivityCreated depends on onCreateView having run first.
        x.view().inject(this, contentView);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MyEventManager.register();
        _adapter = new MyDateListAdapter(getActivity(), _listView);
        _listView.setAdapter(_adapter);
        final AfsSimpleStyleHeader header = new AfsSimpleStyleHeader(getContext());
        pullHeader.setRelatedListView(_listView);
        pullHeader.setHeaderView(header);
        pullHeader.addPtrUIHandler(header);
        pullHeader.setLastUpdateTimeRelateObject(this);
        pullHeader.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view2) {
                // A refresh may start only when _listView itself is scrolled to its top; the
                // frame's own content view is not checked.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, _listView, view2);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // The refresh only posts a request, and the header stays in its refreshing state
                // until onNewFinish calls refreshComplete. Passing hasMore true to the footer
                // re-enables load-more after a fresh first page.
                MyFacade.get().sendAsyncNotification("MyEventPullNew");
                loadMoreFooter.loadMoreFinish(false, true);
            }
        });

        final SimpleFooterView footerView = new SimpleFooterView(getContext());
        // The footer starts hidden; the load-more container drives it through the UI handler set
        // just below.
        footerView.setVisibility(View.GONE);
        footerView.setNoMoreText(getString(R.string.event_load_no_more));
        loadMoreFooter.setLoadMoreView(footerView);
        loadMoreFooter.setLoadMoreUIHandler(footerView);
        loadMoreFooter.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // This only requests the next page; onLoadMoreFinish reports back whether more
                // remain.
                MyFacade.get().sendAsyncNotification("MyEventLoadMore");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // From here until onDestroyView the mediator routes facade notifications to this fragment.
        MyPublishEventVM.register(this);
        ExpectingUserManager.get().fetchMyExpectings();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyPublishEventVM.remove();
    }


    @Event(R.id.my_publish_event_tap_publish)
    private void onTapPublish(View v) {
        MyFacade.get().sendUINotification("EventUiPublishFromMyEventList");
    }

    /**
     * Called with MyEventManager's full list. The adapter is replaced only while canDrawUI is set,
     * but the empty-state toggle and refreshExpectedViews always run. A null or empty list hides
     * the pull layout and shows _none.
     */
    public void notifyDataChanged(List<MyEventEntity> entities) {
        ExpectingUserManager.get().fetchMyExpectings();
        if (MyPublishEventVM.get().canDrawUI()) {
            _adapter.setData(entities);
            _adapter.notifyDataSetChanged();
        }
        if (entities == null || entities.size() == 0) {
            pullHeader.setVisibility(View.GONE);
            _none.setVisibility(View.VISIBLE);
        } else {
            _none.setVisibility(View.GONE);
            pullHeader.setVisibility(View.VISIBLE);
        }
        // This reads the adapter's entities, so while drawing is disabled it counts whatever the
        // adapter last held.
        refreshExpectedViews();
    }

    /**
     * Runs when the tab is left: empties the list and hides the expected-user row until the next
     * redraw.
     */
    public void onReleaseData() {
        _adapter.clear();
        _adapter.notifyDataSetInvalidated();
        _wantYouLayout.setVisibility(View.GONE);
    }

    /**
     * Ends the header animation that began when the user pulled.
     */
    public void onNewFinish() {
        pullHeader.refreshComplete();
    }

    /**
     * The false first argument marks the page as non-empty. When hasMore is false, the footer
     * shows the no-more text set in onActivityCreated.
     */
    public void onLoadMoreFinish(boolean hasMore) {
        loadMoreFooter.loadMoreFinish(false, hasMore);
    }

    /**
     * Shows the expected-user row only when at least one user is expecting and no event is
     * ongoing. Example: entities with states 1, 1 and 2, one of the state-1 entries having ID
     * "empty", give a count of 1, so the row is hidden.
     */
    public void refreshExpectedViews() {
        List<MyEventEntity> entities = _adapter.getEntities();
        int onGoingEventCount = 0;
        if (entities != null)
            for (MyEventEntity eventEntity : entities) {
                // State 1 counts as ongoing; entries whose ID is "empty" are skipped.
                if (eventEntity.getState() == 1 && !eventEntity.getEventID().equals("empty")) {
                    onGoingEventCount++;
                }

            }

        if (ExpectingUserManager.get().getExpectingUsersFromMemoryOrSQL().size() != 0 && onGoingEventCount == 0) {
            _wantYouLayout.setVisibility(View.VISIBLE);
            // Created once and reused; refreshExpectedPhoto does nothing until this has happened.
            if (expectedAdapter == null) {
                expectedAdapter = new ExpectedAdapter();
                _wantYouList.setAdapter(expectedAdapter);
            }
            // Counts how many 36dp avatars fit after reserving 76dp. Example at 2px per dp with a
            // 400px-wide row: (400 - 152) / 72 = 3 by integer division.
            int maxWidthCount = (_wantYouListLayout.getWidth() - LocalDisplay.dp2px(76)) / LocalDisplay.dp2px(36);
            int widthCount = ExpectingUserManager.get().getExpectingUsersFromMemoryOrSQL().size();
            // The badge shows the full count, capped as "99+", even when fewer avatars fit.
            _wantYouBadge.setText(widthCount > 99 ? "99+" : String.valueOf(widthCount));

            widthCount = widthCount > maxWidthCount ? maxWidthCount : widthCount;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _wantYouList.getLayoutParams();
            layoutParams.width = LocalDisplay.dp2px(widthCount * 36);
            _wantYouList.setLayoutParams(layoutParams);
            // This sets the width again; once the row has been laid out it is capped like above.
            refreshExpectedPhoto();

            // The listener is replaced on every call, and it reads the adapter's current item at
            // tap time.
            _wantYouList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // The user's own entry opens the local profile. A friend is selected in
                    // PeopleAccessor before FriendDetailActivity opens. Anyone else is opened by
                    // uid and nickname extras.
                    if (expectedAdapter.getItem(i).getUid().equals(PlayerProxy.get().getUID())) {
                        Intent intent = new Intent(getActivity(), LocalDetailActivity.class);
                        startActivity(intent);
                    } else if (PeopleAccessor.get().findFriendEntity(expectedAdapter.getItem(i).getUid()) != null) {
                        PeopleAccessor.get().selectFriend(PeopleAccessor.get().findFriendEntity(expectedAdapter.getItem(i).getUid()));
                        Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), PeopleDetailActivity.class);
                        intent.putExtra("uid", expectedAdapter.getItem(i).getUid());
                        intent.putExtra("name", expectedAdapter.getItem(i).getNickname());
                        startActivity(intent);
                    }
                    // Each tap marks that user read, then asks the mediator to run
                    // refreshExpectedPhoto so the unread badge updates.
                    ExpectingUserManager.get().read(expectedAdapter.getItem(i));
                    MyFacade.get().sendUINotification("UiRefreshExpectedPhoto");
                }
            });
        } else {
            _wantYouLayout.setVisibility(View.GONE);
        }
    }


    public void refreshExpectedPhoto() {
        if (expectedAdapter != null) {

            final int unreadCount = ExpectingUserManager.get().getUnreadExpectingUsersCount();
            _wantYouBadgeSum.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
            // Unread users are shown as "+N", capped at "+99", and the badge is hidden at zero.
            _wantYouBadgeSum.setText(unreadCount>99? "+99":("+" + unreadCount));
            int widthCount = ExpectingUserManager.get().getExpectingUsersFromMemoryOrSQL().size();
            // Before the first layout the row is 0 wide and gives no cap, so the full count is kept.
            if (_wantYouListLayout.getWidth() > 0) {
                int maxWidthCount = (_wantYouListLayout.getWidth() - LocalDisplay.dp2px(76)) / LocalDisplay.dp2px(36);
                widthCount = widthCount > maxWidthCount ? maxWidthCount : widthCount;
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _wantYouList.getLayoutParams();
            layoutParams.width = LocalDisplay.dp2px(widthCount * 36);
            _wantYouList.setLayoutParams(layoutParams);

            expectedAdapter.refresh();
        }
    }


    @Event(R.id.my_publish_want_you_badge)
    private void onTapBadge(View v){
        // Marks every expecting user read; the notification comes back through the mediator to
        // refreshExpectedPhoto.
        ExpectingUserManager.get().readAll();
        MyFacade.get().sendUINotification("UiRefreshExpectedPhoto");
    }
}
