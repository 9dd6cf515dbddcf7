/*
 * Reorders grid items by long-press and drag. dispatchTouchEvent records the touch and arms a
 * long-press timer on the item under the finger; the timer is cancelled on movement past touch
 * slop or on release. When it fires, startDrag snapshots the item into an ImageView added to the
 * root view, hides the original through the adapter and sets _dragging. From then on, onTouchEvent
 * moves the picture with the finger and calls reorderItems each time the finger crosses another
 * item. Release or cancel ends the drag and calls finishRecorderItems. Without a
 * DragGridBaseAdapter no timer is armed, so the view behaves as a plain GridView.
 */
package com.welrorel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

/**
 * A GridView whose items are reordered by long-press and drag. The adapter must implement
 * DragGridBaseAdapter. While dragging, a picture of the item follows the finger in the window's
 * root frame and the listener gets that picture view.
 */
public class DragGridView extends GridView {

    public interface OnDrawingViewListener {
        void OnDrawingStart(View v);

        void OnDrawingEnd(View v);
    }

    /**
     * Null unless the adapter set implements DragGridBaseAdapter.
     */
    private DragGridBaseAdapter _dragAdapter;
    private OnDrawingViewListener _listener;
    private ImageView _drawingView;
    /**
     * Position of the item being moved and hidden; it follows the item as swaps happen.
     */
    private int _dragPosition = AdapterView.INVALID_POSITION;
    private boolean _dragging = false;
    private int _offsetY = 0;
    /**
     * _down* is where the touch began and _touch* is the latest point, both in grid coordinates.
     */
    private float _downX, _downY, _touchX, _touchY;
    /**
     * Where inside the item the finger was at drag start, so the picture keeps that grab point
     * under the finger.
     */
    private int _pointInItemX, _pointInItemY;

    private final Runnable _longPress = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DragGridView(Context context) {
        super(context);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        _dragAdapter = adapter instanceof DragGridBaseAdapter ? (DragGridBaseAdapter) adapter : null;
    }

    public void setOnDrawingViewListener(OnDrawingViewListener listener) {
        _listener = listener;
    }

    /** Window Y of the grid when the enclosing scroll view is at its top. */
    public void setOffsetY(int offsetY) {
        _offsetY = offsetY;
    }

    public int getOffsetY() {
        return _offsetY;
    }

    public boolean isDragging() {
        return _dragging;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _downX = _touchX = ev.getX();
                _downY = _touchY = ev.getY();
                // INVALID_POSITION when the press lands between items, in which case no drag can
                // start.
                _dragPosition = pointToPosition((int) _downX, (int) _downY);
                if (_dragPosition != AdapterView.INVALID_POSITION && _dragAdapter != null) {
                    postDelayed(_longPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                _touchX = ev.getX();
                _touchY = ev.getY();
                // Once the finger moves beyond touch slop on either axis before the timeout, the
                // press counts as a scroll or tap and the pending drag is cancelled.
                if (!_dragging && (Math.abs(_touchX - _downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        || Math.abs(_touchY - _downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
                    removeCallbacks(_longPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(_longPress);
                break;
        }
        // Always passed on, so the grid keeps scrolling and clicking normally until a drag begins.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Before a drag this is plain GridView handling; during one, every event is consumed.
        if (!_dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moveDrawingView();
                // _touchX and _touchY were already updated by dispatchTouchEvent for this same
                // event.
                swapIfOver((int) _touchX, (int) _touchY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDrag();
                break;
        }
        return true;
    }

    private void startDrag() {
        // Child index is the adapter position minus the first visible one; the result is null if
        // the item has scrolled out.
        View item = getChildAt(_dragPosition - getFirstVisiblePosition());
        if (item == null || !(getRootView() instanceof ViewGroup)) {
            return;
        }
        _dragging = true;
        // Stops parents such as a scroll view from taking the gesture over while dragging.
        getParent().requestDisallowInterceptTouchEvent(true);
        _pointInItemX = (int) _downX - item.getLeft();
        _pointInItemY = (int) _downY - item.getTop();
        // Math.max keeps a zero-sized item from making createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, item.getWidth()), Math.max(1, item.getHeight()), Bitmap.Config.ARGB_8888);
        item.draw(new Canvas(bitmap));
        _drawingView = new ImageView(getContext());
        _drawingView.setImageBitmap(bitmap);
        ((ViewGroup) getRootView()).addView(_drawingView, new FrameLayout.LayoutParams(item.getWidth(), item.getHeight()));
        moveDrawingView();
        // The real item is hidden so only the floating picture shows where it is.
        _dragAdapter.setHideItem(_dragPosition);
        if (_listener != null) {
            _listener.OnDrawingStart(_drawingView);
        }
    }

    private void moveDrawingView() {
        int[] grid = new int[2];
        int[] root = new int[2];
        getLocationInWindow(grid);
        getRootView().getLocationInWindow(root);
        // Grid offset from the root, plus the touch point, minus the grab point. For example, with
        // the grid at x=40 in the root, the finger at 100 and the item grabbed 30 in, the picture
        // sits at 110.
        _drawingView.setTranslationX(grid[0] - root[0] + _touchX - _pointInItemX);
        _drawingView.setTranslationY(grid[1] - root[1] + _touchY - _pointInItemY);
    }

    private void swapIfOver(int x, int y) {
        int position = pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION || position == _dragPosition) {
            return;
        }
        // Reorder first, then hide the new slot, since the dragged item now sits at position.
        _dragAdapter.reorderItems(_dragPosition, position);
        _dragAdapter.setHideItem(position);
        _dragPosition = position;
    }

    private void stopDrag() {
        _dragging = false;
        if (_listener != null) {
            _listener.OnDrawingEnd(_drawingView);
        }
        ((ViewGroup) getRootView()).removeView(_drawingView);
        _drawingView = null;
        _dragAdapter.setHideItem(AdapterView.INVALID_POSITION);
        // Hiding is reset before finishing, so the item shows again in its final place.
        _dragAdapter.finishRecorderItems();
    }
}
