/*
 * A ListView with its own touch handling. On press the touched visible row turns grey, and the
 * highlight clears once the finger moves 10 dp or lifts. Event coordinates are shifted by the
 * offset between this view and myScrollView before handling. Only move events are passed on to
 * ListView scrolling, and the adapter must be a LocationSearchAdapter.
 */
package com.welrorel.chat;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.welrorel.chat.model.CommonUtils;
import com.welrorel.event.adapter.LocationSearchAdapter;

import in.srain.cube.util.LocalDisplay;

public class MyLocationListView extends ListView {

    public MyLocationListView(Context context) {
        super(context);
    }
    public MyLocationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyLocationListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Gives the y of the view's top edge in window coordinates.
     */
    public static float getRealY(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }


    public MyScrollView myScrollView;
    public boolean down = false;
    public int downY = 0;
    /**
     * Stays true only from a press until the finger moves 10 dp or lifts.
     */
    public boolean click=false;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float listViewY = -MyLocationListView.getRealY(this);
        // Shifts the event by scrollViewY − listY. Example: a list at 400 inside a scroll view at
        // 100 moves the event by −300. Without myScrollView the shift is −listY.
        event.offsetLocation(0, ((myScrollView!=null?MyLocationListView.getRealY(myScrollView):0))+listViewY);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                down = true;
                click = true;
                downY = (int) event.getRawY();
                // highlight the visible row under the touch point
                for (int i = this.getFirstVisiblePosition(), end = this
                        .getLastVisiblePosition(); i <= end; i++) {
                    // The cast throws if any other adapter type is set.
                    View v = ((LocationSearchAdapter) this.getAdapter())
                            .getViewByPosition(i);
                    if (v != null) {
                        float rY = CommonUtils.getRealY(v);
                        // Matches a row whose span covers the press. Example: rY 500 and height
                        // 120 match a downY from 500 to 620.
                        if (rY <= downY
                                && rY + v.getHeight() >= downY) {
                            touchingView = v;
                            touchingView
                                    .setBackgroundColor(Color
                                            .parseColor("#D9D9D9"));
                            break;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // Under 10 dp of travel the gesture still counts as a click and the highlight
                // stays.
                if (Math.abs(downY - event.getRawY()) >= LocalDisplay
                        .dp2px(10)) {
                    click = false;
                    unsetColor();
                }

                // Move is the only action forwarded to ListView, so its scrolling sees no down or
                // up from this method.
                super.onTouchEvent(event);

                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                down = false;
                click = false;

                unsetColor();
                break;
            }
            default:
                break;
        }

        return false;
    }

    public void unsetColor() {
        // Restores the row's background and drops the reference, so repeat calls do nothing.
        if (touchingView != null) {
            touchingView.setBackgroundColor(Color
                    .parseColor("#FAFAFA"));
            touchingView = null;
        }
    }

    private View touchingView;
}
