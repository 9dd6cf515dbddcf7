/*
 * Runs the screen where a user manages an event they published: a header with the event's details,
 * a pull-to-refresh and load-more list of fans, and buttons to edit, share, stop or republish,
 * remove, and start matching. Data comes from MyPublishedEventVM, which the activity registers
 * with in onCreate. The VM's results come back through the public notify methods, which fill the
 * header, the fan list and the progress and result dialogs. User actions go back to the same VM as
 * fetch, load, close, republish and remove calls. Meet-success events arrive over EventBus on the
 * main thread, and finish always removes the VM instance.
 */
package com.welrorel.event.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.CallLossEntity;
import com.welrorel.coredata.entities.GhostEventEntity;
import com.welrorel.coredata.entities.HumanFanRelationshipEntity;
import com.welrorel.coredata.entities.MyEventEntity;
import com.welrorel.event.adapter.InterestViewHolder;
import com.welrorel.event.adapter.LossViewHolder;
import com.welrorel.event.controller.AccessNumber;
import com.welrorel.event.controller.CommonHelper;
import com.welrorel.event.controller.EventBuilder;
import com.welrorel.event.model.BlockedUserManager;
import com.welrorel.event.model.EventTimeController;
import com.welrorel.event.model.GhostEventManager;
import com.welrorel.event.model.MyEventManager;
import com.welrorel.home.fragments.SimpleFooterView;
import com.welrorel.host.R;
import com.welrorel.host.ShareUtil;
import com.welrorel.host.model.DefaultRegister;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.model.stat.StatUtils;
import com.welrorel.permissions.IPermission;
import com.welrorel.permissions.PermissionController;
import com.welrorel.rose.events.MeetSuccessEvent;
import com.welrorel.rose.views.RoseMatchDialog;
import com.welrorel.rose.views.RoseMeetSuccessDialog;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.ActivityState;
import com.welrorel.thrift.Gender;
import com.welrorel.ui.MissSheet;
import com.welrorel.ui.MyDialog;
import com.welrorel.ui.SheetAction;
import com.umeng.analytics.MobclickAgent;

