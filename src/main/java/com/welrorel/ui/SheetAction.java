/*
 * A dialog pinned to the bottom of the screen that holds a title, a cancel icon and a vertical
 * stack of text buttons added one at a time. The constructor inflates the layout and sets the
 * window to the full screen width. Each addButton call builds a 38dp-high TextView and gives it a
 * top margin only if the stack already has a child, so space appears only between buttons.
 */
package com.welrorel.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnedor.DeviceHelper;

import in.srain.cube.util.LocalDisplay;

import java.util.ArrayList;
import java.util.List;

public class SheetAction extends Dialog {
    private LinearLayout _layout;
    /**
     * Names of buttons added through addButton; addButtonYellow does not record its buttons here.
     */
    private List<String> _opts = new ArrayList<>();
    private TextView _title;

    public SheetAction(Context context) {
        super(context, R.style.My_Sheet_Action);
        Window window = getWindow();
        LayoutInflater mLayoutInflater = window.getLayoutInflater();
        View view = mLayoutInflater.inflate(R.layout.sheet_action, null);
        setContentView(view);

        _layout = (LinearLayout) view.findViewById(R.id.sheet_action_items_layout);
        _title = (TextView) view.findViewById(R.id.sheet_action_title);
        ImageView cancel = (ImageView) view.findViewById(R.id.sheet_action_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // DeviceHelper.create runs before SCREEN_WIDTH_PIXELS is read for the window width.
        DeviceHelper.create(context);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = DeviceHelper.SCREEN_WIDTH_PIXELS;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    public void setTitle(String title) {
        _title.setText(title);
        _title.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * resid is the background drawable; the two-argument overload passes the default item
     * drawable.
     */
    public void addButton(String displayName, View.OnClickListener l, @DrawableRes int resid) {
        _opts.add(displayName);
        TextView button = new TextView(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LocalDisplay.dp2px(38));
        lp.gravity = Gravity.CENTER;
        // The first child gets no top margin; every later one gets 15dp above it.
        if (_layout.getChildCount() > 0) {
            lp.setMargins(0, LocalDisplay.dp2px(15), 0, 0);
        }
        button.setText(displayName);
        button.setTextColor(Color.parseColor("#292929"));
        button.setLayoutParams(lp);
        // The single-argument setTextSize is in sp, so the text scales with the user's font
        // setting.
        button.setTextSize(18);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(l);
        button.setBackgroundResource(resid);
        _layout.addView(button);
    }

    public void addButton(String displayName, View.OnClickListener l) {
        addButton(displayName, l, R.drawable.sheet_action_item);
    }

    /**
     * Sizes come from DeviceHelper.SCREEN_DENSITY here instead of LocalDisplay, and the gap is
     * 18dp instead of 15dp.
     */
    public void addButtonYellow(String displayName, View.OnClickListener l) {
        TextView button = new TextView(getContext());
        // The (int) cast truncates. At density 1.5 the height is 57 px and the margin 27 px; at
        // 2.0 they are 76 px and 36 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (38 * DeviceHelper.SCREEN_DENSITY));
        lp.gravity = Gravity.CENTER;
        if (_layout.getChildCount() > 0) {
            lp.setMargins(0, (int) (18 * DeviceHelper.SCREEN_DENSITY), 0, 0);
        }
        button.setText(displayName);
        button.setTextColor(Color.parseColor("#292929"));
        button.setLayoutParams(lp);
        button.setTextSize(18);
        button.setGravity(Gravity.CENTER);
        button.setOnClickListener(l);
        button.setBackgroundResource(R.drawable.sheet_action_item_yellow);
        _layout.addView(button);
    }

    public void select(String name) {

    }
}
