/*
 * Shows the user's rose withdrawal records as a paged list. onCreate registers
 * RoseWithdrawRecordsVM, clears RoseManager's cached withdrawal records and requests the first
 * page, then attaches a load-more footer that asks for later pages. Results come back through the
 * mediator as fetchSuccess, fetchFailure or loadMoreFinished. Each of these calls refresh, which
 * toggles the empty view by the record count and redraws the adapter. finish removes the mediator.
 */
package com.welrorel.giftshop.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.giftshop.RoseWithdrawalRecordsAdapter;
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

public class RoseWithdrawRecordsActivity extends AppCompatActivity {

    @ViewInject(R.id.rose_withdrawal_history_list_view)
    private ListView listView;

    @ViewInject(R.id.rose_withdraw_none)
    private View none;

    @ViewInject(R.id.rose_withdrawal_history_list_view_more)
    private LoadMoreListViewContainer _loadMoreContainer;

    private SimpleFooterView footerView;

    private RoseWithdrawalRecordsAdapter roseWithdrawalRecordsAdapter = new RoseWithdrawalRecordsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rose_activity_withdrawal_history);
        // Fills the ViewInject fields; it must run before listView, none or _loadMoreContainer are
        // used.
        x.view().inject(this);
        MyFacade.setContext(this);
        // Registered before the fetch starts, so its result has a mediator to arrive at.
        RoseWithdrawRecordsVM.register(this);

        // Clearing before fetching stops records from an earlier visit from mixing with the new
        // first page.
        RoseManager.get().clearWithdrawRecords();
        RoseManager.get().fetchWithdrawRecordsFromServer();

        listView.setAdapter(roseWithdrawalRecordsAdapter);
        footerView = new SimpleFooterView(this);
        footerView.setNetworkProgress();
        // The footer stays hidden until the container shows it for a page request.
        footerView.setVisibility(View.GONE);
        _loadMoreContainer.setLoadMoreView(footerView);
        _loadMoreContainer.setLoadMoreUIHandler(footerView);
        _loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                RoseManager.get().fetchWithdrawRecordsMore();
            }
        });
    }

    /**
     * A failed first fetch leaves zero records, so the empty view also appears after a failure.
     */
    private void refresh() {
        if(RoseManager.get().getWithdrawRecords().size() == 0) {
            none.setVisibility(View.VISIBLE);
        }
        else {
            none.setVisibility(View.GONE);
        }
        roseWithdrawalRecordsAdapter.refresh();
    }

    public void loadMoreFinished() {
        refresh();
        // The second argument reports whether more pages remain; when it is false, the container
        // makes no further onLoadMore calls.
        _loadMoreContainer.loadMoreFinish(false, RoseManager.get().hasMoreWithdrawRecords());
    }

    @Event(R.id.rose_withdrawal_history_button_back)
    private void onTapBack(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onResume(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");
        // Makes sure the mediator exists and points at this activity; calling register again is
        // harmless because an existing mediator is reused.
        RoseWithdrawRecordsVM.register(this);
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
        // Removing the mediator here stops later fetch notifications from calling into a closing
        // activity.
        RoseWithdrawRecordsVM.remove();
    }

    public void fetchSuccess() {
        refresh();
    }

    public void fetchFailure() {
        refresh();
    }
}
