/*
 * Shows a bubble dialog that sits above or below an anchor view and offers three rose purchase
 * options. The caller sets the anchor, the side, the pay amount and the entity, all before the
 * dialog is shown. onActivityCreated reads the anchor's screen position, places the window and the
 * pointing arrow, registers the presenter with the facade and hands it this dialog. The public
 * onUpdate* methods fill in the balance, detail and pay rows. Tapping a row starts that purchase
 * and dismisses. Dismissal removes the mediator registered under the name
 * "RoseMeetNotEnoughPresenter".
 */
package com.welrorel.rose.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.coredata.entities.HumanEntity;
import com.welrorel.host.R;
import com.welrorel.rose.presenter.RoseMeetNotEnoughPresenter;
import com.welrorel.thrift.RechargeItem;
import com.melnedor.DeviceHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.Locale;

import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RoseMeetNotEnoughDialog extends DialogFragment implements DialogInterface.OnDismissListener{

    @ViewInject(R.id.rose_meet_not_enough_top_arrow)
    private ImageView ivTopArrow;

    @ViewInject(R.id.rose_meet_not_enough_bottom_arrow)
    private ImageView ivBottomArrow;

    @ViewInject(R.id.rose_meet_not_enough_own)
    private TextView tvRoseNumber;

    @ViewInject(R.id.rose_meet_not_enough_detail)
    private TextView tvDetail;

    @ViewInject(R.id.rose_meet_not_enough_buy_1_num)
    private TextView tvBuyNumber1;

    @ViewInject(R.id.rose_meet_not_enough_buy_2_num)
    private TextView tvBuyNumber2;

    @ViewInject(R.id.rose_meet_not_enough_buy_3_num)
    private TextView tvBuyNumber3;

    @ViewInject(R.id.rose_meet_not_enough_buy_1_price)
    private TextView tvBuyPrice1;

    @ViewInject(R.id.rose_meet_not_enough_buy_2_price)
    private TextView tvBuyPrice2;

    @ViewInject(R.id.rose_meet_not_enough_buy_3_price)
    private TextView tvBuyPrice3;

    /**
     * Created together with the fragment, so the setters below can forward values to it before the
     * dialog exists.
     */
    private RoseMeetNotEnoughPresenter presenter = new RoseMeetNotEnoughPresenter();

    /**
     * True puts the bubble above the anchor with the bottom arrow; false puts it below with the
     * top arrow.
     */
    private boolean isUpSide;
    private View anchor;
    /**
     * Screen coordinates of the anchor's top-left corner, filled in onActivityCreated and used
     * only for placement.
     */
    private int anchorX;
    private int anchorY;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = DialogFragment.STYLE_NO_FRAME;

        int theme = com.welrorel.ui.R.style.My_Dialog_FullScreen;
        setStyle(style, theme);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.rose_meet_not_enough, container, false);
        x.view().inject(this, rootView);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Back and an outside touch both close this bubble, which then passes through onDismiss
        // below.
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);

        // Makes every dismissal, including a cancel, run onDismiss so the presenter's mediator is
        // removed.
        getDialog().setOnDismissListener(this);

        // A dialog that the system recreated (after a rotation, say) has no anchor to sit by, so
        // it closes.
        if (anchor == null) {
            dismiss();
            return;
        }
        int[] xy = new int[2];
        // Needs an anchor that is already laid out, because the screen position and size are
        // read here.
        anchor.getLocationOnScreen(xy);
        anchorX = xy[0];
        anchorY = xy[1];

        // With Gravity.TOP, lp.y is the window's offset from the top of the screen. Here it is the
        // anchor's top, minus the anchor's height, minus 260dp. For example, anchorY 1200, height
        // 120 and 260dp = 520 px give y = 560.
        if (isUpSide) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
            lp.gravity = Gravity.TOP;
            lp.y = anchorY - anchor.getHeight() - LocalDisplay.dp2px(260);
            window.setAttributes(lp);
            window.setWindowAnimations(R.style.MyBubbleAnim);

            LinearLayout.LayoutParams lpArrow = (LinearLayout.LayoutParams) ivBottomArrow.getLayoutParams();
            // The window is as wide as the screen, so a screen x works as the arrow margin: the
            // anchor's centre minus 10dp. For example, anchorX 300, width 200 and 10dp = 30 px
            // give 370.
            lpArrow.setMarginStart(anchorX + (anchor.getWidth() / 2) - LocalDisplay.dp2px(10));
            ivBottomArrow.setLayoutParams(lpArrow);

            // Only the top arrow is hidden; the bottom arrow keeps whatever visibility the layout
            // gives it.
            ivTopArrow.setVisibility(View.GONE);
        } else {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
            lp.gravity = Gravity.TOP;
            // The window's top edge lines up with the anchor's bottom edge, so the bubble hangs
            // just below it.
            lp.y = anchorY + anchor.getHeight();
            window.setAttributes(lp);
            window.setWindowAnimations(R.style.MyBubbleAnim);

            LinearLayout.LayoutParams lpArrow = (LinearLayout.LayoutParams) ivTopArrow.getLayoutParams();
            lpArrow.setMarginStart(anchorX + (anchor.getWidth() / 2) - LocalDisplay.dp2px(10));
            ivTopArrow.setLayoutParams(lpArrow);

            ivTopArrow.setVisibility(View.VISIBLE);
            ivBottomArrow.setVisibility(View.GONE);
        }

        // The presenter is registered first, then given this dialog; from then on it can call the
        // onUpdate* methods.
        MyFacade.get().registerMediator(presenter);
        presenter.onCreate(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removal goes by fixed name, not by the presenter instance, and runs after the base
        // dismissal handling.
        MyFacade.get().removeMediator("RoseMeetNotEnoughPresenter");
    }

    @Event(value={R.id.rose_meet_not_enough_buy_1})
    private void onTapBuy1(View view) {
        // Row indices 0 to 2 match the indices used by onUpdatePayInfo. The buy starts before
        // dismiss, which removes the mediator.
        presenter.startBuy(0);
        this.dismiss();
    }

    @Event(value={R.id.rose_meet_not_enough_buy_2})
    private void onTapBuy2(View view) {
        presenter.startBuy(1);
        this.dismiss();
    }

    @Event(value={R.id.rose_meet_not_enough_buy_3})
    private void onTapBuy3(View view) {
        presenter.startBuy(2);
        this.dismiss();
    }

    /**
     * Must be called before onActivityCreated with an attached view; with no anchor the dialog
     * closes itself at once.
     */
    public void setAnchor(View view) {
        this.anchor = view;
    }

    /**
     * Read only in onActivityCreated, so changes after the dialog is shown have no effect.
     */
    public void setUpSide(boolean isUp) {
        this.isUpSide = isUp;
    }

    public void setPayRose(long bonus) {
        presenter.setPayRose(bonus);
    }

    public void setHumanEntity(HumanEntity entity) {
        presenter.setEntity(entity);
    }

    /**
     * Produces the label, a colon and the count, e.g. "<label>: 12".
     */
    public void onUpdateRoseNum(long rose) {
        String  roseNumLabel = getString(R.string.rose_event_call_tip_3);
        String text = roseNumLabel + ": " + String.valueOf(rose);
        tvRoseNumber.setText(text);
    }

    public void onUpdateDetail(String text) {
        tvDetail.setText(text);
    }

    /**
     * Index 0, 1 or 2 selects the row; any other index changes nothing. Coins and price are
     * formatted in the default locale. The price is divided by 100 first, so 600 shows as 6.
     */
    public void onUpdatePayInfo(int index, RechargeItem item) {
        switch (index) {
            case 0:
                String strUnit0 = getString(R.string.rose_call_buy_unit);
                String strPrice0 = getString(R.string.rose_call_buy_price);

                tvBuyNumber1.setText(String.format(Locale.getDefault(), strUnit0, item.getCoins()));
                tvBuyPrice1.setText(String.format(Locale.getDefault(), strPrice0, item.getPrice() / 100));
                break;
            case 1:
                String strUnit1 = getString(R.string.rose_call_buy_unit);
                String strPrice1 = getString(R.string.rose_call_buy_price);

                tvBuyNumber2.setText(String.format(Locale.getDefault(), strUnit1, item.getCoins()));
                tvBuyPrice2.setText(String.format(Locale.getDefault(), strPrice1, item.getPrice() / 100));
                break;
            case 2:
                String strUnit2 = getString(R.string.rose_call_buy_unit);
                String strPrice2 = getString(R.string.rose_call_buy_price);

                tvBuyNumber3.setText(String.format(Locale.getDefault(), strUnit2, item.getCoins()));
                tvBuyPrice3.setText(String.format(Locale.getDefault(), strPrice2, item.getPrice() / 100));
                break;
        }
    }

}
