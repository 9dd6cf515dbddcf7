/*
 * A ListView with swipeable rows that sorts out whether a touch gesture belongs to the row being
 * dragged, to the list's own scrolling or to an enclosing MyViewPager. dispatchTouchEvent records
 * where each gesture starts and measures distance from there. While a row is being dragged, it
 * turns off the pager's page flipping and passes events to that row, whose tag holds an
 * FSListViewTouchListener. Flipping is turned back on when the finger moves right, when no row is
 * dragged, and when the gesture ends. The adapter reaches the row views through getViewHashSet to
 * close open rows.
 */
package com.welrorel.ui.FSListView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.welrorel.ui.MyViewPager;
import com.welrorel.ui.R;

import java.util.HashSet;

public class FSListView extends ListView {
    /**
     * Raw screen coordinates of the last ACTION_DOWN; every later distance in the gesture is
     * measured from them.
     */
    private float downY;
    private float downX;
    public float move_x;
    public float move_y;
    private Context mContext;
    /**
     * The class only reads dragging and draggingView, apart from their initial values; they are
     * public so that code outside it can set them while a row is being swiped.
     */
    public boolean dragging = false;
    public View draggingView = null;
    /**
     * getViewHashSet returns this same set object, so views that callers add to it are the ones
     * the adapter's close methods go through.
     */
    private HashSet<View> viewHashSet = new HashSet<>();

    public MyViewPager viewPager;
    public FSListViewAdapter _listViewAdapter;

    public int animStyle = 0;
    public int activeBackgroundColor = Color.parseColor("#FFDDDDDD");

    public final static int ANIM_STYLE_BOUNCE = 1;

    public FSListView(Context context)
    {
        super(context);
        mContext = context;
    }

    public FSListView(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        mContext = context;
        setCustomAttributes(attrs);
    }

    public FSListView(Context context, AttributeSet attrs,int defStyleAttr)
    {
        super(context,attrs,defStyleAttr);
        mContext = context;
        setCustomAttributes(attrs);
    }

    public HashSet<View> getViewHashSet(){
        return viewHashSet;
    }

    private void setCustomAttributes(AttributeSet attrs){
        TypedArray a = mContext.obtainStyledAttributes(attrs, R.styleable.FSListView);
        this.animStyle = a.getInt(R.styleable.FSListView_anim, 0);
        this.activeBackgroundColor = a.getColor(R.styleable.FSListView_activeBackgroundColor, Color.parseColor("#FFDDDDDD"));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            downY = ev.getRawY();
            downX = ev.getRawX();

            move_y = 0;
            move_x = 0;
        }

        if (draggingView != null) {
            if(viewPager != null) {
                viewPager.setCanFlipping(false);
            }

            move_y = Math.abs(ev.getRawY() - downY);
            move_x = Math.abs(ev.getRawX() - downX);

            // This test uses the signed delta, so only a move to the right counts. A finger going
            // from x=100 to x=125 gives 25 > 20 and re-enables flipping. A move to x=80 gives -20
            // and falls through to the vertical check.
            if(ev.getRawX() - downX > 20) {
                if(viewPager != null) {
                    viewPager.setCanFlipping(true);
                }
                draggingView.dispatchTouchEvent(ev);
            } else {
                // Returning here skips super.dispatchTouchEvent and the UP/CANCEL reset below, so
                // the list does not scroll during a confirmed drag.
                if (dragging) {
                    return draggingView.dispatchTouchEvent(ev);
                }

                if(move_y < 20) {
                    draggingView.dispatchTouchEvent(ev);
                } else {
                    // The tag of a dragged view must be an FSListViewTouchListener, or this cast
                    // throws. A vertical move of 20 px or more hands the row back through
                    // handleUpOrCancel so that the list can scroll instead.
                    FSListViewTouchListener listTouchListener = (FSListViewTouchListener) draggingView.getTag();
                    listTouchListener.handleUpOrCancel(draggingView, false);
                }

            }
        } else {
            if(viewPager != null) {
                viewPager.setCanFlipping(true);
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if(viewPager != null) {
                viewPager.setCanFlipping(true);
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Any adapter that is not an FSListViewAdapter throws ClassCastException here. Passing
        // null gets through the cast and clears _listViewAdapter.
        _listViewAdapter = (FSListViewAdapter)adapter;
        super.setAdapter(adapter);
    }
}
