package com.welrorel.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.welrorel.ui.FSListView.FSListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

/**
 * Pull-to-refresh frame that stays out of the way while a row of its related FSListView is
 * being swiped: those touches go straight to the children, without pulling the header.
 */
public class MyPtrClassicFrameLayout extends PtrClassicFrameLayout {

    private ListView _relatedListView;

    public MyPtrClassicFrameLayout(Context context) {
        super(context);
    }

    public MyPtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRelatedListView(ListView listView) {
        _relatedListView = listView;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // While a row is being dragged and no refresh runs, the event goes to the children without
        // the pull handling; during a refresh the normal path is kept.
        if (_relatedListView instanceof FSListView && ((FSListView) _relatedListView).draggingView != null
                && !isRefreshing()) {
            return dispatchTouchEventSupper(e);
        }
        return super.dispatchTouchEvent(e);
    }
}
