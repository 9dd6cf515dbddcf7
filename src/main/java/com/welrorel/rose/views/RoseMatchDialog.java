/*
 * Shows a full-screen, non-cancelable radar search for people matching an event, then lets the
 * user pick one and send a meet request. onActivityCreated starts a spinning pointer, a
 * once-per-second timer that adds expanding rings and animates the status dots, and a RoseMatcher.
 * Results and replies arrive as EventBus events handled on the main thread. Found people fill a
 * grid whose per-person state lives in gridDataMap and is shared between the event handlers and
 * HumanHolder. onDismiss unregisters from EventBus and releases the pointer animation, timer,
 * matcher and any buy dialog.
 */
package com.welrorel.rose.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.home.activities.HowToMeetActivity;
import com.welrorel.host.R;
import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.rose.events.MeetSuccessEvent;
import com.welrorel.rose.events.RadarFoundEvent;
import com.welrorel.rose.events.RadarNotFoundEvent;
import com.welrorel.rose.events.ReceiveMeetEvent;
import com.welrorel.rose.events.RechargeSuccess;
import com.welrorel.rose.events.RespondMeetEvent;
import com.welrorel.rose.finders.NetworkTransfer;
import com.welrorel.rose.model.RoseMatcher;
import com.welrorel.ui.RingProgressView;
import com.umeng.analytics.MobclickAgent;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.util.LocalDisplay;
import in.srain.cube.views.list.ListViewDataAdapter;
import in.srain.cube.views.list.ViewHolderBase;
import in.srain.cube.views.list.ViewHolderCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 鲜花匹配对话框
 */

public class RoseMatchDialog extends DialogFragment implements DialogInterface.OnDismissListener {

    /**
     * Values stored in ViewData.type; HumanHolder.showData picks the ring color and label from
     * them.
     */
    private static final int MEET_TYPE_PENDING = 0;
    private static final int MEET_TYPE_NOT_ENOUGH = 1;
    private static final int MEET_TYPE_REJECT = 2;

    /**
     * Rose cost of a request, compared against the player's coin count on each tap and after a
     * recharge; set it before the dialog is shown.
     */
    private int payRose;
    /**
     * Counts timer ticks; updateStatus takes it modulo 3 to choose how many dots follow the status
     * text.
     */
    private int findProgress;
    private String eventID;
    /**
     * Created in onActivityCreated and set to null in onDismiss, so it exists only while the
     * dialog is up.
     */
    private RoseMatcher matcher;
    private RoseMeetNotEnoughDialog buyDialog;
    /**
     * Set once a tap sends a request; together with isPublisher it makes the ReceiveMeetEvent
     * handler ignore incoming meets.
     */
    private boolean isRequest;
    private boolean isPublisher;

    @ViewInject(R.id.rose_match_status)
    private TextView status;
    @ViewInject(R.id.rose_match_list)
    private FrameLayout flFoundList;

    @ViewInject(R.id.rose_match_bg)
    private ImageView background;
    @ViewInject(R.id.rose_match_grid)
    private GridView gvHuman;
    @ViewInject(R.id.rose_match_how_to)
    private TextView tvHowto;
    @ViewInject(R.id.rose_match_tip)
    private TextView textTip;
    @ViewInject(R.id.rose_match_blink)
    private FrameLayout frameBlink;
    @ViewInject(R.id.rose_match_pointer)
    private ImageView pointer;

    private ObjectAnimator oaPointer;
    private Timer timer;

    private View selectView;

    /**
     * Keyed by uid. RadarFoundEvent adds entries only for uids not yet present, so tap and type
     * survive a later result list; RespondMeetEvent may add uids that are not in the grid.
     */
    private HashMap<String,ViewData> gridDataMap = new HashMap<>();
    /**
     * Holds the people from the latest RadarFoundEvent in display order; it is re-copied into the
     * adapter whenever the grid must redraw.
     */
    private List<HumanEntity> gridDataList = new ArrayList<>();
    private ListViewDataAdapter<HumanEntity> adapter = new ListViewDataAdapter<>(new ViewHolderCreator<HumanEntity>() {
        @Override
        public ViewHolderBase<HumanEntity> createViewHolder() {
            return new HumanHolder();
        }
    });

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public void setPayRose(int payRose) {
        this.payRose = payRose;
    }

