/*
 * Fragment showing the player's followed events in a list with pull-to-refresh and load-more,
 * driven by MyFollowEventVM. Gestures only post async notifications, FollowEventPN to refresh and
 * FollowEventLM for the next page; results come back through the mediator, which calls
 * notifyDataChanged, onNewFinish and onLoadMoreFinish. The mediator is registered in onCreateView
 * and again in onResume, where nothing happens if it is still present, and removed in
 * onDestroyView. An empty or null list swaps the list for a placeholder view.
 */
package com.welrorel.home.fragments.notifaication;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrorel.chat.MyPtrClassicFrameLayout;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.FollowEventEntity;
import com.welrorel.home.adapters.FollowEventAdapter;
import com.welrorel.home.fragments.AfsSimpleStyleHeader;
import com.welrorel.home.fragments.SimpleFooterView;
import com.welrorel.host.R;
import com.welrorel.ui.FSListView.FSListView;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyFollowEventFragment extends Fragment {

    private FollowEventAdapter _adapter;

    @ViewInject(R.id.my_interested_list)
    private FSListView _listView;
    @ViewInject(R.id.my_interested_event_ptr)
    private MyPtrClassicFrameLayout pullHeader;
    @ViewInject(R.id.my_interested_event_loadmore)
    private LoadMoreListViewContainer loadMoreFooter;

    @ViewInject(R.id.notification_interested_none_layout)
    private View _none;

    public MyFollowEventFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_favorite_event_list, container, false);
        // Binds the @ViewInject fields and the @Event handler to the inflated view; those fields
        // stay null until this runs.
        x.view().inject(this, view);
        MyFollowEventVM.register(this);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The front and back item view ids are passed to FollowEventAdapter along with the list
        // and its row layout.
        _adapter = new FollowEventAdapter(getActivity(), _listView, R.layout.my_interested_list_item, R.id.my_interested_list_item_front, R.id.my_interested_list_item_back);
        _listView.setAdapter(_adapter);

        AfsSimpleStyleHeader header = new AfsSimpleStyleHeader(getContext());
        pullHeader.setRelatedListView(_listView);
        pullHeader.setHeaderView(header);
        pullHeader.addPtrUIHandler(header);
        // Keys the last-update time kept by the header to this fragment instance.
        pullHeader.setLastUpdateTimeRelateObject(this);
        pullHeader.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                MyFacade.get().sendAsyncNotification("FollowEventPN");
                // A refresh reports the footer as not empty with more to load, so load-more works
                // again after it had reached the end.
                loadMoreFooter.loadMoreFinish(false, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is allowed only when the list itself can be pulled down, judged on
                // _listView rather than the content view passed in.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, _listView, header);
            }
        });

        SimpleFooterView footer = new SimpleFooterView(getContext());
        // The footer starts hidden; its no-more text comes from event_load_no_more.
        footer.setVisibility(View.GONE);
        footer.setNoMoreText(getString(R.string.event_load_no_more));
        loadMoreFooter.setLoadMoreView(footer);
        loadMoreFooter.setLoadMoreUIHandler(footer);
        loadMoreFooter.setLoadMoreHandler(new LoadMoreHandler()
        {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                MyFacade.get().sendAsyncNotification("FollowEventLM");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again on return to the fragment in case the mediator was removed; if one still
        // exists it keeps the fragment it was created with.
        MyFollowEventVM.register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyFollowEventVM.remove();
    }

    @Event(R.id.notification_interested_button_find_event)
    private void onTapFindEvent(View view) {
        MyFacade.get().sendUINotification("UiFindEvent");
    }

    /**
     * Data reaches the adapter only while the mediator allows drawing, but the placeholder switch
     * happens either way; any exception, including one from a missing mediator, is logged and
     * swallowed.
     */
    public void notifyDataChanged(List<FollowEventEntity> list) {
        try {
            if (MyFollowEventVM.get().canDrawUI()) {
                _adapter.setData(list);
                _adapter.notifyDataSetChanged();
            }

            if(list == null || list.isEmpty())
            {
                pullHeader.setVisibility(View.GONE);
                _none.setVisibility(View.VISIBLE);
            }
            else
            {
                _none.setVisibility(View.GONE);
                pullHeader.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            LogUtil.e("error", e);
        }
    }

    public void onReleaseData() {
        // Clears the adapter and invalidates the list so no stale rows stay drawn while drawing is
        // disabled.
        _adapter.clear();
        _adapter.notifyDataSetInvalidated();
    }

    public void onNewFinish() {
        pullHeader.refreshComplete();
    }

    /**
     * Passes false as the empty-result flag; hasMore comes from the FollowEventUiLMF notification
     * body.
     */
    public void onLoadMoreFinish(boolean hasMore) {
        loadMoreFooter.loadMoreFinish(false, hasMore);
    }
}
