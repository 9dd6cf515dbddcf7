/*
 * Bottom-anchored dialog holding a list and a close icon that dismisses it. It spans the full
 * screen width and is 300 dp tall, and callers fill it through the ListView returned by
 * getListView.
 */
package com.welrorel.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.melnedor.DeviceHelper;

import in.srain.cube.util.LocalDisplay;

public class MissSheet extends Dialog {

    private ListView _listView;
    private ImageView _close;

    public MissSheet(Context context) {
        super(context, R.style.My_Sheet_Action);
        Window dialogWindow = getWindow();
        LayoutInflater inflater = dialogWindow.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.miss_sheet_action, null);
        setContentView(dialogView);

        _listView = (ListView)dialogView.findViewById(R.id.miss_sheet_list);
        _close = (ImageView)dialogView.findViewById(R.id.miss_sheet_close);
        _close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Called before SCREEN_WIDTH_PIXELS is read below for the dialog width.
        DeviceHelper.create(context);


        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
        // The height is 300 density-independent pixels converted to pixels.
        lp.height = LocalDisplay.dp2px(300);
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER);
    }

    public ListView getListView() {
        return _listView;
    }

}
