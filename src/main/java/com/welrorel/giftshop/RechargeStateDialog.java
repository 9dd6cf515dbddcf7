/*
 * Shows recharge progress as three pulsing progress views followed by a success or failure state,
 * or, in failed mode, the failure state right away. In normal mode the dialog pops in and then
 * alternates scaleIn and scaleOut; at the end of each scaleIn it checks the flags that callers set
 * through rechargeSuccess and rechargeFailed, and switches to successOut or failureOut. Those end
 * states animate their icon in, make the dialog cancelable (except success with creatingEvent) and
 * dismiss it after a delay. A flag only takes effect at the next check, so the result appears once
 * the current pulse finishes.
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
import android.widget.TextView;

import com.welrorel.coredata.MyFacade;
import com.welrorel.host.R;
import com.welrorel.ui.MyAnimatorSetHelper;
import com.melnedor.DeviceHelper;
import com.melnedor.ThreadHelper;

import org.xutils.common.util.LogUtil;

public class RechargeStateDialog extends Dialog {

    /**
     * Three progress views pulsed at different sizes; hidden once a result is shown.
     */
    private View progress_1, progress_2, progress_3;
    private View success, failure;
    private TextView text;

    /**
     * Set by callers while the progress animation runs; read only when a scaleIn finishes.
     */
    private boolean rechargeSuccess = false;
    private boolean rechargeFailed = false;
    /**
     * Copied from the rechargeSuccess argument; decides whether success closes quickly and sends a
     * UI notification.
     */
    private boolean creatingEvent = false;

    public RechargeStateDialog(Context context) {
        super(context, R.style.My_Dialog_Action);
        initView(context, false);
    }

    /**
     * failed true builds the dialog directly in the failure state, skipping the progress
     * animation.
     */
    public RechargeStateDialog(Context context, boolean failed) {
        super(context, R.style.My_Dialog_Action);
        initView(context, failed);
    }

    private void initView(Context context, boolean failed) {
        Window window = getWindow();
        final View view = window.getLayoutInflater().inflate(R.layout.rose_recharge_dialog, null);
        setContentView(view);

        progress_1 = view.findViewById(R.id.recharge_dialog_progress_1);
        progress_2 = view.findViewById(R.id.recharge_dialog_progress_2);
        progress_3 = view.findViewById(R.id.recharge_dialog_progress_3);

        success = view.findViewById(R.id.recharge_dialog_success);
        failure = view.findViewById(R.id.recharge_dialog_failure);

        text = (TextView) view.findViewById(R.id.recharge_dialog_text);

        // DeviceHelper.create runs before SCREEN_WIDTH_PIXELS is read, so the window can be
        // stretched to the full screen width.
        DeviceHelper.create(context);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);

        // Starts at zero scale so the 300 ms delayed pop-in grows it to full size.
        view.setScaleX(0);
        view.setScaleY(0);

        if (failed) {
            progress_3.setVisibility(View.GONE);
            progress_2.setVisibility(View.GONE);
            progress_1.setVisibility(View.GONE);
            failure.setVisibility(View.VISIBLE);
            text.setText(R.string.rose_recharge_failure);

            // The failure state can be closed by the user at once, and otherwise closes itself
            // 4000 ms after the pop-in ends.
            setCancelable(true);
            ThreadHelper.runDelay(300, new Runnable() {
                @Override
                public void run() {
                    new MyAnimatorSetHelper().setDuration(500).refresh()
                            .setTimeInterpolator(new DecelerateInterpolator())
                            .play(ObjectAnimator.ofFloat(view, "scaleX", 0, 1))
                            .play(ObjectAnimator.ofFloat(view, "scaleY", 0, 1))
                            .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {

                                @Override
                                public void onAnimationEnd() {
                                    ThreadHelper.runDelay(4000, new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                        }
                                    });
                                }
                            })
                            .start();
                }
            });
        } else {
            // The end of the pop-in starts the pulse loop; scaleIn and scaleOut then call each
            // other until a flag is set.
            ThreadHelper.runDelay(300, new Runnable() {
                @Override
                public void run() {
                    new MyAnimatorSetHelper().setDuration(500).refresh()
                            .setTimeInterpolator(new DecelerateInterpolator())
                            .play(ObjectAnimator.ofFloat(view, "scaleX", 0, 1))
                            .play(ObjectAnimator.ofFloat(view, "scaleY", 0, 1))
                            .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {

                                @Override
                                public void onAnimationEnd() {
                                    scaleIn();
                                }
                            })
                            .start();
                }
            });

            // Non-cancelable while progress is shown; the result handlers turn cancelation back on
            // where they allow it.
            setCancelable(false);
        }
    }

    /**
     * Only records the result; the switch to the success state happens at the end of the next
     * scaleIn. If rechargeFailed was also called, success wins because it is checked first.
     */
    public void rechargeSuccess(boolean ce) {
        rechargeSuccess = true;
        creatingEvent = ce;
    }

    /**
     * Only records the flag; failureOut runs at the end of the next scaleIn unless success was
     * also set.
     */
    public void rechargeFailed() {
        rechargeFailed = true;
    }

    private void successOut() {
        progress_3.setVisibility(View.GONE);
        progress_2.setVisibility(View.GONE);
        progress_1.setVisibility(View.GONE);
        // The icon starts at 0.27777 of its size and grows to 1 over 400 ms; the animators are
        // given only an end value, so they start from this current scale.
        success.setScaleX(0.27777f);
        success.setScaleY(0.27777f);
        success.setVisibility(View.VISIBLE);
        text.setText(R.string.rose_recharge_success);

        new MyAnimatorSetHelper().refresh().setDuration(400)
                .playWith(ObjectAnimator.ofFloat(success, "scaleX", 1),
                        ObjectAnimator.ofFloat(success, "scaleY", 1))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {

                    @Override
                    public void onAnimationEnd() {
                        // With creatingEvent the dialog closes after 1000 ms and then posts the
                        // UiRoseRechargeSuccessCE notification; otherwise it becomes cancelable
                        // and closes itself after 4000 ms.
                        if (creatingEvent) {
                            ThreadHelper.runDelay(1000, new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                    MyFacade.get().sendUINotification("UiRoseRechargeSuccessCE");
                                }
                            });
                        } else {
                            setCancelable(true);
                            ThreadHelper.runDelay(4000, new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                }
                            });
                        }
                    }

                }).start();
    }

    /**
     * Same sequence as successOut with the failure view and text, always becoming cancelable and
     * closing after 4000 ms.
     */
    private void failureOut() {
        progress_3.setVisibility(View.GONE);
        progress_2.setVisibility(View.GONE);
        progress_1.setVisibility(View.GONE);
        failure.setScaleX(0.27777f);
        failure.setScaleY(0.27777f);
        failure.setVisibility(View.VISIBLE);
        text.setText(R.string.rose_recharge_failure);

        new MyAnimatorSetHelper().refresh().setDuration(400)
                .playWith(ObjectAnimator.ofFloat(failure, "scaleX", 1),
                        ObjectAnimator.ofFloat(failure, "scaleY", 1))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {

                    @Override
                    public void onAnimationEnd() {
                        setCancelable(true);
                        ThreadHelper.runDelay(4000, new Runnable() {
                            @Override
                            public void run() {
                                dismiss();
                            }
                        });
                    }

                }).start();
    }

    /**
     * Shrinks all three progress views to half size over 600 ms from their current scale, then
     * picks the next step: success, failure, or another scaleOut. With no flag set the cycle
     * repeats every 1200 ms, 600 ms in and 600 ms out.
     */
    private void scaleIn() {
        new MyAnimatorSetHelper().refresh().setDuration(600)
                .playWith(ObjectAnimator.ofFloat(progress_3, "scaleX", 0.5f),
                        ObjectAnimator.ofFloat(progress_3, "scaleY", 0.5f))
                .playWith(ObjectAnimator.ofFloat(progress_2, "scaleX", 0.5f),
                        ObjectAnimator.ofFloat(progress_2, "scaleY", 0.5f))
                .playWith(ObjectAnimator.ofFloat(progress_1, "scaleX", 0.5f),
                        ObjectAnimator.ofFloat(progress_1, "scaleY", 0.5f))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {

                    @Override
                    public void onAnimationEnd() {
                        if (rechargeSuccess) {
                            successOut();
                        } else if (rechargeFailed) {
                            failureOut();
                        } else {
                            scaleOut();
                        }
                    }

                }).start();
    }

    /**
     * Grows the progress views to 1.8, 1.4 and 1.0 of their size over 600 ms, so progress_3
     * spreads the furthest and progress_1 only returns to normal size, then always hands back to
     * scaleIn.
     */
    private void scaleOut() {
        new MyAnimatorSetHelper().refresh().setDuration(600)
                .playWith(ObjectAnimator.ofFloat(progress_3, "scaleX", 1.8f),
                        ObjectAnimator.ofFloat(progress_3, "scaleY", 1.8f))
                .playWith(ObjectAnimator.ofFloat(progress_2, "scaleX", 1.4f),
                        ObjectAnimator.ofFloat(progress_2, "scaleY", 1.4f))
                .playWith(ObjectAnimator.ofFloat(progress_1, "scaleX", 1f),
                        ObjectAnimator.ofFloat(progress_1, "scaleY", 1f))
                .setOnAnimationEndListener(new MyAnimatorSetHelper.OnAnimationEndListener() {

                    @Override
                    public void onAnimationEnd() {
                        scaleIn();
                    }

                }).start();
    }

    /**
     * Builds the dialog in failure-only mode and shows it.
     */
    public static RechargeStateDialog showFailureDialog(Context context) {
        RechargeStateDialog rechargeStateDialog = new RechargeStateDialog(context, true);
        rechargeStateDialog.show();
        return rechargeStateDialog;
    }

    @Override
    public void show() {
        try {
            super.show();
        } catch (Exception e) {
            LogUtil.e("error," + e);
        }
    }
}
