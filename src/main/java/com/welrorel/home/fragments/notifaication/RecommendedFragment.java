/*
 * Shows the recommended events list with pull-to-refresh and load-more, filled from
 * RecommendEventManager's cache. Loading runs on background threads that fill the cache and then
 * send UI notifications. RecommendedVM receives those notifications and calls back into
 * notifyDataChanged and loadMoreFinish. The mediator is registered when the activity is created
 * and on each resume, and removed when the view is destroyed. Whether the adapter is actually
 * updated depends on RecommendedVM's drawing flag.
 */
package com.welrorel.home.fragments.notifaication;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welrorel.chat.MyPtrClassicFrameLayout;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.RecommendEventEntity;
import com.welrorel.event.model.RecommendEventManager;
import com.welrorel.home.adapters.RecommendedListAdapter;
import com.welrorel.home.fragments.AfsSimpleStyleHeader;
import com.welrorel.home.fragments.SimpleFooterView;
import com.welrorel.host.R;
import com.welrorel.ui.FSListView.FSListView;
import com.melnedor.ThreadHelper;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RecommendedFragment extends Fragment {

    @ViewInject(R.id.recommended_list)
    private FSListView listView;
    @ViewInject(R.id.recommended_list_loadmore)
    private LoadMoreListViewContainer loadMoreFooter;
    @ViewInject(R.id.recommended_list_ptr)
    private MyPtrClassicFrameLayout pullHeader;

    @ViewInject(R.id.notification_recommended_none_layout)
    private View _none;

    private RecommendedListAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_recommended_list,container,false);
        // xUtils fills the @ViewInject fields from the inflated view; they stay null until this
        // runs, so no field may be used before it.
        x.view().inject(this,view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new RecommendedListAdapter(getActivity(), listView, R.layout.recommended_list_item, R.id.recommend_list_item_front, R.id.recommend_list_item_back);
        listView.setAdapter(adapter);
        // Registering after setAdapter means a notification that arrives at once already finds a
        // non-null adapter in notifyDataChanged.
        RecommendedVM.register(this);
        AfsSimpleStyleHeader header = new AfsSimpleStyleHeader(getContext());
        pullHeader.setRelatedListView(listView);
        pullHeader.setHeaderView(header);
        pullHeader.addPtrUIHandler(header);
        pullHeader.setLastUpdateTimeRelateObject(this);

        pullHeader.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh only starts when the list is scrolled to its top, as judged by
                // the library's default check against listView.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                x.task().run(new Runnable() {
                    @Override
                    public void run() {
                        // The 600 ms pause comes before the cache fill on the background task, so
                        // the refresh header stays visible at least that long before
                        // notifyDataChanged calls refreshComplete.
                        ThreadHelper.sleep(600);
                        RecommendEventManager.get().fillCache();
                        MyFacade.get().sendUINotification("UiUpdateRecommendEvents");
                        // Passing true as morePage after a refresh leaves the load-more footer
                        // ready to fetch another page.
                        MyFacade.get().sendUINotification("UiRecommendLoadMoreFinish", true);
                    }
                });

            }
        });

        SimpleFooterView footer = new SimpleFooterView(getContext());
        footer.setVisibility(View.GONE);
        footer.setNoMoreText(getString(R.string.event_load_no_more));
        loadMoreFooter.setLoadMoreView(footer);
        loadMoreFooter.setLoadMoreUIHandler(footer);
        loadMoreFooter.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // Runs off the main thread in a background task, like the refresh path.
                x.task().run(new Runnable() {
                    @Override
                    public void run() {
                        RecommendEventManager.get().fillCache();
                        MyFacade.get().sendUINotification("UiUpdateRecommendEvents");
                        // Passing false tells the footer that no page follows, so it shows the
                        // no-more text set above and stops asking for more.
                        MyFacade.get().sendUINotification("UiRecommendLoadMoreFinish", false);
                    }
                });
            }
        });





    }

    @Override
    public void onResume() {
        super.onResume();
        RecommendedVM.register(this);
        // The resume-time fill runs on a plain thread rather than x.task(); the notification it
        // sends redraws the list with whatever the cache then holds.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RecommendEventManager.get().fillCache();
                MyFacade.get().sendUINotification("UiUpdateRecommendEvents");
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops notes from reaching a fragment whose views are gone; onResume
        // registers the mediator again when the view returns.
        RecommendedVM.remove();

    }

    public void loadMoreFinish(boolean morePage) {
        // The first argument reports a non-empty result, and morePage is passed through as the
        // library's has-more flag.
        loadMoreFooter.loadMoreFinish(false, morePage);
    }

    public void notifyDataChanged(List<RecommendEventEntity> data) {
        // The adapter is updated only while RecommendedVM allows drawing, but refreshComplete and
        // the empty-state switch below run in either case. For example, a null or empty list shows
        // _none and hides the whole pull layout, list included.
        if(RecommendedVM.get().canDrawUI()) {
            adapter.setData(data);
            adapter.notifyDataSetChanged();
        }
        pullHeader.refreshComplete();
        if(data == null || data.isEmpty()) {
            _none.setVisibility(View.VISIBLE);
            pullHeader.setVisibility(View.GONE);
        } else {
            _none.setVisibility(View.GONE);
            pullHeader.setVisibility(View.VISIBLE);
        }
    }

    public void onReleaseData() {
        // Called when drawing is disabled, so the list stops showing rows from the old data.
        adapter.clear();
        adapter.notifyDataSetInvalidated();
    }


}
