/*
 * Shows an adapter's items in one row with sideways drag scrolling. A GestureDetector turns drags
 * into a clamped _scrollX and requests layout. onLayout then rebuilds every item, not only the
 * visible ones, places them left to right starting at minus _scrollX, and records the total width
 * that limits scrolling. Adapter data changes and setAdapter trigger the same relayout, and a tap
 * is mapped to the child under its x.
 */
package com.welrorel.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A list that lays its adapter's items out in one row and scrolls them sideways by drag.
 * Tapping an item calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter _adapter;
    /**
     * Pixels scrolled from the left edge, kept between 0 and content width minus view width.
     */
    private int _scrollX = 0;
    /**
     * Sum of all items' measured widths from the last layout.
     */
    private int _contentWidth = 0;
    private final GestureDetector _gesture;

    private final DataSetObserver _observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector see the scroll and tap that
                // follow.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                int max = Math.max(0, _contentWidth - getWidth());
                // distanceX is positive when the finger moves left, so adding it scrolls toward
                // later items. For example, with content 800 and width 300, max is 500, and 480 +
                // 40 clamps to 500.
                _scrollX = Math.max(0, Math.min(max, _scrollX + (int) distanceX));
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // Child index equals adapter position because onLayout adds one child per
                    // item, in order.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
                        performItemClick(child, i, _adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return _adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter's observer is dropped, so that adapter's changes no longer relayout this
        // view.
        if (_adapter != null) {
            _adapter.unregisterDataSetObserver(_observer);
        }
        _adapter = adapter;
        if (_adapter != null) {
            _adapter.registerDataSetObserver(_observer);
        }
        // The scroll position restarts at the left edge for a new adapter.
        _scrollX = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int count = _adapter == null ? 0 : _adapter.getCount();
        // Old children are offered back to getView by index as convert views.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        int height = bottom - top;
        int x = -_scrollX;
        for (int i = 0; i < count; i++) {
            View child = _adapter.getView(i, i < old.length ? old[i] : null, this);
            LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            }
            addViewInLayout(child, -1, params, true);
            // A fixed width is measured exactly, otherwise the item picks its own width; height is
            // capped by the row's.
            child.measure(params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // x ended at total width minus _scrollX, so adding _scrollX back gives the content width.
        _contentWidth = x + _scrollX;
        int max = Math.max(0, _contentWidth - (right - left));
        // When items shrank and the scroll is past the end, children shift right by the excess and
        // the scroll is clamped. For example, with content 600, width 300 and _scrollX 400,
        // children shift by 100 and the scroll becomes 300.
        if (_scrollX > max) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(_scrollX - max);
            }
            _scrollX = max;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Falls back to AdapterView handling only when the detector did not consume the event.
        return _gesture.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
