/*
 * Non-cancelable dialog inflated from the force-update layout: neither the back key nor a touch
 * outside closes it. Its one bound button passes the dialog's context to Branch.get().gotoUpgrade.
 */
package com.welrorel.login.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.welrorel.branch.Branch;
import com.welrorel.host.R;

import org.xutils.view.annotation.Event;
import org.xutils.x;

public class ForceUpdateDialog extends Dialog {

    public ForceUpdateDialog(Context context) {
        super(context, R.style.My_NetworkProgress_Action);
        Window window = getWindow();
        View view = window.getLayoutInflater().inflate(R.layout.activity_force_update, null);
        setContentView(view);
        x.view().inject(this, view);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Event(R.id.force_update_btn_now)
    private void onUpdateNow(View v){
        Branch.get().gotoUpgrade(getContext());
    }

}
