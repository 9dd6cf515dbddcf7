/*
 * Shows an incoming meet request and lets the user accept or reject it. A RoseMeetPresenter is
 * configured through the setters before the dialog is shown. onActivityCreated initializes it,
 * registers it with MyFacade and fills the name, description and photo, and onDismiss removes it.
 * The presenter drives the public methods below, which switch the accept button between accept and
 * buy, open the buy dialog, and fill in or hide the rose amounts.
 */
package com.welrorel.rose.views;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.rose.finders.NetworkTransfer;
import com.welrorel.rose.presenter.RoseMeetPresenter;
import com.melnedor.DeviceHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import in.srain.cube.util.LocalDisplay;

import java.util.Locale;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 鲜花对话框
 */

public class RoseMeetDialog extends DialogFragment implements DialogInterface.OnDismissListener{

    /**
     * Created with the dialog and set to null in onDismiss, so the setters and tap handlers work
     * only before dismissal.
     */
    private RoseMeetPresenter presenter = new RoseMeetPresenter();

    @ViewInject(R.id.rose_rev_meet_accept)
    private Button btnAccept;
    @ViewInject(R.id.rose_rev_meet_name)
    private TextView tvName;
    @ViewInject(R.id.rose_rev_meet_description)
    private TextView tvDescription;
    @ViewInject(R.id.rose_rev_meet_pay_rose)
    private TextView tvPayRose;
    @ViewInject(R.id.rose_rev_meet_get_rose)
    private TextView tvGetRose;
    @ViewInject(R.id.rose_rev_meet_photo)
    private CircleImageView ivPhoto;

    public void setEventID(String eventID) {
        // Also builds the network transfer for the same event, so this call sets up both at once.
        presenter.setEventID(eventID);
        presenter.setTransfer(NetworkTransfer.createTransfer(eventID));
    }

    public void setMeetID(long meetID) {
        presenter.setMeetID(meetID);
    }

    public void setTargetID(String targetID) {
        presenter.setTargetID(targetID);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, com.welrorel.ui.R.style.My_Dialog_FullScreen);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rose_meet, container, false);
        x.view().inject(this, rootView);
        // Non-cancelable, so only the close and reject buttons, or the presenter, end the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnDismissListener(this);
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(20);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.MyBubbleAnim);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // init must run before the presenter is registered and before its name, title and
            // photo are read. A failure here is logged and leaves the remaining fields unfilled.
            presenter.init(this);
            MyFacade.get().registerMediator(presenter);
            String name = presenter.getName();
            tvName.setText(name);
            String title = presenter.getEventTitle();
            String format = getString(R.string.rose_rev_meet_description);
            // Inserts the event title into the localized description format.
            tvDescription.setText(String.format(Locale.getDefault(),format,title));
            String path = presenter.getPhotoPath();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            ivPhoto.setImageBitmap(bitmap);
        }catch (Exception e) {
            Logger.e("error" + e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Removes the mediator by the name "RoseMeetPresenter", which must match the name the
            // presenter is registered under.
            MyFacade.get().removeMediator("RoseMeetPresenter");
            presenter = null;
        }catch (Exception e) {
            LogUtil.e("error:" + e);
        }
    }

    @Event(R.id.rose_rev_meet_close)
    private void onTapClose(View v) {
        dismiss();
    }

    @Event(R.id.rose_rev_meet_reject)
    private void onTapReject(View v) {
        // Sends the rejection before closing.
        presenter.reject();
        dismiss();
    }

    @Event(R.id.rose_rev_meet_accept)
    private void onTapAccept(View v) {
        // Does not close the dialog; the presenter decides what follows, for example the buy flow
        // through onShowBuyRose.
        presenter.accept();
    }

    public void onRoseNotEnough() {
        btnAccept.setBackgroundResource(R.drawable.rose_meet_buy_button);
        btnAccept.setText(R.string.rose_buy);
    }

    public void onRoseEnough() {
        btnAccept.setBackgroundResource(R.drawable.rose_meet_accept_button);
        btnAccept.setText(R.string.rose_meet_accept);
    }

    public void onShowBuyRose() {
        // The buy dialog is anchored to the accept button and takes its cost and target from the
        // presenter.
        RoseMeetNotEnoughDialog dialog = new RoseMeetNotEnoughDialog();
        dialog.setAnchor(btnAccept);
        dialog.setPayRose(presenter.getPayRose());
        dialog.setHumanEntity(presenter.getHumanEntity());
        dialog.setUpSide(true);
        dialog.show(getFragmentManager(),"meet_not_enough");
    }

    public void onUpdatePayRose(long roses) {
        // Fills the cost format string with the rose count, for example 5.
        String strFormat = getString(R.string.rose_event_detail_give);
        tvPayRose.setText(String.format(Locale.getDefault(),strFormat,roses));
    }

    public void hidePayRose() {
        tvPayRose.setVisibility(View.GONE);
    }

    public void onUpdateGetRose(long roses) {
        String strFormat = getString(R.string.rose_reword);
        tvGetRose.setText(String.format(Locale.getDefault(),strFormat,roses));
    }

    public void hideGetRose() {
        tvGetRose.setVisibility(View.GONE);
    }
}
