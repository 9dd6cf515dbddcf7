/*
 * Shows a dialog announcing that a rose meeting succeeded, as wide as the screen minus 20dp. Back
 * and an outside touch cannot close it; only the close button or code can. Before showing, the
 * caller gives the presenter the target ID, event ID and received rose count. onActivityCreated
 * initialises the presenter with this dialog and builds the title from the presenter's name. The
 * presenter then fills or hides the pay and get lines. Dismissal releases the presenter and drops
 * it.
 */
package com.welrorel.rose.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.welrorel.host.R;
import com.welrorel.rose.presenter.RoseMeetSuccessPresenter;
import com.melnedor.DeviceHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.Locale;

import org.xutils.common.util.LogUtil;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class RoseMeetSuccessDialog extends DialogFragment implements DialogInterface.OnDismissListener{

    @ViewInject(R.id.rose_success_meet_title)
    private TextView textTitle;

    @ViewInject(R.id.rose_success_meet_pay_rose)
    private TextView tvPayRose;

    @ViewInject(R.id.rose_success_meet_get_rose)
    private TextView tvGetRose;

    private RoseMeetSuccessPresenter presenter = new RoseMeetSuccessPresenter();

    /**
     * These setters write straight through to the presenter; they must run before dismissal,
     * because onDismiss sets presenter to null.
     */
    public void setTargetID(String uid) {
        this.presenter.setTargetID(uid);
    }

    public void setEventID(String id) {
        this.presenter.setEventID(id);
    }

    public void setGetRose(long bonus) {
        this.presenter.setGetRose(bonus);
    }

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
        View rootView = inflater.inflate(R.layout.rose_meet_success, container, false);
        x.view().inject(this, rootView);

        // The dialog cannot be cancelled, so onTapClose is the only in-dialog way out.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        getDialog().setOnDismissListener(this);

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window spans the screen width minus 20dp, e.g. 1080 − 60 = 1020 px at density 3.
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS - LocalDisplay.dp2px(20);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.MyBubbleAnim);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A failure in init or in formatting the title is only logged; the dialog stays open with
        // the layout's own title text.
        try {
            presenter.init(this);
            String format = getString(R.string.rose_meet_success);
            String title = String.format(Locale.getDefault(), format, presenter.getName());
            textTitle.setText(title);
        } catch (Exception e) {
            Logger.e("error:" + e);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            // Release runs once per dismissal. Afterwards the field is null, so no presenter call
            // may follow a dismissal.
            presenter.release();
            presenter = null;
        } catch (Exception e) {
            LogUtil.e("error:" + e);
        }
    }

    @Event(value={R.id.rose_success_meet_close})
    private void onTapClose(View view) {
        this.dismiss();
    }

    public void onUpdatePayRose(long rose) {
        // The pay count is inserted into its format string in the default locale.
        String strFormat = getString(R.string.rose_success_sincerity);
        tvPayRose.setText(String.format(Locale.getDefault(), strFormat, rose));
    }

    public void hidePayRose() {
        tvPayRose.setVisibility(View.GONE);
    }

    public void onUpdateGetRose(long rose) {
        String strFormat = getString(R.string.rose_success_charm);
        tvGetRose.setText(String.format(Locale.getDefault(), strFormat, rose));
    }

    public void hideGetRose() {
        tvGetRose.setVisibility(View.GONE);
    }
}
