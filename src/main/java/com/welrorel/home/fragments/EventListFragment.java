/*
 * Home list of events with pull-to-refresh and load-more. The fragment only draws rows and sends
 * requests: a pull sends the async notification EventPullNew, and reaching the end of the list
 * sends EventLoadMore. The paired EventListVM mediator receives the results and calls back into
 * the notify* and onServer* methods. The mediator is registered in onActivityCreated and removed
 * in onDestroyView, so those callbacks and the reload in onResume work only between the two. Each
 * row is drawn from the GhostEventManager cache entry for the row's event ID, not from the
 * HomeEventEntity itself.
 */
package com.welrorel.home.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrorel.branch.Branch;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HomeEventEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.activity.EventDetailActivity;
import com.welrorel.event.activity.MyPublishedEventActivity;
import com.welrorel.event.controller.AccessNumber;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.EventTimeController;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.home.activities.FriendDetailActivity;
import com.welrorel.home.activities.LocalDetailActivity;
import com.welrorel.home.activities.PeopleDetailActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.accessor.PeopleAccessor;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.ActivityState;
import com.melnedor.ThreadHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;
import in.srain.cube.views.loadmore.LoadMoreContainer;
import in.srain.cube.views.loadmore.LoadMoreHandler;
import in.srain.cube.views.loadmore.LoadMoreListViewContainer;
import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.io.File;
import java.util.List;
import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class EventListFragment extends Fragment {

    @ViewInject(R.id.date_list_ptr)
    private PtrClassicFrameLayout _ptrFrame;
    @ViewInject(R.id.date_list)
    private ListView _listView;
    @ViewInject(R.id.date_list_more)
    private LoadMoreListViewContainer _loadMoreContainer;
    @ViewInject(R.id.date_list_error_frame)
    private RelativeLayout _layoutNetworkError;
    /**
     * Created in onCreateView; the PTR frame and notifyNewlyComplete both use this one instance.
     */
    private AfsStyleHeader _header;
    /**
     * Its backing list is replaced in full by notifyDataChanged and emptied by onRelease; row taps
     * index into it by position.
     */
    private ListViewDataAdapter<HomeEventEntity> homeEventAdapter = new ListViewDataAdapter<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_list, container, false);
        // Fills the @ViewInject fields and binds the @Event handlers from the inflated view; every
        // field used below depends on this running first.
        x.view().inject(EventListFragment.this, view);

        // Passing this gives the adapter the enclosing fragment that the inner, non-static
        // ViewHolder class needs for getResources, getString and startActivity.
        homeEventAdapter.setViewHolderClass(this, ViewHolder.class);
        this._listView.setAdapter(homeEventAdapter);

        // The same object is both the header view and a UI handler, so it receives the frame's
        // pull and refresh callbacks.
        _header = new AfsStyleHeader(MyFacade.getContext());
        _header.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        _ptrFrame.setHeaderView(_header);
        _ptrFrame.addPtrUIHandler(_header);
        _ptrFrame.setLastUpdateTimeRelateObject(this);
        _ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View header) {
                // Pulling down is allowed only when _listView can't scroll further up; the check
                // uses _listView, not the content view the frame passes in.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, _listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // Only requests new data. The frame stays in the refreshing state until
                // EventListVM calls notifyNewlyComplete or notifyNewlyFail, which call
                // refreshComplete.
                MyFacade.get().sendAsyncNotification("EventPullNew");
            }
        });
        // A resistance of 1.7 makes the header move less than the finger. A pull of 1.2 times the
        // header height triggers a refresh, and with pull-to-refresh on it triggers on reaching
        // that point rather than on release. The header stays visible during the refresh, and the
        // close durations are 200 ms and 1000 ms.
        _ptrFrame.setResistance(1.7f);
        _ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        _ptrFrame.setDurationToClose(200);
        _ptrFrame.setDurationToCloseHeader(1000);
        _ptrFrame.setPullToRefresh(true);
        _ptrFrame.setKeepHeaderWhenRefresh(true);

        // The footer starts hidden and is given to the container both as its view and as its UI
        // handler, so it receives the load-more state callbacks.
        final LoadMoreFooterView footerView = new LoadMoreFooterView(getContext());
        footerView.setVisibility(View.GONE);
        _loadMoreContainer.setLoadMoreView(footerView);
        _loadMoreContainer.setLoadMoreUIHandler(footerView);
        _loadMoreContainer.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                // The result comes back as EventUiLoadMoreFinished, which EventListVM turns into a
                // call to notifyOldComplete.
                MyFacade.get().sendAsyncNotification("EventLoadMore");
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Registered here, before onResume runs, because onResume calls EventListVM.get() to reach
        // the mediator registered at this point.
        EventListVM.register(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the rows from HomeEventManager's cache each time the screen comes back.
        EventListVM.get().refreshListView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Event(type = AdapterView.OnItemClickListener.class, value = R.id.date_list)
    private void onTapListItem(AdapterView<?> parent, View view, int position, long id) {
        HomeEventEntity entity = homeEventAdapter.getDataList().get(position);
        // An event that MyEventManager has a record for opens MyPublishedEventActivity. Any other
        // event records follow source 1 through StatAccessor and opens EventDetailActivity. Both
        // receive the event ID in the extra "eID".
        if (EventListVM.get().checkIsPublished(entity.getEventID())) {
            String eID = entity.getEventID();
            Intent intent = new Intent(getActivity(), MyPublishedEventActivity.class);
            intent.putExtra("eID", eID);
            startActivity(intent);
        } else {
            StatAccessor.get().setFollowEventWhere(1);
            Intent intent = new Intent(getActivity(), EventDetailActivity.class);
            intent.putExtra("eID", entity.getEventID());
            startActivity(intent);
        }
    }

    @Event(R.id.date_list_header)
    private void onTapHeader(View v) {
        // Tapping the header scrolls the list back to its first row.
        _listView.smoothScrollToPosition(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Paired with the registration in onActivityCreated, so notifications stop reaching this
        // fragment once its views are destroyed.
        EventListVM.remove();
    }

    public void notifyDataChanged(List<HomeEventEntity> data) {
        // An empty list is ignored and the rows already shown stay; only onRelease clears them. A
        // non-empty list replaces the contents in full: 10 rows shown and 12 received leaves
        // exactly those 12.
        if (!data.isEmpty()) {
            this.homeEventAdapter.getDataList().clear();
            this.homeEventAdapter.getDataList().addAll(data);
            this.homeEventAdapter.notifyDataSetChanged();


        }
    }

    public void notifyNewlyComplete() {
        // Shows the completion GIF and reports the load-more state as non-empty with more to load.
        // It then waits 1000 ms before refreshComplete, so the GIF is seen while the header is
        // still open; the header's onUIReset later stops the spin and removes that GIF.
        _header.handleSuccess();
        _loadMoreContainer.loadMoreFinish(false, true);
        ThreadHelper.runDelay(1000, new Runnable() {
            @Override
            public void run() {
                _ptrFrame.refreshComplete();
            }
        });

    }

    public void notifyNewlyFail() {
        // On failure the frame closes at once, with no success GIF.
        this._ptrFrame.refreshComplete();
    }

    public void notifyOldComplete(boolean hasMore) {
        // hasMore comes from the EventUiLoadMoreFinished body; false tells the container that
        // nothing more is left to load.
        _loadMoreContainer.loadMoreFinish(false, hasMore);
    }

    /**
     * The network-error frame is hidden on reconnect and shown again by onServerDisconnected.
     */
    public void onServerConnected() {
        this._layoutNetworkError.setVisibility(View.GONE);
    }

    public void onServerDisconnected() {
        this._layoutNetworkError.setVisibility(View.VISIBLE);
    }

    public void onRelease() {
        // Empties the rows and invalidates the adapter; a later notifyDataChanged with data fills
        // it again.
        this.homeEventAdapter.getDataList().clear();
        this.homeEventAdapter.notifyDataSetInvalidated();
    }

    /**
     * Binds one item_date_list row. Its fields are injected in createView, so showData depends on
     * createView having run for this holder.
     */
    private class ViewHolder extends ViewHolderBase<HomeEventEntity> {

        @ViewInject(R.id.date_item_title)
        private TextView _title;
        @ViewInject(R.id.date_item_photo)
        private CircleImageView _photoView;
        @ViewInject(R.id.date_item_time)
        private TextView _timeView;
        @ViewInject(R.id.date_item_location)
        private TextView _locationView;
        @ViewInject(R.id.date_item_cover)
        private FrameLayout _background;
        @ViewInject(R.id.date_item_distance)
        private TextView _distance;
        @ViewInject(R.id.date_item_distance_icon)
        private ImageView _distanceIcon;
        @ViewInject(R.id.date_item_profile_panel)
        private LinearLayout _profilePanel;
        @ViewInject(R.id.date_item_split)
        private TextView _splitView;
        @ViewInject(R.id.date_item_views)
        private TextView _interestView;
        @ViewInject(R.id.date_item_views_icon)
        private ImageView _interestIcon;
        @ViewInject(R.id.date_item_interests)
        private TextView followCountView;
        @ViewInject(R.id.date_item_interests_icon)
        private ImageView followIconView;
        @ViewInject(R.id.date_item_rose)
        private TextView tvRewardRose;

        @Override
        public View createView(LayoutInflater layoutInflater) {
            View v = layoutInflater.inflate(R.layout.item_date_list, null);
            x.view().inject(this, v);
            return v;
        }

        @Override
        public void showData(int position, HomeEventEntity itemData) {
            // If GhostEventManager has no cache entry for the event ID, showData returns at once
            // and the row's views keep whatever they last showed.
            final GhostEventEntity ghostEntity = GhostEventManager.get().cache.get(itemData.getEventID());
            if (ghostEntity == null) {
                return;
            }

            _title.setText(ghostEntity.getTitle());
            // Access and favorite counts are formatted through AccessNumber, and each count and
            // its icon are hidden when the count is zero.
            final AccessNumber accessCount = new AccessNumber(ghostEntity.getAccessCount());
            _interestView.setText(accessCount.toString());
            _interestView.setVisibility((ghostEntity.getAccessCount() == 0) ? View.GONE : View.VISIBLE);
            _interestIcon.setVisibility((ghostEntity.getAccessCount() == 0) ? View.GONE : View.VISIBLE);

            followIconView.setVisibility((ghostEntity.getFavoriteCount() == 0) ? View.GONE : View.VISIBLE);
            followCountView.setVisibility((ghostEntity.getFavoriteCount() == 0) ? View.GONE : View.VISIBLE);
            final AccessNumber followCount = new AccessNumber(ghostEntity.getFavoriteCount());
            followCountView.setText(followCount.toString());

            // The panel is hidden only when both counts are zero, and the separator shows only
            // when both are non-zero. Access 3 with favorites 0 shows the panel and the access
            // count but no separator.
            _profilePanel.setVisibility((ghostEntity.getFavoriteCount() == 0 && ghostEntity.getAccessCount() == 0) ? View.GONE : View.VISIBLE);
            // The panel, like the distance icon below, is enabled only when the event's state
            // equals ActivityState.PUBLISHED.
            _profilePanel.setEnabled(ghostEntity.getState() == ActivityState.PUBLISHED.getValue());

            _splitView.setVisibility((ghostEntity.getFavoriteCount() == 0 || ghostEntity.getAccessCount() == 0) ? View.GONE : View.VISIBLE);

            String poserPath = ghostEntity.getPosterThumbPath();
            // A null path is replaced so the File can be built; a missing file leads to the image
            // request below.
            if (poserPath == null) poserPath = "";
            File poserFile = new File(poserPath);
            if (!poserFile.exists()) {
                _background.setBackground(null);

                // Poster not cached yet: request it and force a list refresh once it arrives
                Bundle args = new Bundle();
                args.putString("name", ghostEntity.getTitle());
                args.putString("domain", ghostEntity.getPosterDomain());
                args.putString("path", poserPath);
                // The command names the notification that EventListVM handles with an unthrottled
                // reload.
                args.putString("command", "EventUiChangedForce");
                MyFacade.get().sendNotification("EngineImagePull", args);
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(ghostEntity.getPosterThumbPath());
                _background.setBackground(new BitmapDrawable(getResources(), bitmap));
            }

            _locationView.setText(ghostEntity.getPlace());

            // The time text is the event's remind time from EventBuilder, formatted by
            // EventTimeController.
            _timeView.setText(EventTimeController.get().getTheDayStringAfterSomeSeconds(EventBuilder.get().getEventRemindTime(ghostEntity)));
            // The entity is stored as the tag so the click handler reads it back from the view.
            // The current player's own event opens LocalDetailActivity. A friend's event selects
            // that friend in PeopleAccessor and opens FriendDetailActivity. Anyone else's opens
            // PeopleDetailActivity with uid, thumbnail path and name as extras.
            _photoView.setTag(ghostEntity);
            _photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GhostEventEntity entity = (GhostEventEntity) v.getTag();
                    if (entity.getUserID().equals(PlayerProxy.get().getUID())) {
                        Intent intent = new Intent(getActivity(), LocalDetailActivity.class);
                        startActivity(intent);
                    } else if (PeopleAccessor.get().findFriendEntity(entity.getUserID()) != null) {
                        PeopleAccessor.get().selectFriend(PeopleAccessor.get().findFriendEntity(entity.getUserID()));
                        Intent intent = new Intent(getActivity(), FriendDetailActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), PeopleDetailActivity.class);
                        intent.putExtra("uid", entity.getUserID());
                        intent.putExtra("photoThumbPath", entity.getPhotoThumbPath());
                        intent.putExtra("name", entity.getName());
                        startActivity(intent);
                    }
                }
            });
            updatePhoto(ghostEntity);
            String distance = Branch.get().distanceToString(ghostEntity);
            _distanceIcon.setEnabled(ghostEntity.getState() == ActivityState.PUBLISHED.getValue());
            _distance.setText(distance);

            long rewardRose = ghostEntity.getRoses();
            // The rose label is shown only for a positive count and is formatted with the default
            // locale.
            tvRewardRose.setVisibility(rewardRose > 0 ? View.VISIBLE : View.GONE);
            tvRewardRose.setText(String.format(Locale.getDefault(),
                    getString(R.string.rose_index_reward), rewardRose));
        }

        /**
         * An event with a MyEventManager record, looked up by date ID, shows the current player's
         * photo when that file exists. Otherwise the event's photo thumbnail is used, and the
         * default avatar when that path is null or the file is missing.
         */
        private void updatePhoto(GhostEventEntity entity) {
            MyEventEntity myEventEntity = MyEventManager.get().findBySQL(entity.getDateID());
            if (myEventEntity != null) {
                File file = new File(PlayerProxy.get().getPhoto());
                if (file.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    _photoView.setImageBitmap(bitmap);
                    return;
                }
            }
            String photoPath = entity.getPhotoThumbPath() != null ? entity.getPhotoThumbPath() : "";
            File file = new File(photoPath);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                _photoView.setImageBitmap(bitmap);
            } else {
                _photoView.setImageResource(com.welrorel.ui.R.drawable.ic_default_avatar);
            }
        }

    }

}
