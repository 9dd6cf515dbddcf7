/*
 * Shows the user's followed events in a swipeable list, or an empty-state view when there are
 * none, and is refreshed from outside through notifyDataChanged. onCreateView inflates the layout,
 * lets xUtils inject the list and empty view and bind the find tap, builds the adapter, and
 * registers a MyFavoriteEventVM mediator that later pushes FollowEventManager data in. The
 * mediator is removed in onDestroyView and registered again in onResume. The find button only
 * posts a UI notification through the facade.
 */
package com.welrorel.home.fragments.notifaication;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.home.adapters.MyFavoriteEventAdapter;
import com.welrorel.host.R;
import com.welrorel.ui.FSListView.FSListView;
import com.welrorel.ui.MyViewPager;

import java.util.List;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyFavoriteEventFragment extends Fragment {
    @ViewInject(R.id.my_interested_list)
    private FSListView _listView;

    @ViewInject(R.id.notification_interested_none_layout)
    private View _none;

    private MyFavoriteEventAdapter _adapter;

    private MyViewPager _viewPager;

    /**
     * Must be called before onCreateView, because the reference is copied into the list view
     * there, so a later call does not reach a list that is already built.
     */
    public void setViewPager(MyViewPager viewPager) {
        _viewPager = viewPager;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_favorite_event_list, container, false);
        x.view().inject(this, rootView);

        _adapter = new MyFavoriteEventAdapter(getActivity(),_listView,R.layout.my_interested_list_item,
                R.id.my_interested_list_item_front, R.id.my_interested_list_item_back);
        _listView.setAdapter(_adapter);
        _listView.viewPager = _viewPager;
        _listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any scroll state change, including the return to idle, closes every swiped-open
                // row.
                _adapter.closeAllItems();
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
        MyFavoriteEventVM.register(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MyFavoriteEventVM.register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        MyFavoriteEventVM.remove();
    }

    @Event(R.id.notification_interested_find_layout)
    private void onTapFindEvent(View v) {
        MyFacade.get().sendUINotification("UiFindEvent");
    }

    public void notifyDataChanged(List<GhostEventEntity> data) {
        _adapter.setData(data);
        _adapter.notifyDataSetChanged();
        // Null and empty lists both show the empty-state view, and the adapter still receives the
        // null.
        if (data == null || data.isEmpty()) {
            _none.setVisibility(View.VISIBLE);
        } else {
            _none.setVisibility(View.GONE);
        }
    }
}
