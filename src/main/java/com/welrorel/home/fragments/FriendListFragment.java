/*
 * Shows the friend list to a signed-in player, or a guest prompt otherwise, and works with
 * FriendListVM, which it registers on resume and removes when its view is destroyed. xUtils
 * injects the views and binds the @Event click methods. Pulling the list down sends
 * "FetchFriends". The mediator then calls back into notifyDataChanged, refreshComplete and the
 * connection methods to update the list, stop the refresh header and show or hide the network
 * error frame.
 */
package com.welrorel.home.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.branch.Branch;
import com.welrorel.chat.MyPtrClassicFrameLayout;
import com.welrorel.coredata.MyFacade;
import com.welrorel.home.activities.PlayTutorialActivity;
import com.welrorel.home.adapters.FriendListAdapter;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.ui.FSListView.FSListView;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class FriendListFragment extends Fragment {
    /**
     * Created only on the player path of onCreateView, so it stays null for guests.
     */
    private FriendListAdapter _adapter;

    @ViewInject(R.id.guest_layout)
    private View _guestLayout;

    @ViewInject(R.id.guest_how_to_play)
    private TextView _howToPlay;

    @ViewInject(R.id.friend_list_error_frame)
    private RelativeLayout _layoutNetworkError;
    @ViewInject(R.id.friend_list_view)
    private FSListView _listView;
    @ViewInject(R.id.friend_list_ptr_layout)
    private MyPtrClassicFrameLayout chat_ptr_layout;

    public FriendListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friend_list, container, false);

        // Fills the @ViewInject fields from the inflated view and binds the @Event click methods;
        // every field used below depends on this running first.
        x.view().inject(this, view);
        if (PlayerProxy.get().isPlayer()) {
            _adapter = new FriendListAdapter(getActivity(), _listView);

            _listView.setAdapter(_adapter);

            chat_ptr_layout.setRelatedListView(_listView);
            AfsSimpleStyleHeader _header = new AfsSimpleStyleHeader(getContext());

            chat_ptr_layout.setHeaderView(_header);
            chat_ptr_layout.addPtrUIHandler(_header);
            chat_ptr_layout.setLastUpdateTimeRelateObject(this);
            chat_ptr_layout.setPtrHandler(new PtrHandler() {
                @Override
                public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                    // A pull may start a refresh only when the list is scrolled to its top, as
                    // judged by the library helper on _listView.
                    return PtrDefaultHandler.checkContentCanBePulledDown(frame, _listView, header);
                }

                @Override
                public void onRefreshBegin(PtrFrameLayout frame) {
                    // FriendListVM.fetchFriends handles this and sends
                    // "UIFriendListRefreshComplete" on both its busy and normal paths, which
                    // reaches refreshComplete and stops the header.
                    MyFacade.get().sendAsyncNotification("FetchFriends");
                }
            });
        } else {
            //guest
            _guestLayout.setVisibility(View.VISIBLE);
            // Wraps the existing label text in an underline tag so it reads as a link.
            _howToPlay.setText(Html.fromHtml("<u>" + _howToPlay.getText().toString() + "</u>"));
        }

        return view;
    }

    @Event(R.id.guest_register_now)
    private void OnTapLoginNow(View v) {
        Branch.get().loginNow(getActivity());
    }

    @Event(R.id.guest_how_to_play)
    private void OnTapHowToPlay(View v) {
        Intent it = new Intent(getActivity(), PlayTutorialActivity.class);
        startActivity(it);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the notifications below are sent, so the mediator is there to receive
        // them; on a later resume it only swaps in this fragment.
        FriendListVM.register(this);
        // Fetches on each resume only in PLAYER mode; the mediator drops every notification in any
        // other mode anyway.
        if (PlayerProxy.get().getPlayerMode() == PlayerProxy.PlayerMode.PLAYER) {
            MyFacade.get().sendAsyncNotification("FetchFriends");
        }
        // Makes the mediator call notifyDataChanged so the adapter shows current data.
        MyFacade.get().sendUINotification("MESSAGE_UI_DISPLAY");
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FriendListVM.remove();
    }

    public void notifyDataChanged() {
        // Null for guests, whose view has no adapter.
        if (_adapter != null) {
            _adapter.refresh();
        }
    }

    public void refreshComplete() {
        chat_ptr_layout.refreshComplete();
    }

    public void onServerConnected() {
        _layoutNetworkError.setVisibility(View.GONE);
    }

    public void onServerDisconnected() {
        _layoutNetworkError.setVisibility(View.VISIBLE);
    }
}
