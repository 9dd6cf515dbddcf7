/*
 * Shows the user's rose recharge records as a paged list. onCreate registers
 * RoseRechargeRecordsVM, clears the cached records in RoseManager and requests the first page,
 * then attaches a load-more footer that asks RoseManager for the next page when the list is
 * scrolled to its end. Server results come back through the mediator, which calls fetchSuccess,
 * fetchFailure or loadMoreFinished. Each of these goes through refresh, which redraws the adapter
 * from RoseManager's list. finish removes the mediator, so later fetch notifications no longer
 * reach this activity.
 */
package com.welrorel.giftshop.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.RoseRechargeRecordsAdapter;
import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.home.fragments.SimpleFooterView;
import com.welrorel.host.R;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RoseRechargeRecordsActivity extends AppCompatActivity {

    @ViewInject(R.id.rose_buy_history_list_view)
    private ListView listView;

    @ViewInject(R.id.rose_buy_history_list_view_more)
    private LoadMoreListViewContainer _loadMoreContainer;

    private SimpleFooterView footerView;

    @ViewInject(R.id.rose_buy_none)
    private View none;

    private RoseRechargeRecordsAdapter roseRechargeRecordsAdapter = new RoseRechargeRecordsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rose_activity_buy_history);
        // Fields marked with ViewInject are filled here, so this must run before listView,
        // _loadMoreContainer or none are used below.
        x.view().inject(this);
        MyFacade.setContext(this);
        // Registered before the fetch starts, so a result that arrives early still finds a
        // mediator to deliver it to.
        RoseRechargeRecordsVM.register(this);

        // Clearing first keeps records left over from an earlier visit out of the new list, since
        // the fetch fills RoseManager's shared list.
        RoseManager.get().clearRechargeRecords();
        RoseManager.get().fetchRechargeRecordsFromServer();

        listView.setAdapter(roseRechargeRecordsAdapter);


        footerView = new SimpleFooterView(this);
        footerView.setNetworkProgress();
        // The footer stays hidden until the load-more container shows it during a page request.
        footerView.setVisibility(View.GONE);
        _loadMoreContainer.setLoadMoreView(footerView);
        _loadMoreContainer.setLoadMoreUIHandler(footerView);
        _loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                RoseManager.get().fetchRechargeRecordsMore();
            }
        });
    }

    /**
     * Runs on both success and failure, so the empty view reflects whatever RoseManager holds,
     * e.g. a failed first fetch leaves zero records and shows it.
     */
    private void refresh() {
        if(RoseManager.get().getRechargeRecords().size() == 0) {
            none.setVisibility(View.VISIBLE);
        }
        else {
            none.setVisibility(View.GONE);
        }
        roseRechargeRecordsAdapter.refresh();
    }

    public void loadMoreFinished() {
        refresh();
        // The second argument tells the container whether more pages exist; when it is false, no
        // further onLoadMore calls are made.
        _loadMoreContainer.loadMoreFinish(false, RoseManager.get().hasMoreRechargeRecords());
    }

    @Event(R.id.rose_buy_history_button_back)
    private void onTapBack(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(this);
        // If the mediator already exists, register points it at this activity, so calling it
        // again here after onCreate is harmless.
        RoseRechargeRecordsVM.register(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPause(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Removing the mediator here stops further fetch notifications from calling into a closing
        // activity.
        RoseRechargeRecordsVM.remove();
    }

    public void fetchSuccess() {
        refresh();
    }

    public void fetchFailure() {
        refresh();
    }
}
