/*
 * Shows a full-width, centered dialog where the user picks WeChat or Alipay for a recharge; the
 * chosen option dismisses the dialog and passes the stored item and creatingEvent flag to the
 * matching RoseManager method. The content starts at zero scale and pops in after a 300 ms delay.
 * setRechargeItem and setCreatingEvent should be called before an option is tapped, since the
 * click handlers read the fields at that moment.
 */
package com.welrorel.giftshop;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import com.welrorel.giftshop.model.RoseManager;
import com.welrorel.host.R;
import com.welrorel.thrift.RechargeItem;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

public class RechargeChooseMethodDialog extends Dialog {

    /**
     * Stays null until setRechargeItem is called; whatever value is held when a payment option is
     * tapped is passed on.
     */
    private RechargeItem rechargeItem;
    /**
     * Forwarded unchanged to the recharge call; false unless setCreatingEvent sets it.
     */
    private boolean creatingEvent = false;

    public RechargeChooseMethodDialog(Context context) {
        super(context, R.style.My_Dialog_Action);
        initView(context);
    }

    public void setCreatingEvent(boolean creatingEvent) {
        this.creatingEvent = creatingEvent;
    }

    public void setRechargeItem(RechargeItem rechargeItem) {
        this.rechargeItem = rechargeItem;
    }

    private void initView(Context context) {
        Window window = getWindow();
        final View view = window.getLayoutInflater().inflate(R.layout.recharge_method_dialog, null);
        setContentView(view);

        View close = view.findViewById(R.id.recharge_method_dialog_close);
        View wechat = view.findViewById(R.id.recharge_method_dialog_wechat_layout);
        View alipay = view.findViewById(R.id.recharge_method_dialog_alipay_layout);

        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        wechat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                RoseManager.get().rechargeByWeChat(rechargeItem, creatingEvent);
            }
        });
        alipay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                RoseManager.get().rechargeByAlipay(rechargeItem, creatingEvent);
            }
        });

        // DeviceHelper.create runs before SCREEN_WIDTH_PIXELS is read, so the width is known when
        // the window is stretched to the full screen width.
        DeviceHelper.create(context);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);

        // Zero scale hides the content until the delayed animation grows it to full size over 500
        // ms.
        view.setScaleX(0);
        view.setScaleY(0);
        ThreadHelper.runDelay(300, new Runnable() {
            @Override
            public void run() {
                new MyAnimatorSetHelper().setDuration(500).refresh()
                        .setTimeInterpolator(new DecelerateInterpolator())
                        .play(ObjectAnimator.ofFloat(view, "scaleX", 0, 1))
                        .play(ObjectAnimator.ofFloat(view, "scaleY", 0, 1))
                        .start();
            }
        });

        // Not cancelable, so back press and outside taps do not close it; only the close view or a
        // payment choice dismisses it.
        setCancelable(false);
    }

}