import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;
import in.srain.cube.views.list.ViewHolderCreator;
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

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class MyPublishedEventActivity extends AppCompatActivity {
    @ViewInject(R.id.my_date_detail_ptr)
    private PtrClassicFrameLayout _ptrFrame;
    /**
     * Intent extra key for the event id; the same value is passed to the VM fetch, looked up in
     * GhostEventManager and kept in eventID.
     */
    public static final String PARAM_EID = "eID";
    /**
     * Only the presence of this extra is checked, never its value; when present the screen opens
     * with the published dialog on top.
     */
    public static final String PARAM_PUBLISH = "publish";
    /**
     * Request code for CreateEventActivity launched as a republish copy; any result for it,
     * including cancel, finishes this screen.
     */
    private static final int CreateEventCode = 10;
    /**
     * Request code for EventEditActivity; only a RESULT_OK reply for it triggers a refetch.
     */
    private static final int DATE_EDIT_CODE = 11;
    /**
     * Copy of the launch id, read later by the meet button when it opens the match dialog.
     */
    private String eventID;

    @ViewInject(R.id.my_date_detail_edit)
    private Button buttonEdit;
    @ViewInject(R.id.my_date_detail_share)
    private Button buttonShare;

    @ViewInject(R.id.my_date_detail_close)
    private Button buttonClose;

    /**
     * Spinner for the remove flow, opened by notifyDateWillRemove; notifyDateRemoved,
     * notifyPublishOkay and notifyPublishFail each null-check it, dismiss it and clear the field.
     */
    private ProgressDialog _progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_event_detail);
        x.view().inject(this);
        DefaultRegister.registerAll(this);
        com.welrorel.coredata.MyFacade.setContext(this);
        // Registering before fetchData lets the VM reach this activity through the notify methods
        // further down.
        MyPublishedEventVM.register(this);
        // Paired with the unregister in onDestroy; without it onMessageEvent never receives
        // meet-success events.
        EventBus.getDefault().register(this);
        // The header is attached before setAdapter further down, which older ListView versions
        // require; this call also wires the refresh and load-more handlers.
        bindHeaderView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Each fan row is drawn by an InterestViewHolder, which is handed this activity and its
        // fragment manager.
        _adapter = new ListViewDataAdapter<>(new ViewHolderCreator<HumanFanRelationshipEntity>() {
            @Override
            public ViewHolderBase<HumanFanRelationshipEntity> createViewHolder() {
                return new InterestViewHolder(MyPublishedEventActivity.this, getSupportFragmentManager());
            }
        });
        _listView.setAdapter(_adapter);
        Intent intent = getIntent();
        String eID = intent.getStringExtra(PARAM_EID);
        // The fetch starts with the raw extra before eventID is assigned; the fetched data is
        // shown when the VM calls notifyDataChanged and notifyFanDataChanged.
        MyPublishedEventVM.get().fetchData(eID);
        eventID = eID;
        // Opened right after publishing: the dialog is built from the ghost-event record for this
        // id, switched to its published state before showing, and cannot be dismissed by tapping
        // outside.
        if (intent.hasExtra(PARAM_PUBLISH)) {
            GhostEventEntity ghostEventEntity = GhostEventManager.get().findEntity(eID);
            EventPublishedDialog dialog = new EventPublishedDialog(this, ghostEventEntity);
            dialog.setCanceledOnTouchOutside(false);
            dialog.published();
            dialog.show();
        }
    }

    @ViewInject(R.id.my_date_detail_fans)
    private ListView _listView;
    private ListViewDataAdapter<HumanFanRelationshipEntity> _adapter;
    @ViewInject(R.id.my_date_detail_loadmore)
    private LoadMoreListViewContainer loadMoreFooter;
    /**
     * Created by notifyShowProgress and used without a null check by notifyPublishOkay and
     * notifyPublishFail, so those two must come after it.
     */
    private EventPublishedDialog _publishDialog;
    // subview in header
    private TextView _titleView;
    private TextView _placeView;
    private TextView _sexualView;
    private TextView _descriptionView;
    private TextView _durationView;
    private TextView _interestView;
    private TextView _loveView;
    private LinearLayout _propertyPanel;
    private TextView _splitView;
    private ImageView _interestIcon;
    private ImageView _loveIcon;
    private FrameLayout _coverView;
    private TextView _placeDetail;
    private LinearLayout _layoutPtrParent;
    private FrameLayout _fansEmptyFrame;
    private FrameLayout _missFrame;
    private TextView _missMsgView;
    private TextView _missBadge;

    private TextView _fullPlaceView;

    private TextView _tvRoseReward;
    private TextView _tvRoseRewardTip;


    /**
     * Inflates the header with no parent, adds it to the list and caches its subviews in the
     * fields above. It reads _listView, _ptrFrame and loadMoreFooter, so it must run after those
     * annotated fields are set.
     */
    private void bindHeaderView() {
        View headerView = getLayoutInflater().inflate(R.layout.activity_my_event_detail_header, null);
        _listView.addHeaderView(headerView);
        // bind view inside event
        _layoutPtrParent = (LinearLayout) headerView.findViewById(R.id.my_date_detail_ptr_parent);
        _fansEmptyFrame = (FrameLayout) headerView.findViewById(R.id.my_date_detail_no_fans);
        _coverView = (FrameLayout) headerView.findViewById(R.id.my_date_detail_cover);
        _titleView = (TextView) headerView.findViewById(R.id.my_date_detail_title);
        _placeView = (TextView) headerView.findViewById(R.id.my_date_detail_place);
        _sexualView = (TextView) headerView.findViewById(R.id.my_date_detail_sexual);
        _descriptionView = (TextView) headerView.findViewById(R.id.my_date_detail_description);
        _durationView = (TextView) headerView.findViewById(R.id.my_date_detail_time);
        _interestView = (TextView) headerView.findViewById(R.id.my_date_detail_interest);
        _loveView = (TextView) headerView.findViewById(R.id.my_date_detail_love);
        _propertyPanel = (LinearLayout) headerView.findViewById(R.id.my_date_detail_property_panel);
        _splitView = (TextView) headerView.findViewById(R.id.my_date_detail_split);
        _fullPlaceView = (TextView) headerView.findViewById(R.id.my_date_detail_full_place_text);
        _loveIcon = (ImageView) headerView.findViewById(R.id.my_date_detail_love_icon);
        _interestIcon = (ImageView) headerView.findViewById(R.id.my_date_detail_interest_icon);
        _missMsgView = (TextView) headerView.findViewById(R.id.my_date_detail_miss_msg);
        _missBadge = (TextView) headerView.findViewById(R.id.my_date_detail_miss_badge);
        _missFrame = (FrameLayout) headerView.findViewById(R.id.my_date_detail_miss);
        _placeDetail = (TextView) headerView.findViewById(R.id.my_date_detail_super_place);
        _tvRoseReward = (TextView) headerView.findViewById(R.id.my_event_detail_rose_reward);
        _tvRoseRewardTip = (TextView) headerView.findViewById(R.id.my_event_detail_rose_reward_tip);
        // The miss frame and the meet button live inside the header, so their listeners are
        // attached here by hand rather than through @Event.
        _missFrame.setOnClickListener(onTapMissVideo);
        buttonMeet = (Button) headerView.findViewById(R.id.my_event_detail_meet);
        buttonMeet.setOnClickListener(onTapMeet);

        headerView.findViewById(R.id.my_date_detail_back).setOnClickListener(onTapBack);

        // bind view for refresh events
        _ptrFrame.setLastUpdateTimeRelateObject(this);
        // The pull test looks at the list itself rather than the content view passed in, so a pull
        // only starts when the list is scrolled to its top.
        _ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, _listView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                try {
                    // Resetting the footer to "has more" lets load-more fire again after an
                    // earlier "no more" end. The pull header stays open until notifyFanDataChanged
                    // calls refreshComplete.
                    loadMoreFooter.loadMoreFinish(false, true);
                    MyPublishedEventVM.get().updateFans();
                }catch (Exception e){
                    LogUtil.e("error",e);
                }
            }
        });

        // The footer starts hidden; as the UI handler it shows loading and the no-more text as the
        // container reports them.
        SimpleFooterView loadMoreView = new SimpleFooterView(this);
        loadMoreView.setVisibility(View.GONE);
        loadMoreView.setNoMoreText(getString(R.string.event_fan_load_no_more));
        loadMoreFooter.setLoadMoreView(loadMoreView);
        loadMoreFooter.setLoadMoreUIHandler(loadMoreView);
        loadMoreFooter.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                try {
                    // Errors from the VM are only logged; the footer then changes only when
                    // onLoadMore is called.
                    MyPublishedEventVM.get().loadMoreFans();
                } catch (Exception e) {
                    LogUtil.e("error," + e);
                }
            }
        });


        // The pull moves at 1/1.7 of the finger distance and must pass 1.2 times the header height
        // to refresh. With pull-to-refresh on, the refresh fires at that point without waiting for
        // release; durations are in milliseconds, and the header is kept open while refreshing.
        _ptrFrame.setResistance(1.7f);
        _ptrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        _ptrFrame.setDurationToClose(200);
        _ptrFrame.setDurationToCloseHeader(1000);
        _ptrFrame.setPullToRefresh(true);
        _ptrFrame.setKeepHeaderWhenRefresh(true);
    }

    /**
     * The frame shows only when missCount > 0 and the badge only when badge > 0, yet the badge
     * text is missCount; for example (3, name, 0) shows the frame with a hidden badge reading 3.
     * The message puts name into the string resource.
     */
    public void updateMissFrame(long missCount, String name, long badge) {
        _missFrame.setVisibility(missCount > 0 ? View.VISIBLE : View.GONE);
        _missBadge.setVisibility(badge > 0 ? View.VISIBLE : View.GONE);
        _missBadge.setText(String.valueOf(missCount));
        _missMsgView.setText(String.format(Locale.getDefault(), getString(R.string.miss_send_text_10), name));
    }

    private Button buttonMeet;

    private MissSheet lossSheet;

    /**
     * Each tap builds a new sheet that cannot be cancelled, filled with the VM's miss list as it
     * is at that moment. The sheet is kept in lossSheet so notifyLossHide can close it, and
     * opening it hides the badge.
     */
    private View.OnClickListener onTapMissVideo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            lossSheet = new MissSheet(MyPublishedEventActivity.this);
            lossSheet.setCancelable(false);
            lossSheet.setCanceledOnTouchOutside(false);
            ListView listView = lossSheet.getListView();
            ListViewDataAdapter<CallLossEntity> adapter = new ListViewDataAdapter<>(new ViewHolderCreator<CallLossEntity>() {
                @Override
                public ViewHolderBase<CallLossEntity> createViewHolder() {
                    return new LossViewHolder(MyPublishedEventActivity.this);
                }
            });
            adapter.getDataList().addAll(MyPublishedEventVM.get().getSIMiss());
            listView.setAdapter(adapter);
            lossSheet.show();
            _missBadge.setVisibility(View.GONE);
        }
    };

    private View.OnClickListener onTapMeet = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The meet flag is set before the check starts. The grant result reaches the
            // controller only through onRequestPermissionsResult below, and denying or cancelling
            // does nothing.
            PermissionController.get().setMeet(true);
            PermissionController.get().startCheck(MyPublishedEventActivity.this, false,
                    new int[]{3001}, new IPermission() {
                @Override
                public void onGranted() {
                    // The entity is read when permission is granted, and its rose amount becomes
                    // the pay amount of a match dialog opened as the publisher.
                    MyEventEntity event = MyPublishedEventVM.get().getEntity();
                    RoseMatchDialog matchDialog = new RoseMatchDialog();
                    matchDialog.setEventID(eventID);
                    matchDialog.setPublisher(true);
                    matchDialog.setPayRose(event.getRose());
                    matchDialog.show(getSupportFragmentManager(), "match");
                }

                @Override
                public void onDenied() {

                }

                @Override
                public void onCancel() {

                }
            });

        }
    };

    private View.OnClickListener onTapBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // VM state is cleared before finishing; finish then also removes the VM instance.
            MyPublishedEventVM.get().reset();
            MyPublishedEventActivity.this.finish();
        }
    };

    /**
     * Bound to the same view id as buttonClose; this is the field that notifyStateChanged
     * restyles.
     */
    @ViewInject(R.id.my_date_detail_close)
    private Button _closeBtn;

    /**
     * Nothing happens unless PlayerProxy reports an approved audit. A published event opens the
     * editor. Otherwise the event is republished as a copy through CreateEventActivity, with its
     * id passed as "prototype", unless 3 or more events are already published. For example, a
     * count of 3 shows the limit dialog and a count of 2 proceeds.
     */
    @Event(R.id.my_date_detail_edit)
    private void onTapEdit(View view) {
        if (PlayerProxy.get().isApprovedAudit()) {
            if (MyPublishedEventVM.get().isPublished()) {
                Intent intent = new Intent(this, EventEditActivity.class);
                startActivityForResult(intent, DATE_EDIT_CODE);
            } else {
                MyEventManager myEventManager = MyEventManager.get();
                long publishedCount = myEventManager.getPublishedCount();
                if(publishedCount >= 3){
                    MyDialog.showSimpleDialogYellowBtn(this, getString(R.string.event_check_exceeds_limit),
                            getString(R.string.common_confirm));
                    return;
                }
                // Tags this entry point with 2 before launching; the republish sheet in onTapClose
                // uses 3.
                StatAccessor.get().setPublishEventWhere(2);
                MyEventEntity entity = MyPublishedEventVM.get().getEntity();
                Intent intent = new Intent(this, CreateEventActivity.class);
                intent.putExtra("prototype", entity.getEventID());
                startActivityForResult(intent, CreateEventCode);
            }
        }
    }

    @Event(R.id.my_date_detail_share)
    private void onTapShare(View view) {
        ShareUtil shareUtil = new ShareUtil();
        shareUtil.showDialog(this, MyPublishedEventVM.get().getEntity());
    }

    @Event(R.id.my_date_detail_remove)
    private void onTapRemove(View view) {
        // The stat call happens on every tap, before the user confirms or cancels.
        StatUtils.editEvent(MyPublishedEventVM.get().getEventID(), 2, -1);
        final MyDialog dialog = new MyDialog(this);
        dialog.setTitle(getString(R.string.event_me_delete));
        dialog.setGravity(Gravity.CENTER_HORIZONTAL);
        dialog.setContent(getString(R.string.event_me_delete_content));
        dialog.setBlueBtnText(getString(R.string.common_confirm));
        dialog.setYellowBtnText(getString(R.string.common_cancel));
        // Blue confirms and asks the VM to remove the event; the spinner and closing of the screen
        // are left to notifyDateWillRemove and notifyDateRemoved.
        dialog.setBlueBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPublishedEventVM.get().removeEvent();
                dialog.dismiss();
            }
        });
        dialog.setYellowBtnListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Event(R.id.my_date_detail_close)
    private void onTapClose(View view) {
        final MyEventEntity entity = MyPublishedEventVM.get().getEntity();
        // Only the PUBLISHED state offers "stop"; every other state, including closed, expired and
        // pulled, offers republish.
        if (ActivityState.PUBLISHED.getValue() == entity.getState()) {
            StatUtils.editEvent(MyPublishedEventVM.get().getEventID(), 0, -1);
            final MyDialog dialog = new MyDialog(this);
            dialog.setTitle(getString(R.string.event_me_stop));
            dialog.setContent(getString(R.string.event_me_stop_content));

            dialog.setBlueBtnText(getString(R.string.common_confirm));
            dialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyPublishedEventVM.get().closeEvent();
                    // The time line switches to the expired text right after closeEvent is called,
                    // without waiting for any reply.
                    _durationView.setText(R.string.event_expired);
                    dialog.dismiss();
                }
            });

            dialog.setYellowBtnText(getString(R.string.common_cancel));
            dialog.setYellowBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            final SheetAction sheet = new SheetAction(this);
            sheet.setTitle(x.app().getString(R.string.event_republish_title));
            sheet.addButton(getString(R.string.common_confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatAccessor.get().setPublishEventWhere(3);
                    // Progress and outcome of the republish appear through notifyShowProgress,
                    // notifyPublishOkay and notifyPublishFail.
                    MyPublishedEventVM.get().republishEvent();
                    sheet.dismiss();
                }
            });
            sheet.show();
        }
    }

    // lifecycle begin
    @Override
    protected void onResume() {
        super.onResume();
        // Set again on every resume so the facade refers to this activity when it returns to the
        // front, then sends the "PlayerCheckAccount" notification.
        MyFacade.setContext(this);
        MyFacade.get().sendNotification("PlayerCheckAccount");
        // Paired with CommonHelper.paused and MobclickAgent.onPause in onPause.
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
    public void finish() {
        // Every exit path runs through here, including back, removal, a republish result and the
        // limit dialog, so the VM instance is always dropped when the screen closes.
        super.finish();
        MyPublishedEventVM.remove();
    }

    @Override
    protected void onDestroy() {
        // Unregistering before the superclass teardown stops meet events from reaching a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
    // lifecycle end

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes other than these two are ignored.
        switch (requestCode) {
            case DATE_EDIT_CODE:
                if (resultCode == RESULT_OK) {
                    // The refetch is called without an id.
                    MyPublishedEventVM.get().fetchData();
                }
                break;
            case CreateEventCode:
                // Runs for any result code, so returning from the republish screen always closes
                // this one as well.
                finish();
                break;
        }
    }

    /**
     * Delivered on the main thread because it shows a dialog fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onMessageEvent(MeetSuccessEvent ev) {
        LogUtil.d(ev.msg.toString());
        //发放玫瑰
        RoseMeetSuccessDialog dialog = new RoseMeetSuccessDialog();
        dialog.setTargetID(ev.msg.from_uid);
        dialog.setEventID(ev.msg.aid);
        // When msg.gift is null the dialog shows 0 roses; otherwise it shows gift.roses.
        long getRose = 0;
        if (ev.msg.gift != null){
            getRose = ev.msg.gift.roses;
        }
        dialog.setGetRose(getRose);
        dialog.show(getSupportFragmentManager(), "meet_success");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the result to the controller so the IPermission callbacks set up in onTapMeet can
        // fire; the superclass method is not called.
        PermissionController.get().checkRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // VM 调用
    public void notifyDataChanged(MyEventEntity data, String state) {
        // Pulled and silently pulled events lose edit, share and close; nothing in this method
        // makes them visible again for other states.
        if (data.getState() == ActivityState.PULLED.getValue() || data.getState() == ActivityState.SILENTLY_PULLED.getValue()) {
            buttonEdit.setVisibility(View.GONE);
            buttonShare.setVisibility(View.GONE);
            buttonClose.setVisibility(View.GONE);
        }
        // The cover is replaced only when the thumbnail file exists on disk; otherwise the
        // previous background stays.
        File file = new File(data.getPosterThumbnail());
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            _coverView.setBackground(new BitmapDrawable(getResources(), bitmap));
        }
        _titleView.setText(data.getTitle());
        String eventDesc = data.getDescription();
        // An empty description shows the placeholder string instead.
        _descriptionView.setText(eventDesc.isEmpty() ? getString(R.string.event_my_empty_desc) : eventDesc);
        String location = data.getPlace();
        _fullPlaceView.setText(location);
        _placeView.setText(location);
        String detail = data.getPlaceDetail();
        // For example a detail of "Hall B" becomes "(Hall B)"; a null or empty detail clears the
        // text.
        String placeDetail = "";
        if (detail != null && !detail.isEmpty()) {
            placeDetail = "(" + detail + ")";
        }
        _placeDetail.setText(placeDetail);
        // sexual
        String sexual;
        Drawable drawable;
        // Any gender value other than female or male falls into the "all" label and icon.
        int gender = data.getSexual();
        if (gender == Gender.FEMALE.getValue()) {
            sexual = getString(R.string.common_only_female);
            drawable = ContextCompat.getDrawable(this, R.drawable.ic_sex_female);
        } else if (gender == Gender.MALE.getValue()) {
            sexual = getString(R.string.common_only_male);
            drawable = ContextCompat.getDrawable(this, R.drawable.ic_sex_male);
        } else {
            drawable = ContextCompat.getDrawable(this, R.drawable.ic_sex_all);
            sexual = getString(R.string.common_gender_all);
        }
        _sexualView.setText(sexual);
        _sexualView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);

        // A non-empty state string is shown as is; an empty one falls back to the day text built
        // from the event's remind time.
        _durationView.setText(state.isEmpty() ?
                EventTimeController.get().getTheDayStringAfterSomeSeconds(EventBuilder.get().getEventRemindTime(data)) :
                state);
        // fill data
        AccessNumber interest = new AccessNumber(data.getInterestCount());
        _interestView.setText(interest.toString());
        AccessNumber fav = new AccessNumber(data.getLoveCount());
        _loveView.setText(fav.toString());
        // With interest 5 and love 0, the interest text and icon show, the love pair hides, the
        // panel shows and the split hides. With both at 0 the whole panel hides, and the split
        // shows only when both are non-zero.
        _interestView.setVisibility(data.getInterestCount() == 0 ? View.GONE : View.VISIBLE);
        _interestIcon.setVisibility(data.getInterestCount() == 0 ? View.GONE : View.VISIBLE);
        _propertyPanel.setVisibility(
                data.getLoveCount() == 0 && data.getInterestCount() == 0 ? View.GONE : View.VISIBLE);
        _loveIcon.setVisibility(data.getLoveCount() == 0 ? View.GONE : View.VISIBLE);
        _loveView.setVisibility(data.getLoveCount() == 0 ? View.GONE : View.VISIBLE);
        _splitView.setVisibility(
                (data.getInterestCount() == 0 || data.getLoveCount() == 0) ? View.GONE : View.VISIBLE);
        // The close button is restyled from the same entity.
        notifyStateChanged(data);

        int gift = data.getRose();
        // When no roses are offered, both texts are cleared and hidden so a reward from an earlier
        // call does not remain.
        if (gift > 0) {
            _tvRoseReward.setVisibility(View.VISIBLE);
            _tvRoseReward.setText(String.format(Locale.getDefault(), getString(R.string.rose_reword), gift));
            _tvRoseRewardTip.setVisibility(View.VISIBLE);
            _tvRoseRewardTip.setText(String.format(Locale.getDefault(), getString(R.string.rose_my_event_detail_reward_tip), gift));
        } else {
            _tvRoseReward.setText("");
            _tvRoseReward.setVisibility(View.GONE);
            _tvRoseRewardTip.setText("");
            _tvRoseRewardTip.setVisibility(View.GONE);
        }

    }

    /**
     * The empty or non-empty layout is chosen from the incoming list before blocked users are
     * filtered, then the adapter contents are fully replaced and the pull refresh is ended. If
     * anything throws, the empty layout is shown and refreshComplete is skipped.
     */
    public void notifyFanDataChanged(List<HumanFanRelationshipEntity> data) {
        try{
            if (data.isEmpty()) {
                _layoutPtrParent.setVisibility(View.GONE);
                _fansEmptyFrame.setVisibility(View.VISIBLE);
                buttonMeet.setVisibility(View.GONE);
            } else {
                _layoutPtrParent.setVisibility(View.VISIBLE);
                _fansEmptyFrame.setVisibility(View.GONE);
                buttonMeet.setVisibility(View.VISIBLE);
            }
            _adapter.getDataList().clear();
            for (HumanFanRelationshipEntity entity : data) {
                // Fans whose human id BlockedUserManager reports as already hidden are left out of
                // the list.
                if (!BlockedUserManager.get().checkAlreadyHiddenFrom(entity.getHumanId())) {
                    _adapter.getDataList().add(entity);
                }
            }
            _adapter.notifyDataSetChanged();
            _ptrFrame.refreshComplete();
        }catch (Exception e){
            Logger.e("error:"+e);
            _layoutPtrParent.setVisibility(View.GONE);
            _fansEmptyFrame.setVisibility(View.VISIBLE);

        }
    }

    public void onLoadMore(boolean hasMore) {
        // With hasMore false the footer shows the no-more text set in bindHeaderView.
        loadMoreFooter.loadMoreFinish(false, hasMore);
    }

    public void notifyCallMissChanged() {
        // Redraws the fan rows only; an open miss sheet keeps its own adapter.
        _adapter.notifyDataSetChanged();
    }

    public void notifyStateChanged(MyEventEntity entity) {
        // An unknown value gives null, and states other than those listed leave the button
        // unchanged.
        ActivityState state = ActivityState.findByValue(entity.getState());
        if (state != null) {
            switch (state) {
                case PUBLISHED:
                    Drawable ic = ContextCompat.getDrawable(this, R.drawable.sel_my_date_close);
                    if (ic != null) {
                        // The icon goes in the top slot, above the label.
                        _closeBtn.setCompoundDrawablesWithIntrinsicBounds(null, ic, null, null);
                    }
                    _closeBtn.setText(R.string.common_stop);
                    break;
                case CLOSED:
                case EXPIRED:
                case DELETED:
                    Drawable icon = ContextCompat.getDrawable(this, R.drawable.sel_my_date_republic);
                    if (icon != null) {
                        _closeBtn.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
                    }
                    _closeBtn.setText(R.string.event_republish);
                    break;
            }
        }
    }

    public void notifyLossHide() {
        // Does nothing until the miss sheet has been opened at least once.
        if (lossSheet != null) {
            lossSheet.dismiss();
        }
    }

    public void notifyCloseDateFail() {

    }

    /**
     * Cannot be cancelled and has an empty message; it stays until one of the methods that clear
     * _progress runs.
     */
    public void notifyDateWillRemove() {
        _progress = new ProgressDialog(this);
        _progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        _progress.setMessage("");
        _progress.setIndeterminate(false);
        _progress.setCancelable(false);
        _progress.show();
    }

    public void notifyDateRemoved() {
        if (_progress != null) {
            _progress.dismiss();
            _progress = null;
        }
        // finish also removes the VM instance.
        finish();
    }

    public void notifyShowProgress() {
        // Created with a null entity and shown in its initial state; notifyPublishOkay later
        // switches it with published() and notifyPublishFail dismisses it.
        _publishDialog = new EventPublishedDialog(this, null);
        _publishDialog.setCanceledOnTouchOutside(false);
        _publishDialog.show();
    }

    public void notifyPublishOkay(MyEventEntity entity) {
        if (_progress != null) {
            _progress.dismiss();
            _progress = null;
        }
        // A fresh publish starts with no fans, so the list is emptied, the empty frame is shown
        // and the time line is rebuilt from the new entity's remind time.
        _adapter.getDataList().clear();
        _adapter.notifyDataSetChanged();

        _layoutPtrParent.setVisibility(View.GONE);
        _fansEmptyFrame.setVisibility(View.VISIBLE);
        _durationView.setText(
                EventTimeController.get().getTheDayStringAfterSomeSeconds(EventBuilder.get().getEventRemindTime(entity)));
        _publishDialog.published();
    }

    public void notifyPublishFail() {
        if (_progress != null) {
            _progress.dismiss();
            _progress = null;
        }
        _publishDialog.dismiss();
        long publishedCount = MyEventManager.get().getPublishedCount();
        // Same limit as onTapEdit: at 3 or more published events the user sees the limit dialog
        // and leaves the screen on confirm; below that a connection-failure dialog is shown
        // instead.
        if (publishedCount >= 3) {
            final MyDialog myDialog = new MyDialog(MyPublishedEventActivity.this);
            myDialog.setTitle(getString(R.string.event_check_exceeds_limit));
            myDialog.setGravity(Gravity.CENTER);
            myDialog.setBlueBtnText(getString(R.string.common_confirm));
            myDialog.setBlueBtnListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    myDialog.dismiss();
                    finish();
                }
            });
            myDialog.show();
        } else {
            MyDialog.showSimpleDialogBlueBtn(this, getString(R.string.common_connect_failure), getString(R.string.common_confirm), false);
        }
    }
}