    /**
     * Writes straight into matcher, which is only created in onActivityCreated, so this must be
     * called after that point.
     */
    public void setTargetID(String targetID) {
        matcher.setTargetID(targetID);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, com.welrorel.ui.R.style.My_Dialog_FullScreen);
    }

    public void setPublisher(boolean isPublisher) {
        this.isPublisher = isPublisher;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rose_match, container, false);
        x.view().inject(this, rootView);
        // Registered as soon as the view exists so the @Subscribe handlers below can fire;
        // onDismiss unregisters.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Back presses and outside touches do not close the dialog; only the close button and the
        // dismiss() calls in the handlers do.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnDismissListener(this);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Makes the window 20dp narrower than the screen.
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(20);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.MyBubbleAnim);
        startPointerAnim();
        startTimer();
        gvHuman.setAdapter(adapter);
        // Uses eventID as it is at this moment, so setEventID must be called before the dialog is
        // shown.
        matcher = new RoseMatcher(eventID, NetworkTransfer.createTransfer(eventID));
        matcher.startMatch();
        MobclickAgent.onEvent(getActivity(),"event_meet");

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // All steps run in order inside one try, so an exception stops the remaining cleanup and
        // is only logged.
        try {
            EventBus.getDefault().unregister(this);
            if (oaPointer != null) {
                oaPointer.cancel();
            }
            timer.cancel();
            timer = null;
            matcher.release();
            matcher = null;
            if (buyDialog != null) {
                buyDialog.dismiss();
                buyDialog = null;
            }
        }catch (Exception e) {
            LogUtil.e("error:" + e);
        }
    }

    /**
     * Stops the timer, so no new rings or dots are added. It then swaps the rings for a 300dp
     * not-found image and shows the how-to link.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RadarNotFoundEvent event) {
        timer.cancel();
        frameBlink.removeAllViews();
        ImageView notFound = new ImageView(getContext());
        notFound.setImageResource(R.drawable.ic_rose_not_found);
        notFound.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        notFound.setAlpha(1.0f);
        notFound.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int size = LocalDisplay.dp2px(300);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER;
        frameBlink.addView(notFound, lp);
        tvHowto.setVisibility(View.VISIBLE);
        status.setText(R.string.rose_radar_not_found);
    }

    /**
     * Stops the timer and the pointer, hides the radar parts and loads the found people into the
     * grid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RadarFoundEvent event) {
        timer.cancel();
        pointer.setVisibility(View.GONE);
        background.setVisibility(View.GONE);
        textTip.setVisibility(View.GONE);
        oaPointer.end();
        gridDataList.clear();
        for(HumanEntity data : event.data) {
            gridDataList.add(data);
            if(!gridDataMap.containsKey(data.getUid())) {
                gridDataMap.put(data.getUid(),new ViewData());
            }
        }
        // Caps the grid at three columns: 5 people give 3 columns and a 300dp width, 2 people give
        // 2 columns and 200dp.
        int columns = Math.min(gridDataList.size(),3);
        gvHuman.setNumColumns(columns);     //最多显示3列
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) gvHuman.getLayoutParams();
        lp.width = columns * LocalDisplay.dp2px(100);
        gvHuman.setLayoutParams(lp);
        frameBlink.removeAllViews();
        flFoundList.setVisibility(View.VISIBLE);
        adapter.getDataList().clear();
        adapter.getDataList().addAll(gridDataList);
        adapter.notifyDataSetChanged();
        status.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ReceiveMeetEvent event) {
        // An incoming meet is ignored only when this user both sent a request and is the
        // publisher. Otherwise this dialog closes and a RoseMeetDialog opens with the event id,
        // sender and meet id from the message.
        if(isRequest && isPublisher) {
            return;
        }
        LogUtil.d(event.msg.toString());
        dismiss();
        RoseMeetDialog dialog = new RoseMeetDialog();
        dialog.setEventID(event.msg.aid);
        dialog.setTargetID(event.msg.from_uid);
        dialog.setMeetID(event.msg.meet_id);
        dialog.show(getFragmentManager(), "meet");
    }


    /**
     * Only rejections change anything. The sender's ViewData is marked rejected, or created
     * already rejected, and the grid is reloaded from gridDataList so showData redraws the grey
     * ring.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RespondMeetEvent event) {
        try {
            LogUtil.d(event.toString());
            if (!event.accept) {
                if(gridDataMap.containsKey(event.msg.from_uid)) {
                    gridDataMap.get(event.msg.from_uid).type = MEET_TYPE_REJECT;
                }else {
                    ViewData data = new ViewData();
                    data.type = MEET_TYPE_REJECT;
                    gridDataMap.put(event.msg.from_uid,data);
                }
                adapter.getDataList().clear();
                adapter.getDataList().addAll(gridDataList);
                adapter.notifyDataSetChanged();
            }
        }catch (Exception e) {
            Logger.e("error:" + e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MeetSuccessEvent event) {
        dismiss();
    }

    /**
     * Once coins cover payRose, the first tapped person is set back to pending and requested.
     * onTapPhoto leaves at most one entry tapped. The whole grid is then redrawn.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveEvent(RechargeSuccess success) {
        if(PlayerProxy.get().getCoinsNumber() >= payRose) {
            for (HumanEntity data : gridDataList) {
                ViewData vd = gridDataMap.get(data.getUid());
                if (vd.tap) {
                    vd.type = MEET_TYPE_PENDING;
                    matcher.request(data);
                    break;
                }
            }
            adapter.notifyDataSetInvalidated();
        }
    }

    @Event(R.id.rose_match_close)
    private void onTapClose(View v) {
        dismiss();
    }

    @Event(R.id.rose_match_how_to)
    private void onClickHowTo(View v) {
        startActivity(new Intent(getActivity(),HowToMeetActivity.class));
    }

    /**
     * Fires immediately, then every 1000 ms on the Timer's own thread. The view work is handed to
     * ThreadHelper.run rather than done on that thread.
     */
    private void startTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        createBlinkRing();
                        updateStatus();
                    }
                });
            }
        }, 0, 1000);
    }

    private void startPointerAnim() {
        try {
            // One full turn every 10s at constant speed, repeating until
            // onMessageEvent(RadarFoundEvent) or onDismiss ends it.
            oaPointer = ObjectAnimator.ofFloat(pointer, "rotation", 0, 360f);
            oaPointer.setRepeatCount(ObjectAnimator.INFINITE);
            oaPointer.setDuration(10000);
            oaPointer.setInterpolator(new LinearInterpolator());
            oaPointer.start();
        }catch (Exception e){
            LogUtil.e("error: " + e);
        }
    }

    /**
     * Each tick adds a new ring view. Rings pile up in frameBlink until a found or not-found event
     * clears it with removeAllViews.
     */
    private void createBlinkRing() {
        try {
            ImageView blink = new ImageView(getActivity());
            blink.setBackgroundResource(R.drawable.rose_meet_radar_outer);
            blink.setAlpha(0.0f);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            frameBlink.addView(blink, lp);
            startBlinkAnim(blink);
        } catch (Exception e) {
            LogUtil.e("error, " + e);
        }
    }

    /**
     * The dot count cycles with ticks: tick 0 gives ".", tick 1 gives "..", tick 2 gives "...",
     * and tick 3 starts again at ".".
     */
    private void updateStatus() {
        String strText = getString(R.string.rose_radar_finding);
        int count  = findProgress++ % 3;
        for(int i = 0;i<=count;i++) {
            strText += ".";
        }
        status.setText(strText);
    }

    /**
     * The ring grows from 1% to full size over 5 s at 0.3 alpha. Its fade starts at 4 s and lasts
     * 2 s, ending at 6 s. Since a new ring starts each second, several are visible at once at
     * different sizes.
     */
    private void startBlinkAnim(ImageView view) {
        try {
            view.setAlpha(0.3f);
            view.setScaleX(0.01f);
            view.setScaleY(0.01f);
            ObjectAnimator oaBlinkX = ObjectAnimator.ofFloat(view, "scaleX", 0.01f, 1.0f);
            oaBlinkX.setDuration(5000);
            ObjectAnimator oaBlinkY = ObjectAnimator.ofFloat(view, "scaleY", 0.01f, 1.0f);
            oaBlinkY.setDuration(5000);
            ObjectAnimator oaAlpha = ObjectAnimator.ofFloat(view, "alpha", 0.3f, 0.0f);
            oaAlpha.setStartDelay(4000);
            oaAlpha.setDuration(2000);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(oaBlinkX, oaBlinkY,oaAlpha);
            animatorSet.start();
        }catch (Exception e) {
            LogUtil.e("error: " +e );
        }
    }

    /**
     * Binds one grid cell. The photo view's tag carries the cell's HumanEntity so onTapPhoto knows
     * who was tapped.
     */
    private class HumanHolder extends ViewHolderBase<HumanEntity> {

        @ViewInject(R.id.rose_meet_photo)
        private CircleImageView photo;
        @ViewInject(R.id.rose_meet_anim)
        private RingProgressView progressView;
        @ViewInject(R.id.rose_meet_result)
        private FrameLayout frameResult;
        @ViewInject(R.id.rose_meet_result_text)
        private TextView textResult;

        @Override
        public View createView(LayoutInflater layoutInflater) {
            View view = layoutInflater.inflate(R.layout.rose_meet_list_item,null);
            x.view().inject(this, view);
            return view;
        }

        /**
         * Loads the thumbnail only when the file exists, then styles the ring and label from the
         * person's ViewData. A pending entry that is not tapped hides the label overlay. Any
         * exception, including a missing map entry, is only logged.
         */
        @Override
        public void showData(int position, HumanEntity itemData) {
            photo.setTag(itemData);
            try {
                File photoFile = new File(itemData.getPhotoThumbnail());
                if (photoFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
                    photo.setImageBitmap(bitmap);
                }
                ViewData data = gridDataMap.get(itemData.getUid());
                switch (data.type) {
                    case MEET_TYPE_PENDING:
                        if(data.tap) {
                            progressView.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                            progressView.setProgress(100);
                            frameResult.setVisibility(View.VISIBLE);
                            textResult.setText(x.app().getString(R.string.rose_meet_pending));
                        }else {
                            frameResult.setVisibility(View.GONE);
                        }
                        break;
                    case MEET_TYPE_NOT_ENOUGH:
                        progressView.setStrokeColor(ContextCompat.getColor(getContext(), R.color.afs_counter_red));
                        progressView.setProgress(100);
                        frameResult.setVisibility(View.VISIBLE);
                        textResult.setText(x.app().getString(R.string.rose_meet_wait_buy));
                        break;
                    case MEET_TYPE_REJECT:
                        progressView.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorGray2));
                        progressView.setProgress(100);
                        frameResult.setVisibility(View.VISIBLE);
                        textResult.setText(x.app().getString(R.string.rose_meet_rejected));
                        break;
                }
            } catch (Exception e) {
                Logger.e("error, " + e);
            }
        }

        /**
         * Clears the tap flag on every entry so only this person is selected, then checks the
         * cost. For example, with payRose 10 and 8 coins the result is NOT_ENOUGH: a red ring and
         * a buy dialog anchored to the photo. Otherwise the request is sent at once and isRequest
         * is set.
         */
        @Event(R.id.rose_meet_photo)
        private void onTapPhoto(View v) {
            selectView = v;
            HumanEntity humanData = (HumanEntity)v.getTag();
            for(Map.Entry<String,ViewData> entry : gridDataMap.entrySet()) {
                ViewData data = entry.getValue();
                data.tap = false;
            }
            ViewData data = gridDataMap.get(humanData.getUid());
            data.tap = true;
            data.type = PlayerProxy.get().getCoinsNumber() < payRose ? MEET_TYPE_NOT_ENOUGH :MEET_TYPE_PENDING;
            switch (data.type) {
                case MEET_TYPE_NOT_ENOUGH:
                    progressView.setStrokeColor(ContextCompat.getColor(getContext(), R.color.afs_counter_red));
                    frameResult.setVisibility(View.VISIBLE);
                    textResult.setText(x.app().getString(R.string.rose_meet_wait_buy));
                    buyDialog = new RoseMeetNotEnoughDialog();
                    buyDialog.setAnchor(photo);
                    buyDialog.setPayRose(payRose);
                    buyDialog.setHumanEntity(humanData);
                    buyDialog.show(getFragmentManager(),"meet_not_enough");
                    break;
                default:
                    frameResult.setVisibility(View.VISIBLE);
                    textResult.setText(x.app().getString(R.string.rose_meet_pending));
                    progressView.setStrokeColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
                    matcher.request(humanData);
                    isRequest = true;
                    break;
            }
            progressView.setProgress(100);
        }
    }

    /**
     * Per-person grid state. The default of untapped and pending makes showData draw no label.
     */
    private class ViewData {
        public boolean tap = false;
        public int type = MEET_TYPE_PENDING;
    }
}
