/*
 * Scroll container that passes scroll offsets to one listener and stops intercepting while a
 * DragGridView drags. It sends whole gestures that begin over the visible location list to that
 * list instead of scrolling. The choice is made on ACTION_DOWN and kept in _listTouching until UP
 * or CANCEL, so a finger that leaves the list's bounds mid-gesture still drives the list. The
 * list's click flag and row positions decide whether a lift counts as an item tap.
 */
package com.welrorel.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.welrorel.ui.DragGridView;

/**
 * A ScrollView that reports its scrolling, leaves touches to a dragging DragGridView and hands
 * touches that start on the nested location list to that list (which cannot scroll by itself
 * inside a ScrollView). A tap on the list performs its item click.
 */
public class MyScrollView extends ScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener _scrollViewListener;
    private MyLocationListView _locationListView;
    private DragGridView _dragGridView;
    /**
     * True from a DOWN over the list until the matching UP or CANCEL.
     */
    private boolean _listTouching = false;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        _scrollViewListener = scrollViewListener;
    }

    public void setLocationListView(MyLocationListView locationListView) {
        _locationListView = locationListView;
    }

    public void setDragGridView(DragGridView dragGridView) {
        _dragGridView = dragGridView;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (_scrollViewListener != null) {
            _scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    private boolean isOnLocationList(MotionEvent ev) {
        if (_locationListView == null || _locationListView.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Raw Y and getRealY are both in screen coordinates; both edges count as inside.
        float top = MyLocationListView.getRealY(_locationListView);
        return ev.getRawY() >= top && ev.getRawY() <= top + _locationListView.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (_dragGridView != null && _dragGridView.isDragging()) {
            // Returning false keeps the grid receiving moves instead of the scroll view taking
            // them over.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            _listTouching = isOnLocationList(ev);
        }
        if (!_listTouching) {
            return super.dispatchTouchEvent(ev);
        }
        int action = ev.getAction();
        // Read before the event is forwarded, so it holds the list's state from before this event
        // is handled.
        boolean click = _locationListView.click;
        float rawY = ev.getRawY();
        // The list gets a copy of the event.
        _locationListView.onTouchEvent(MotionEvent.obtain(ev));
        if (action == MotionEvent.ACTION_UP && click) {
            // Finds the visible row under the finger. Its index plus the first visible position
            // gives the adapter position; for example, child 2 with first visible 10 is position
            // 12.
            for (int i = 0; i < _locationListView.getChildCount(); i++) {
                View child = _locationListView.getChildAt(i);
                float top = MyLocationListView.getRealY(child);
                if (rawY >= top && rawY <= top + child.getHeight()) {
                    int position = _locationListView.getFirstVisiblePosition() + i;
                    _locationListView.performItemClick(child, position, _locationListView.getItemIdAtPosition(position));
                    break;
                }
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            _listTouching = false;
        }
        // Every event of a list gesture is consumed here, so the scroll view neither scrolls nor
        // passes it to its children.
        return true;
    }
}
